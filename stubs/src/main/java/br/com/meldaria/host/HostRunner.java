// Stand-in for the host: the host's application server, played by a short program. It opens the database
// (HostDatabase, file path from -Dmgeprod.db), builds the Activiti engine, which with its job executor lives as
// long as the runner, and serves on 127.0.0.1 (port from -Dmgeprod.port):
//   POST /service?serviceName=Service.method&user=CODUSU   runs a session bean method in one transaction
//   POST /crud?entity=Name&action=save|insert|remove|load&user=CODUSU   saves (insert always adds a new record),
//        removes or loads records of an entity
//   GET  /form?entity=Name   the field lists and toolbar the entity's form helpers give
//   POST /sql   runs SQL statements, for seeding and inspecting data
// Every endpoint is one static in-process entry (service, crud, form, sql) that the handlers and the tests call;
// each answers <serviceResponse status="1"><responseBody>...</responseBody></serviceResponse>, or status="0"
// with the message in <statusMessage>.
package br.com.meldaria.host;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.ejb.SessionContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationSignal;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class HostRunner {
	private static final String PACOTE_SERVICOS = "br.com.meldaria.mgeprod.model.services.";
	private static final Set<String> PARAMETROS_CRUD = Set.of("entity", "action", "user", "where");

	private HostRunner() {
	}

	public static void main(String[] args) throws Exception {
		int porta = Integer.getInteger("mgeprod.port", 8180);
		String banco = new File(System.getProperty("mgeprod.db", "data/mgeprod")).getAbsolutePath();
		HostDatabase.init("jdbc:h2:file:" + banco);
		ActivitiProcessEngine.getInstance();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servir(server, "/service", (q, corpo) -> service(q.get("serviceName"), usuario(q), corpo));
		servir(server, "/crud", (q, corpo) -> crud(q.get("entity"), q.get("action"), usuario(q), q, corpo));
		servir(server, "/form", (q, corpo) -> form(q.get("entity")));
		servir(server, "/sql", (q, corpo) -> sql(corpo));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Host runner em http://127.0.0.1:" + porta + "/ (banco " + banco + ")");
	}

	private static void servir(HttpServer server, String caminho, BiFunction<Map<String, String>, String, String> entrada) {
		server.createContext(caminho, ex -> {
			String resposta;
			try (InputStream in = ex.getRequestBody()) {
				Map<String, String> q = new LinkedHashMap<>();
				String query = ex.getRequestURI().getRawQuery();
				for (String par : query == null ? new String[0] : query.split("&")) {
					String[] kv = par.split("=", 2);
					q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
				}
				resposta = entrada.apply(q, new String(in.readAllBytes(), UTF_8));
			} catch (Throwable t) {
				resposta = erro(t);
			}
			byte[] out = resposta.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
	}

	private static BigDecimal usuario(Map<String, String> q) {
		String u = q.get("user");
		return u == null || u.isEmpty() ? null : new BigDecimal(u);
	}

	/**
	 * Runs Service.method: the bean br.com.meldaria.mgeprod.model.services.&lt;Service&gt;Session gets a session
	 * context (its rollback-only mark is the JTA transaction's) and is called with a ServiceContext of the
	 * request (XML &lt;serviceRequest&gt;&lt;requestBody&gt; or JSON {"requestBody": {...}}) in one transaction.
	 */
	public static String service(String serviceName, BigDecimal user, String body) {
		ServiceContext ctx = null;
		try {
			String b = body == null ? "" : body.trim();
			AuthenticationInfo auth = autenticar(user);
			if (b.startsWith("{")) {
				JsonObject o = JsonParser.parseString(b).getAsJsonObject();
				ctx = new ServiceContext(o.has("requestBody") ? o.getAsJsonObject("requestBody") : o, auth);
			} else {
				Element raiz = b.isEmpty() ? new Element("requestBody") : ler(b);
				Element req = "requestBody".equals(raiz.getName()) ? raiz : raiz.getChild("requestBody");
				ctx = new ServiceContext(req == null ? new Element("requestBody") : req, auth);
			}
			int p = serviceName.lastIndexOf('.');
			Class<?> classe = Class.forName(PACOTE_SERVICOS + serviceName.substring(0, p) + "Session");
			Method metodo = classe.getMethod(serviceName.substring(p + 1), ServiceContext.class);
			ServiceContext c = ctx;
			emChamada(auth, null, c, () -> {
				Object bean = classe.getDeclaredConstructor().newInstance();
				invocar(classe.getMethod("setSessionContext", SessionContext.class), bean, contextoSessao());
				try {
					invocar(classe.getMethod("ejbCreate"), bean);
				} catch (NoSuchMethodException e) {
					// bean without ejbCreate
				}
				return invocar(metodo, bean, c);
			});
			if (c.getJsonResponse() != null) {
				c.getBodyElement().addContent(c.getJsonResponse().toString());
			}
			return resposta(c.getBodyElement(), c);
		} catch (Throwable t) {
			return erro(t, ctx);
		}
	}

	/** A cancelled call (ServiceCanceledException in the cause chain) answers the client events it added; any other failure its message. */
	private static String erro(Throwable t, ServiceContext ctx) {
		for (Throwable x = t; x != null; x = x.getCause()) {
			if (x instanceof ServiceCanceledException && ctx != null) {
				return resposta(new Element("responseBody"), ctx);
			}
		}
		return erro(t);
	}

	/**
	 * Saves (insert, or update when the key exists), removes or loads records of the entity through the entity
	 * facade, so its listeners fire, and passes them through the entity's screen listeners. Body: &lt;record&gt;
	 * elements (alone or under one root); load takes the finder where clause from params "where". The other
	 * params become JapeSession properties for the call.
	 */
	public static String crud(String entity, String action, BigDecimal user, Map<String, String> params, String body) {
		ServiceContext ctx = null;
		try {
			Map<String, String> props = new HashMap<>(params == null ? Map.of() : params);
			String where = props.get("where");
			props.keySet().removeAll(PARAMETROS_CRUD);
			List<Map<String, String>> registros = new ArrayList<>();
			if (body != null && !body.isBlank()) {
				Element raiz = ler(body);
				for (Object r : "record".equals(raiz.getName()) ? List.of(raiz) : raiz.getChildren("record")) {
					Map<String, String> m = new LinkedHashMap<>();
					for (Object c : ((Element) r).getChildren()) {
						m.put(((Element) c).getName().toUpperCase(), ((Element) c).getText().isEmpty() ? null : ((Element) c).getText());
					}
					registros.add(m);
				}
			}
			EntityDictionary.Entity def = EntityDictionary.require(entity);
			Element corpo = new Element("responseBody");
			AuthenticationInfo auth = autenticar(user);
			// screen saves run, as on the host, inside a service call: listeners reach ServiceContext.getCurrent()
			ctx = new ServiceContext(new Element("requestBody"), auth);
			emChamada(auth, props, ctx, () -> {
				EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
				List<CRUDServiceListenerAdapter> ouvintes = new ArrayList<>();
				for (String cn : def.crudListeners) {
					ouvintes.add((CRUDServiceListenerAdapter) Class.forName(cn).getDeclaredConstructor().newInstance());
				}
				switch (String.valueOf(action)) {
				case "save":
				case "insert":
					for (Map<String, String> r : registros) {
						corpo.addContent(registro(salvar(dwf, entity, r, ouvintes, "insert".equals(action))));
					}
					break;
				case "remove":
					for (Map<String, String> r : registros) {
						Object[] chave = dwf.getDAOInstance(entity).getKeyFields().stream().map(r::get).toArray();
						DynamicVO vo = dwf.findEntityByPrimaryKeyAsVO(entity, chave);
						dwf.removeEntity(entity, chave);
						for (CRUDServiceListenerAdapter o : ouvintes) {
							o.afterDelete(vo);
						}
						corpo.addContent(registro(vo));
					}
					break;
				case "load":
					List<Object> lista = new ArrayList<>();
					for (DynamicVO vo : dwf.findByDynamicFinderAsVO(new FinderWrapper(entity, where))) {
						vo.setAceptTransientProperties(true);
						for (CRUDServiceListenerAdapter o : ouvintes) {
							o.beforeLoadRecord(vo);
						}
						lista.add(vo);
					}
					for (CRUDServiceListenerAdapter o : ouvintes) {
						o.afterResult(lista);
					}
					for (Object vo : lista) {
						corpo.addContent(registro((DynamicVO) vo));
					}
					break;
				default:
					throw new IllegalArgumentException("Ação desconhecida: " + action);
				}
				return null;
			});
			return resposta(corpo, ctx);
		} catch (Throwable t) {
			return erro(t, ctx);
		}
	}

	/** Updates the record of the key when it exists (unless novo: a new record, inserted or refused); otherwise inserts it. */
	private static DynamicVO salvar(EntityFacade dwf, String entity, Map<String, String> r, List<CRUDServiceListenerAdapter> ouvintes, boolean novo) throws Exception {
		Object[] chave = dwf.getDAOInstance(entity).getKeyFields().stream().map(r::get).toArray();
		if (!novo && chave.length > 0 && !Arrays.asList(chave).contains(null) && dwf.getDAOInstance(entity).findByPK(chave) != null) {
			PersistentLocalEntity entidade = dwf.findEntityByPrimaryKey(entity, chave);
			DynamicVO vo = entidade.getValueObject();
			r.forEach(vo::setProperty);
			entidade.setValueObject(vo);
			vo.setAceptTransientProperties(true);
			for (CRUDServiceListenerAdapter o : ouvintes) {
				o.afterUpdate(vo);
			}
			return vo;
		}
		DynamicVO vo = dwf.getDefaultValueObjectInstance(entity);
		r.forEach(vo::setProperty);
		for (CRUDServiceListenerAdapter o : ouvintes) {
			o.beforeInsert(vo);
		}
		return dwf.createEntity(entity, vo).getValueObject();
	}

	/** The invisible, ignored fields, invisible one-to-many relations and toolbar of each form helper of the entity. */
	public static String form(String entity) {
		try {
			EntityDictionary.Entity def = EntityDictionary.require(entity);
			Element corpo = new Element("responseBody");
			HostDatabase.inTransaction(() -> {
				for (String cn : def.formHelpers) {
					DynaformHelperAdapter h = (DynaformHelperAdapter) Class.forName(cn).getDeclaredConstructor().newInstance();
					Element form = new Element("form").setAttribute("entity", entity).setAttribute("helper", cn);
					form.addContent(lista("invisibleFields", h.getInvisibleFields()));
					form.addContent(lista("ignoredFields", h.getIgnoredFields()));
					form.addContent(lista("invisibleOneToManyRelations", h.getInvisibleOneToManyRelations()));
					Element barra = new Element("toolBar");
					for (String par : h.getToolBarManager().toString().split(",\\s*")) {
						String[] kv = par.split("=", 2);
						barra.setAttribute(kv[0].trim(), kv[1].trim());
					}
					corpo.addContent(form.addContent(barra));
				}
				return null;
			});
			return resposta(corpo, null);
		} catch (Throwable t) {
			return erro(t);
		}
	}

	private static Element lista(String nome, Collection<String> itens) {
		Element e = new Element(nome);
		for (String s : itens) {
			e.addContent(new Element("field").setText(s));
		}
		return e;
	}

	/**
	 * Runs the statements of the body (split on ';' at line ends) in one transaction: each query answers
	 * &lt;result&gt;&lt;row&gt;&lt;COL&gt;v&lt;/COL&gt;&lt;/row&gt;&lt;/result&gt; (null columns left out), each other statement &lt;update count="n"/&gt;.
	 */
	public static String sql(String body) {
		try {
			Element corpo = new Element("responseBody");
			HostDatabase.inTransaction(() -> {
				for (String s : body.split("(?m);[ \\t]*$")) {
					s = s.replaceAll("(?m)^\\s*--.*$", "").trim();
					if (s.isEmpty()) {
						continue;
					}
					try (PreparedStatement ps = HostDatabase.getDataSource().getConnection().prepareStatement(s)) {
						if (!ps.execute()) {
							corpo.addContent(new Element("update").setAttribute("count", String.valueOf(ps.getUpdateCount())));
							continue;
						}
						Element result = new Element("result");
						try (ResultSet rs = ps.getResultSet()) {
							ResultSetMetaData md = rs.getMetaData();
							while (rs.next()) {
								Element row = new Element("row");
								for (int i = 1; i <= md.getColumnCount(); i++) {
									if (rs.getString(i) != null) {
										row.addContent(new Element(nomeXml(md.getColumnLabel(i))).setText(rs.getString(i)));
									}
								}
								result.addContent(row);
							}
						}
						corpo.addContent(result);
					}
				}
				return null;
			});
			return resposta(corpo, null);
		} catch (Throwable t) {
			return erro(t);
		}
	}

	/** Binds the user (and the service context) and the session properties to the thread and runs the body in one transaction. */
	private static <T> T emChamada(AuthenticationInfo auth, Map<String, String> props, ServiceContext ctx, Callable<T> corpo) throws Exception {
		JapeSession.clearProperties();
		try {
			if (ctx != null) {
				ctx.makeCurrent();
			} else {
				auth.makeCurrent();
			}
			if (props != null) {
				props.forEach(JapeSession::putProperty);
			}
			JapeSession.putProperty("usuario_logado", auth.getUserID());
			return HostDatabase.inTransaction(corpo);
		} finally {
			ServiceContext.unbindCurrent();
			JapeSession.clearProperties();
		}
	}

	/** The user of TSIUSU (CODUSU, NOMEUSU); "USUARIO"+id when the row is missing. No user means user 0. */
	private static AuthenticationInfo autenticar(BigDecimal user) throws Exception {
		BigDecimal id = user == null ? BigDecimal.ZERO : user;
		return HostDatabase.inTransaction(() -> {
			try (PreparedStatement ps = HostDatabase.getDataSource().getConnection().prepareStatement("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = ?")) {
				ps.setBigDecimal(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					String nome = rs.next() ? rs.getString(1) : null;
					return new AuthenticationInfo(nome != null ? nome : "USUARIO" + id, id);
				}
			}
		});
	}

	/** The bean's session context: setRollbackOnly/getRollbackOnly act on the call's JTA transaction. */
	private static SessionContext contextoSessao() {
		TransactionManager tm = HostDatabase.getTransactionManager();
		return (SessionContext) Proxy.newProxyInstance(HostRunner.class.getClassLoader(), new Class<?>[] { SessionContext.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "setRollbackOnly":
				tm.setRollbackOnly();
				return null;
			case "getRollbackOnly":
				return tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			case "toString":
				return "SessionContext";
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	private static Object invocar(Method m, Object alvo, Object... args) throws Exception {
		try {
			return m.invoke(alvo, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	private static Element ler(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	/** A record with every value of the VO (the transient ones screen listeners put on it too); nulls left out. */
	private static Element registro(DynamicVO vo) throws Exception {
		Element r = new Element("record");
		for (String nome : vo.getPropertyNames()) {
			Object v = vo.getProperty(nome);
			if (v != null) {
				String t = v instanceof char[] ? new String((char[]) v) : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
						: v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
				r.addContent(new Element(nomeXml(nome)).setText(t));
			}
		}
		return r;
	}

	private static String nomeXml(String nome) {
		String n = nome.replaceAll("[^A-Za-z0-9_.-]", "_");
		return n.isEmpty() || !Character.isLetter(n.charAt(0)) ? "_" + n : n;
	}

	/** status="1" with the body, and the client events and conversation signals of the service context, if any. */
	private static String resposta(Element corpo, ServiceContext ctx) {
		Element r = new Element("serviceResponse").setAttribute("status", "1").addContent(corpo);
		if (ctx != null) {
			Element eventos = new Element("clientEvents");
			for (ServiceContext.ClientEvent ev : ctx.getClientEvents()) {
				Element e = new Element("clientEvent").setAttribute("id", ev.getId());
				eventos.addContent(ev.getContent() == null ? e : e.addContent((Element) ev.getContent().clone()));
			}
			for (ConversationSignal s : ctx.getConversationHandler().getSignals()) {
				eventos.addContent(new Element("clientEvent").setAttribute("id", s.getName()));
			}
			if (!eventos.getChildren().isEmpty()) {
				r.addContent(eventos);
			}
		}
		return texto(r);
	}

	/** status="0" with the message of the deepest cause that has one. */
	private static String erro(Throwable t) {
		String msg = null;
		Throwable raiz = t;
		for (Throwable c = t; c != null; c = c.getCause()) {
			raiz = c;
			if (c.getMessage() != null && !c.getMessage().isBlank()) {
				msg = c.getMessage();
			}
		}
		Element r = new Element("serviceResponse").setAttribute("status", "0");
		return texto(r.addContent(new Element("statusMessage").setText(msg != null ? msg : raiz.getClass().getName())));
	}

	private static String texto(Element e) {
		return new XMLOutputter(Format.getRawFormat()).outputString(e);
	}
}
