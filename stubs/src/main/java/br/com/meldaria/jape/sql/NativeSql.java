// Stand-in for the host: native SQL on the current connection of a JdbcWrapper. The text is built with
// appendSql/loadSql (a .sql resource beside the given class's package), blocks marked /*NAME ... NAME*/ are
// switched on with removeSQLComment, named parameters :NAME (outside literals and comments) and positional
// ? are bound in order, statements may be reused or batched.
package br.com.meldaria.jape.sql;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class NativeSql {
	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> nomeados = new HashMap<String, Object>();
	private final List<Object> posicionais = new ArrayList<Object>();
	private final List<PreparedStatement> abertos = new ArrayList<PreparedStatement>();
	private boolean preencherComNulo;
	private boolean reusar;
	private String idStatement;
	private int tamanhoLote;
	private int pendentesLote;
	private PreparedStatement stmt;
	private Connection conexaoStmt;
	private String sqlStmt;
	private String sqlAnalisado;
	private String sqlJdbc;
	private List<String> ordemParametros;
	private List<Integer> tipados = new ArrayList<Integer>();

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> base, String sqlName) throws Exception {
		this(jdbc);
		loadSql(base, sqlName);
	}

	/** Appends the resource sqlName (looked up beside base's package) to the SQL text. */
	public void loadSql(Class<?> base, String sqlName) throws Exception {
		try (InputStream in = base.getResourceAsStream(sqlName)) {
			if (in == null) {
				throw new IllegalArgumentException("SQL nao encontrado: " + base.getPackage().getName().replace('.', '/') + "/" + sqlName);
			}
			appendSql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	/** Switches on a block commented out between the markers "/*NAME" and "NAME*" + "/" by removing both markers. */
	public void removeSQLComment(String name) {
		String q = Pattern.quote(name);
		String sql = sqlBuf.toString().replaceAll("/\\*" + q + "\\*/", "").replaceAll("/\\*" + q + "(?![\\w$])", "")
				.replaceAll("(?<![\\w$])" + q + "\\*/", "");
		sqlBuf.setLength(0);
		sqlBuf.append(sql);
	}

	public void setNamedParameter(String name, Object value) {
		nomeados.put(name.toUpperCase(), value);
	}

	/** Adds a value for the next ? (each element, for a collection or array). */
	public void addParameter(Object value) {
		if (value instanceof Collection) {
			posicionais.addAll((Collection<?>) value);
		} else if (value instanceof Object[]) {
			for (Object v : (Object[]) value) {
				posicionais.add(v);
			}
		} else {
			posicionais.add(value);
		}
	}

	public void cleanParameters() {
		nomeados.clear();
		posicionais.clear();
	}

	public void setFillNamedParametersWithNull(boolean fill) {
		this.preencherComNulo = fill;
	}

	/** true: one statement is kept and re-executed; false: each execution gets its own (earlier results stay open). */
	public void setReuseStatements(boolean reuse) {
		this.reusar = reuse;
	}

	/** Names the statement (shown in errors). */
	public void setIdStatementFromCache(String id) {
		this.idStatement = id;
	}

	public void setBatchUpdateSize(int size) {
		this.tamanhoLote = size;
	}

	public ResultSet executeQuery() throws Exception {
		return executeQuery(sqlBuf.toString());
	}

	/** Runs sql (instead of the text built so far) with the parameters set. */
	public ResultSet executeQuery(String sql) throws Exception {
		return preparar(sql, reusar).executeQuery();
	}

	public int executeUpdate() throws Exception {
		return preparar(sqlBuf.toString(), reusar).executeUpdate();
	}

	/** Queues the statement with the current parameters; sends the queue when it reaches the batch size. */
	public void addBatch() throws Exception {
		preparar(sqlBuf.toString(), true).addBatch();
		pendentesLote++;
		if (tamanhoLote > 0 && pendentesLote >= tamanhoLote) {
			flushBatchTail();
		}
	}

	public void flushBatchTail() throws Exception {
		if (pendentesLote > 0) {
			pendentesLote = 0;
			stmt.executeBatch();
		}
	}

	public static void releaseResources(NativeSql sql) {
		if (sql == null) {
			return;
		}
		if (sql.stmt != null && !sql.abertos.contains(sql.stmt)) {
			sql.abertos.add(sql.stmt);
		}
		for (PreparedStatement st : sql.abertos) {
			try {
				st.close();
			} catch (SQLException e) {
				// already closed with its connection
			}
		}
		sql.abertos.clear();
		sql.stmt = null;
		sql.pendentesLote = 0;
	}

	private PreparedStatement preparar(String sql, boolean reusarStmt) throws SQLException {
		if (!sql.equals(sqlAnalisado)) {
			analisar(sql);
		}
		Connection conn = jdbc.getConnection();
		// a parameter read as a column (":DT AS COL") gets its bound value's type, as the host's database does
		String alvo = sqlJdbc;
		for (Integer k : tipados) {
			Object v = nomeados.get(ordemParametros.get(k));
			alvo = alvo.replaceFirst("\u0001", v instanceof java.util.Date ? "CAST(? AS TIMESTAMP)" : v instanceof Number ? "CAST(? AS NUMBER)" : "CAST(? AS VARCHAR2(4000))");
		}
		sql = sql + alvo;
		if (!(reusarStmt && stmt != null && conn == conexaoStmt && sql.equals(sqlStmt) && !stmt.isClosed())) {
			if (reusarStmt && stmt != null && pendentesLote == 0) {
				stmt.close();
			}
			stmt = conn.prepareStatement(alvo);
			conexaoStmt = conn;
			sqlStmt = sql;
			if (!reusarStmt) {
				abertos.add(stmt);
			}
		}
		int p = 0;
		for (int i = 0; i < ordemParametros.size(); i++) {
			String nome = ordemParametros.get(i);
			Object valor;
			if (nome == null) {
				if (p >= posicionais.size()) {
					throw new SQLException("Parametro ? numero " + (p + 1) + " nao informado" + descricao());
				}
				valor = posicionais.get(p++);
			} else if (nomeados.containsKey(nome)) {
				valor = nomeados.get(nome);
			} else if (preencherComNulo) {
				valor = null;
			} else {
				throw new SQLException("Parametro nao informado: " + nome + descricao());
			}
			if (valor instanceof java.util.Date && !(valor instanceof java.sql.Date || valor instanceof java.sql.Time || valor instanceof Timestamp)) {
				valor = new Timestamp(((java.util.Date) valor).getTime());
			} else if (valor instanceof Character) {
				valor = valor.toString();
			}
			stmt.setObject(i + 1, valor);
		}
		return stmt;
	}

	private String descricao() {
		return idStatement != null ? " (" + idStatement + ")" : "";
	}

	/** Turns :NAME into ? outside literals, quoted names and comments (not :: nor :=), recording the order. */
	private void analisar(String sql) {
		tipados = new ArrayList<Integer>();
		StringBuilder out = new StringBuilder(sql.length());
		List<String> ordem = new ArrayList<String>();
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			int fim = -1;
			if (c == '\'' || c == '"') {
				fim = i + 1;
				while (fim < n) {
					if (sql.charAt(fim) == c) {
						if (fim + 1 < n && sql.charAt(fim + 1) == c) {
							fim += 2;
							continue;
						}
						break;
					}
					fim++;
				}
				fim = Math.min(fim + 1, n);
			} else if (c == '-' && sql.startsWith("--", i)) {
				fim = sql.indexOf('\n', i);
				fim = fim < 0 ? n : fim;
			} else if (c == '/' && sql.startsWith("/*", i)) {
				fim = sql.indexOf("*/", i + 2);
				fim = fim < 0 ? n : fim + 2;
			} else if (c == '?') {
				ordem.add(null);
			} else if (c == ':' && i + 1 < n && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int j = i + 1;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
					j++;
				}
				ordem.add(sql.substring(i + 1, j).toUpperCase());
				if (sql.substring(j).matches("(?is)\\s+AS\\s+[A-Z_].*")) {
					tipados.add(ordem.size() - 1);
					out.append('\u0001');
				} else {
					out.append('?');
				}
				i = j - 1;
				continue;
			}
			if (fim > 0) {
				out.append(sql, i, fim);
				i = fim - 1;
			} else {
				out.append(c);
			}
		}
		sqlAnalisado = sql;
		sqlJdbc = out.toString();
		ordemParametros = ordem;
	}
}
