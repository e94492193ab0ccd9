// Stand-in for the host: access to the host database. Inside a transaction every caller gets the
// transaction's shared connection (HostDatabase); outside one, a per-thread auto-commit connection that
// lives until the outermost closeSession.
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import br.com.meldaria.host.HostDatabase;

public class JdbcWrapper {
	private static final ThreadLocal<Connection> conexaoSemTx = new ThreadLocal<Connection>();
	private static final ThreadLocal<int[]> sessoes = ThreadLocal.withInitial(() -> new int[1]);

	public JdbcWrapper() {
	}

	public Connection getConnection() throws SQLException {
		if (HostDatabase.isInTransaction()) {
			return HostDatabase.getDataSource().getConnection();
		}
		Connection conn = conexaoSemTx.get();
		if (conn == null || conn.isClosed()) {
			conn = HostDatabase.getDataSource().getConnection();
			conexaoSemTx.set(conn);
		}
		return conn;
	}

	public DataSource getDataSource() {
		return HostDatabase.getDataSource();
	}

	/** 0 = Oracle (the database runs in Oracle compatibility mode). */
	public int getDialect() {
		return 0;
	}

	public void openSession() {
		sessoes.get()[0]++;
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc == null) {
			return;
		}
		int[] n = sessoes.get();
		if (n[0] > 0) {
			n[0]--;
		}
		Connection conn = conexaoSemTx.get();
		if (n[0] == 0 && conn != null) {
			conexaoSemTx.remove();
			try {
				conn.close();
			} catch (SQLException e) {
				// already gone
			}
		}
	}
}
