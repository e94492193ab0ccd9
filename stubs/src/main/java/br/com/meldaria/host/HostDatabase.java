// Stand-in for the host: the host's database bootstrap. Opens the H2 database in Oracle mode (creating the
// host, module and Activiti tables on a new database), keeps the JTA transaction manager and hands out the
// DataSource: inside a transaction every getConnection() gives the transaction's one connection (enlisted,
// committed or rolled back with it; close/commit/rollback/setAutoCommit on it do nothing), outside one a
// plain auto-commit connection that the caller closes.
package br.com.meldaria.host;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.activiti.engine.impl.db.DbSqlSessionFactory;
import org.h2.jdbcx.JdbcConnectionPool;

public final class HostDatabase {
	private static final String[] SCRIPTS = { "host-schema.sql", "mgeprod-schema.sql",
			"org/activiti/db/create/activiti.h2.create.engine.sql", "org/activiti/db/create/activiti.h2.create.history.sql",
			"org/activiti/db/create/activiti.h2.create.identity.sql" };

	private static final TransactionManager tm = narayana();
	private static final Map<Transaction, Connection> conexoesTx = new ConcurrentHashMap<Transaction, Connection>();
	private static final DataSource dataSource = new TxDataSource();
	private static volatile JdbcConnectionPool pool;

	private HostDatabase() {
	}

	/** The JTA transaction manager (narayana), its object store in the temp folder and no short time-out. */
	private static TransactionManager narayana() {
		String dir = new java.io.File(System.getProperty("java.io.tmpdir"), "mgeprod-tx").getPath();
		System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", dir);
		System.setProperty("com.arjuna.ats.arjuna.objectstore.objectStoreDir", dir);
		System.setProperty("CoordinatorEnvironmentBean.defaultTimeout", "3600");
		return com.arjuna.ats.jta.TransactionManager.transactionManager();
	}

	/** Opens the database at jdbcUrl (MODE=Oracle added, and DB_CLOSE_DELAY=-1 for in-memory ones); creates the tables when it has none. */
	public static synchronized void init(String jdbcUrl) throws Exception {
		String url = jdbcUrl;
		if (!url.toUpperCase().contains(";MODE=")) {
			url += ";MODE=Oracle";
		}
		if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase().contains(";DB_CLOSE_DELAY=")) {
			url += ";DB_CLOSE_DELAY=-1";
		}
		// H2 in Oracle mode takes no LIMIT: Activiti pages its h2 queries with the standard clause instead
		DbSqlSessionFactory.databaseSpecificLimitAfterStatements.put("h2", "OFFSET #{firstResult} ROWS FETCH NEXT #{maxResults} ROWS ONLY");
		JdbcConnectionPool novo = JdbcConnectionPool.create(url, "sa", "");
		novo.setMaxConnections(64);
		try (Connection conn = novo.getConnection(); Statement st = conn.createStatement()) {
			boolean vazio;
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA()")) {
				rs.next();
				vazio = rs.getInt(1) == 0;
			}
			if (vazio) {
				// default of the columns the host fills with the logged-in user
				st.execute("CREATE ALIAS USUARIO_LOGADO FOR \"br.com.meldaria.host.HostDatabase.usuarioLogado\"");
				for (String script : SCRIPTS) {
					String sql = lerRecurso(script);
					if (sql != null && !sql.trim().isEmpty()) {
						// the Activiti h2 scripts use the IDENTITY column type, which H2 2 takes in LEGACY mode only
						boolean activiti = script.startsWith("org/activiti/");
						if (activiti) {
							st.execute("SET MODE LEGACY");
						}
						try {
							st.execute(sql);
						} catch (SQLException e) {
							throw new SQLException("Erro no script " + script + ": " + e.getMessage(), e);
						}
						if (activiti) {
							st.execute("SET MODE Oracle");
						}
					}
				}
			}
		} catch (Exception e) {
			novo.dispose();
			throw e;
		}
		JdbcConnectionPool antigo = pool;
		pool = novo;
		if (antigo != null) {
			antigo.dispose();
		}
	}

	/** USUARIO_LOGADO(): the user of the current call (JapeSession property usuario_logado). */
	public static BigDecimal usuarioLogado() {
		Object usuario = br.com.meldaria.jape.core.JapeSession.getProperty("usuario_logado");
		return usuario == null ? null : new BigDecimal(usuario.toString());
	}

	private static String lerRecurso(String nome) throws Exception {
		try (InputStream in = HostDatabase.class.getClassLoader().getResourceAsStream(nome)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static DataSource getDataSource() {
		return dataSource;
	}

	public static TransactionManager getTransactionManager() {
		return tm;
	}

	public static boolean isInTransaction() {
		try {
			return tm.getStatus() != Status.STATUS_NO_TRANSACTION;
		} catch (SystemException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs body in a JTA transaction (joining the thread's current one if there is one). */
	public static <T> T inTransaction(Callable<T> body) throws Exception {
		if (isInTransaction()) {
			return body.call();
		}
		return executarNova(body);
	}

	/** Runs body in a new JTA transaction of its own, the caller's one suspended meanwhile. */
	public static <T> T inNewTransaction(Callable<T> body) throws Exception {
		Transaction suspensa = tm.suspend();
		try {
			return executarNova(body);
		} finally {
			tm.resume(suspensa);
		}
	}

	private static <T> T executarNova(Callable<T> body) throws Exception {
		tm.begin();
		T result;
		try {
			result = body.call();
		} catch (Exception | Error e) {
			if (tm.getTransaction() != null) {
				tm.rollback();
			}
			throw e;
		}
		if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
			tm.rollback();
		} else {
			tm.commit();
		}
		return result;
	}

	private static JdbcConnectionPool pool() throws SQLException {
		JdbcConnectionPool p = pool;
		if (p == null) {
			throw new SQLException("HostDatabase.init nao foi chamado");
		}
		return p;
	}

	private static Connection conexaoDaTransacao(Transaction tx) throws SQLException {
		Connection proxy = conexoesTx.get(tx);
		if (proxy != null) {
			return proxy;
		}
		final Connection real = pool().getConnection();
		try {
			real.setAutoCommit(false);
			tx.enlistResource(new ConexaoXA(real));
			tx.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					conexoesTx.remove(tx);
					try {
						if (status != Status.STATUS_COMMITTED) {
							real.rollback();
						}
						real.close();
					} catch (SQLException e) {
						// the pool drops it
					}
				}
			});
		} catch (Exception e) {
			real.close();
			throw new SQLException("Nao foi possivel associar a conexao a transacao", e);
		}
		proxy = embrulhar(real, true);
		conexoesTx.put(tx, proxy);
		return proxy;
	}

	/**
	 * The connection handed to callers: SQL passes through traduzirSql; for a transaction's connection,
	 * close, commit, rollback and setAutoCommit do nothing (the transaction ends it).
	 */
	private static Connection embrulhar(Connection real, boolean daTransacao) {
		return (Connection) Proxy.newProxyInstance(HostDatabase.class.getClassLoader(), new Class<?>[] { Connection.class },
				(p, m, args) -> {
					switch (m.getName()) {
					case "close":
					case "commit":
					case "setAutoCommit":
						if (daTransacao) {
							return null;
						}
						break;
					case "rollback":
						if (daTransacao && args == null) {
							return null;
						}
						break;
					case "prepareStatement":
					case "prepareCall":
						args[0] = traduzirSql((String) args[0]);
						break;
					case "unwrap":
						if (args[0] == Connection.class) {
							return p;
						}
						break;
					case "equals":
						return p == args[0];
					case "hashCode":
						return System.identityHashCode(p);
					}
					return numerosSemExpoente(invocar(m, real, args));
				});
	}

	private static Object invocar(java.lang.reflect.Method m, Object alvo, Object[] args) throws Throwable {
		try {
			return m.invoke(alvo, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * H2 keeps a NUMBER column with no precision as DECFLOAT and answers 30 as 3E+1. Statements and result
	 * sets are wrapped so that numbers come back with no negative scale (30, not 3E+1), as the host's database
	 * gives them.
	 */
	private static Object numerosSemExpoente(Object valor) {
		if (valor instanceof BigDecimal) {
			BigDecimal n = (BigDecimal) valor;
			return n.scale() < 0 ? n.setScale(0) : n;
		}
		Class<?> tipo = valor instanceof ResultSet ? ResultSet.class : valor instanceof CallableStatement ? CallableStatement.class
				: valor instanceof PreparedStatement ? PreparedStatement.class : valor instanceof Statement ? Statement.class : null;
		if (tipo == null) {
			return valor;
		}
		return Proxy.newProxyInstance(HostDatabase.class.getClassLoader(), new Class<?>[] { tipo }, (p, m, args) -> {
			if (m.getName().equals("getString") && valor instanceof ResultSet) {
				Object o = ((ResultSet) valor).getObject(args[0] instanceof String ? ((ResultSet) valor).findColumn((String) args[0]) : (Integer) args[0]);
				if (o instanceof BigDecimal) {
					return ((BigDecimal) numerosSemExpoente(o)).toPlainString();
				}
			}
			if (m.getName().equals("setObject") && args.length == 2 && args[1] instanceof String && DATA_TEXTO.matcher((String) args[1]).matches()) {
				// the host's database session reads date text as dd/MM/yyyy
				((PreparedStatement) valor).setTimestamp((Integer) args[0], java.sql.Timestamp.valueOf(java.time.LocalDate.parse((String) args[1],
						java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")).atStartOfDay()));
				return null;
			}
			return numerosSemExpoente(invocar(m, valor, args));
		});
	}

	private static final Pattern DATA_TEXTO = Pattern.compile("\\d{2}/\\d{2}/\\d{4}");

	private static final Pattern FUNCOES_HOST = Pattern.compile("(?i)\\b(nullValue|getMonth|concatstr|convertToVarchar|dbDate|yearmonth|TO_DATE)\\s*\\(");

	/**
	 * Turns the host's portable SQL functions into H2 (Oracle mode) ones: nullValue(a,b) -> NVL, getMonth(d) ->
	 * MONTH, concatstr(a,b,...) -> CONCAT, convertToVarchar(x) -> TO_CHAR, dbDate() -> LOCALTIMESTAMP,
	 * yearmonth(d) -> TO_CHAR(d, 'YYYYMM'); date literals in the session's format 'dd/MM/yyyy' -> TO_DATE; TO_DATE(d) of
	 * one argument (a date through the session's date format: the day) -> TRUNC(d).
	 */
	private static String traduzirSql(String sql) {
		sql = sql.replaceAll("'(\\d{2}/\\d{2}/\\d{4})'", "TO_DATE('$1', 'DD/MM/YYYY')");
		Matcher m = FUNCOES_HOST.matcher(sql);
		if (!m.find()) {
			return sql;
		}
		StringBuilder out = new StringBuilder(sql.length() + 16);
		int pos = 0;
		do {
			out.append(sql, pos, m.start());
			pos = m.end();
			switch (m.group(1).toLowerCase()) {
			case "nullvalue":
				out.append("NVL(");
				break;
			case "getmonth":
				out.append("MONTH(");
				break;
			case "concatstr":
				out.append("CONCAT(");
				break;
			case "converttovarchar":
				out.append("TO_CHAR(");
				break;
			case "to_date":
				int fim = pos;
				boolean umArgumento = true;
				for (int nivel = 1; fim < sql.length() && nivel > 0; fim++) {
					char c = sql.charAt(fim);
					nivel += c == '(' ? 1 : c == ')' ? -1 : 0;
					umArgumento &= !(c == ',' && nivel == 1);
				}
				out.append(umArgumento ? "TRUNC(" : m.group());
				break;
			case "dbdate":
				int fecha = sql.indexOf(')', pos);
				out.append("LOCALTIMESTAMP");
				pos = fecha + 1;
				break;
			default:
				int nivel = 1;
				int j = pos;
				while (j < sql.length() && nivel > 0) {
					char c = sql.charAt(j++);
					nivel += c == '(' ? 1 : c == ')' ? -1 : 0;
				}
				out.append("TO_CHAR(").append(traduzirSql(sql.substring(pos, j - 1))).append(", 'YYYYMM')");
				pos = j;
			}
		} while (m.find(pos));
		return out.append(sql, pos, sql.length()).toString();
	}

	/** The transaction's connection as a one-phase resource. */
	private static class ConexaoXA implements XAResource {
		private final Connection conn;

		ConexaoXA(Connection conn) {
			this.conn = conn;
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			try {
				conn.commit();
			} catch (SQLException e) {
				throw falha(e);
			}
		}

		public void rollback(Xid xid) throws XAException {
			try {
				conn.rollback();
			} catch (SQLException e) {
				throw falha(e);
			}
		}

		private static XAException falha(SQLException e) {
			XAException x = new XAException(e.getMessage());
			x.initCause(e);
			return x;
		}

		public void start(Xid xid, int flags) {
		}

		public void end(Xid xid, int flags) {
		}

		public int prepare(Xid xid) {
			return XA_OK;
		}

		public void forget(Xid xid) {
		}

		public Xid[] recover(int flag) {
			return new Xid[0];
		}

		public boolean isSameRM(XAResource r) {
			return r == this;
		}

		public int getTransactionTimeout() {
			return 0;
		}

		public boolean setTransactionTimeout(int seconds) {
			return false;
		}
	}

	/** The DataSource everything uses; it follows the current transaction and the database last opened by init. */
	private static class TxDataSource implements DataSource {
		public Connection getConnection() throws SQLException {
			Transaction tx;
			try {
				tx = tm.getTransaction();
			} catch (SystemException e) {
				throw new SQLException(e);
			}
			if (tx == null) {
				return embrulhar(pool().getConnection(), false);
			}
			return conexaoDaTransacao(tx);
		}

		public Connection getConnection(String user, String password) throws SQLException {
			return getConnection();
		}

		public PrintWriter getLogWriter() {
			return null;
		}

		public void setLogWriter(PrintWriter out) {
		}

		public void setLoginTimeout(int seconds) {
		}

		public int getLoginTimeout() {
			return 0;
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			if (iface.isInstance(this)) {
				return iface.cast(this);
			}
			throw new SQLException("Nao e um " + iface.getName());
		}

		public boolean isWrapperFor(Class<?> iface) {
			return iface.isInstance(this);
		}
	}
}
