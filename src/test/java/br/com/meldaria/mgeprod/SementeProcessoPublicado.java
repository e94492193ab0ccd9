/*
 * Seed data and a deploy helper for tests that need a process already published. SQL is one string
 * of INSERTs joined by a semicolon and newline, the same multi-statement form the tests hand to
 * seed. It only plants rows. publicar must run after that seed has been applied to the current
 * test database, because deployProcesso reads the process by its IDPROC. The deploy runs inside a
 * host transaction, and any exception it throws leaves publicar.
 */
package br.com.meldaria.mgeprod;

import br.com.meldaria.host.HostDatabase;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Seed shared by the tests: plant 1 (company 1), process 1 (CODPRC 1, several PAs) with start, activities 11 and 12 in
 * sequence and end, making finished products 100 and 101 (lot 10); publicar deploys it as the publication does.
 */
public class SementeProcessoPublicado {
	/**
	 * Transitions 21, 22 and 23 chain the elements 10 to 11 to 12 to 13. Both PA lines use a
	 * single-space CONTROLEPA, so callers that key on a PA must pass ' ' and not an empty string.
	 */
	public static final String SQL = String.join(";\n",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST) VALUES (100, 'BOLO', 'UN', 'V', 'N')",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST) VALUES (101, 'TORTA', 'UN', 'V', 'N')",
			"INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'PLANTA', 1)",
			"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV, CODPLP, MULTIPA, TIPONROLOTE) VALUES (1, 1, 1, 'CONFEITARIA', 1, 'S', 'AG')",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (10, 1, 3101, 'INICIO')",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'MISTURAR')",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (12, 1, 1101, 'ASSAR')",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (13, 1, 3201, 'FIM')",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (21, 1, 5101)",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (22, 1, 5101)",
			"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (23, 1, 5101)",
			"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (11, 1)",
			"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (12, 1)",
			"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (21, 10, 11)",
			"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (22, 11, 12)",
			"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (23, 12, 13)",
			"INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA, TAMLOTEPAD, QTDPRODMIN, MULTIDEAL) VALUES (1, 100, ' ', 10, 1, 1)",
			"INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA, TAMLOTEPAD, QTDPRODMIN, MULTIDEAL) VALUES (1, 101, ' ', 10, 1, 1)");

	/**
	 * The lambda returns null only because HostDatabase.inTransaction takes a callback that
	 * returns a value. The result is discarded.
	 */
	public static void publicar(BigDecimal idproc) throws Exception {
		HostDatabase.inTransaction(() -> {
			// The helper is built on the JDBC wrapper of the DWF facade, so the deploy uses the
			// database and transaction that inTransaction opened.
			new ControleProcessoHelper(EntityFacadeFactory.getDWFFacade().getJdbcWrapper()).deployProcesso(idproc);
			return null;
		});
	}
}
