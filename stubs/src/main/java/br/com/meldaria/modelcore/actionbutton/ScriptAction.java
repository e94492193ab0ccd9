// Stand-in for the host: runs the JavaScript of an action (Rhino). Each parameter given with
// addParam is a variable of the script under its own name, and the object "query" runs SQL on
// the current transaction: query.nativeSelect(sql) (named parameters :NAME take the action's
// parameters), query.next(), query.getInt/getBigDecimal/getString(column). execute() answers the
// text of the script variable "mensagem" (null when the script sets none).
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class ScriptAction {

	private final String script;
	private final String nome;
	private final EntityFacade facade;
	private String rootEntity;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public ScriptAction(String script, String nome, EntityFacade facade) {
		this.script = script;
		this.nome = nome;
		this.facade = facade;
	}

	/** The entity the action belongs to; it names the script in error messages. */
	public void setRootEntity(String rootEntity) {
		this.rootEntity = rootEntity;
	}

	public void addParam(String name, BigDecimal value) {
		params.put(name, value);
	}

	public String execute() throws Exception {
		Query query = new Query();
		Context cx = Context.enter();
		try {
			ScriptableObject scope = cx.initStandardObjects();
			for (Map.Entry<String, Object> p : params.entrySet()) {
				Object v = p.getValue() instanceof Number ? ((Number) p.getValue()).doubleValue() : p.getValue();
				ScriptableObject.putProperty(scope, p.getKey(), Context.javaToJS(v, scope));
			}
			ScriptableObject.putProperty(scope, "query", Context.javaToJS(query, scope));
			try {
				cx.evaluateString(scope, script, rootEntity != null ? rootEntity + "." + nome : nome, 1, null);
			} catch (WrappedException e) {
				Throwable t = e.getWrappedException();
				throw t instanceof Exception ? (Exception) t : e;
			}
			Object mensagem = ScriptableObject.getProperty(scope, "mensagem");
			if (mensagem == ScriptableObject.NOT_FOUND || mensagem == null || mensagem instanceof Undefined) {
				return null;
			}
			return Context.toString(mensagem);
		} finally {
			Context.exit();
			query.close();
		}
	}

	/** The "query" object of the script: one open select at a time. */
	public class Query {
		private NativeSql sql;
		private ResultSet rs;

		public void nativeSelect(String text) throws Exception {
			close();
			sql = new NativeSql(facade.getJdbcWrapper());
			sql.appendSql(text);
			for (Map.Entry<String, Object> p : params.entrySet()) {
				if (Pattern.compile(":" + Pattern.quote(p.getKey()) + "\\b").matcher(text).find()) {
					sql.setNamedParameter(p.getKey(), p.getValue());
				}
			}
			rs = sql.executeQuery();
		}

		public boolean next() throws Exception {
			return rs.next();
		}

		public int getInt(String column) throws Exception {
			return rs.getInt(column);
		}

		public BigDecimal getBigDecimal(String column) throws Exception {
			return rs.getBigDecimal(column);
		}

		public String getString(String column) throws Exception {
			return rs.getString(column);
		}

		public void close() throws Exception {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
}
