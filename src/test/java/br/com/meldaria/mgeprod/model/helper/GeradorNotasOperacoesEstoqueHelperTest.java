package br.com.meldaria.mgeprod.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.host.HostDatabase;
import br.com.meldaria.host.HostTestSupport;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A confirmed production report of a finished product with two materials, at the activity whose
 * stock operation makes the production note when a report is confirmed: the note is made and
 * confirmed, the finished product enters stock and each material leaves it by its share.
 */
public class GeradorNotasOperacoesEstoqueHelperTest extends HostTestSupport {

	private static final String[] SEED = {
		"INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('com.utiliza.local', 'L', 'S')",
		// produtos: PA 100, MPs 201 (baixa no local da lista de materiais) e 202 (baixa no local de manufatura)
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL) VALUES (100, 'BOLO', 'UN', 'V', 'N', 'S')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL, DECQTD) VALUES (201, 'FARINHA', 'KG', 'M', 'N', 'S', 3)",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL, DECQTD) VALUES (202, 'OVO', 'UN', 'M', 'N', 'S', 0)",
		// TOP de produção: PA entra, MPs saem
		"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALEST, ATUALESTMP, PENDENTE, BASENUMERACAO) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F', 'E', -1, 'N', 'S')",
		"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, DTNEG) VALUES (1, 0, 1, 500, TIMESTAMP '2024-01-01 00:00:00', 'F', 'P', DATE '2024-01-01')",
		"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 201, 20, ' ', 0, 'P', 100, 0)",
		"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 202, 10, ' ', 0, 'P', 50, 0)",
		"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 100, 30, ' ', 0, 'P', 5, 0)",
		// processo, atividade, lista de materiais, PA e a operação de estoque que gera a nota de produção ao apontar
		"INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'PLANTA', 1)",
		"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV, CODPLP, CODLOCALMANUFATURA, CODLOCALALMOXARIFE) VALUES (1, 1, 1, 'BOLO', 1, 10, 20)",
		"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'ASSAR')",
		"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (11, 1)",
		"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOUSOMP, CODLOCALBAIXA) VALUES (11, 1, 100, ' ', 201, 'KG', 2, 'N', 20)",
		"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOUSOMP) VALUES (11, 2, 100, ' ', 202, 'UN', 3, 'N')",
		"INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 100, ' ')",
		"INSERT INTO TGFFCP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODPRC) VALUES (100, 0, ' ', 2, 1)",
		"INSERT INTO TPROEST (IDEFX, SEQOPER, ORDEM, QUANDO, TIPOITENS, TIPOMATERIAL, TIPOEXEC, CODTIPOPER, NUNOTAMODELO, CODLOCALORIG, CONFIRMAR) VALUES (11, 1, 1, 'PA', 'PA', 'MP', 'P', 500, 1, 30, 'S')",
		// ordem, seu PA, a instância da atividade e o apontamento confirmado: 8 PAs com 12 kg de farinha e 24 ovos
		"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (1000, 1, 1, 'A')",
		"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 100, ' ', 10)",
		"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, SITUACAO) VALUES (2000, 1000, 11, 'I')",
		"INSERT INTO TPRAPO (NUAPO, IDIATV, DHAPO, SITUACAO) VALUES (3000, 2000, TIMESTAMP '2024-05-02 10:00:00', 'C')",
		"INSERT INTO TPRAPA (NUAPO, SEQAPA, CODPRODPA, CONTROLEPA, QTDAPONTADA, QTDPERDA) VALUES (3000, 1, 100, ' ', 8, 0)",
		"INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, CODVOL, QTD, TIPOUSO) VALUES (3000, 1, 201, ' ', 'KG', 12, 'C')",
		"INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, CODVOL, QTD, TIPOUSO) VALUES (3000, 1, 202, ' ', 'UN', 24, 'C')",
	};

	private ServiceContext ctx;

	@Before
	public void semear() throws Exception {
		seed(String.join(";\n", SEED));
		ctx = new ServiceContext(new Element("requestBody"), new AuthenticationInfo("SUP", USUARIO)).makeCurrent();
	}

	@After
	public void tearDown() {
		ServiceContext.unbindCurrent();
		JapeSession.clearProperties();
	}

	/** As the report's confirmation does: the activity's stock operations at the moment the PA is reported. */
	private BigDecimal gerarNotaDoApontamento() throws Exception {
		HostDatabase.inTransaction(() -> {
			new OperacoesEstoqueHelper(EntityFacadeFactory.getDWFFacade().getJdbcWrapper())
					.executarOperacoesEstoqueAtividade(BigDecimal.valueOf(2000), BigDecimal.valueOf(3000), MomentoOperacaoEstoque.APONTAMENTO_PA);
			return null;
		});
		Element nota = ctx.getBodyElement().getChild("notas").getChild("nota");
		assertNotNull(nota);
		assertEquals("L", nota.getAttributeValue("STATUSNOTA"));
		return new BigDecimal(nota.getAttributeValue("NUNOTA"));
	}

	@Test
	public void apontamentoConfirmadoGeraEConfirmaNotaDeProducao() throws Exception {
		BigDecimal nuNota = gerarNotaDoApontamento();

		Object[] cab = linha("SELECT TIPMOV, STATUSNOTA, IDIPROC, NUMNOTA, CODTIPOPER, CODEMP FROM TGFCAB WHERE NUNOTA = ?", nuNota);
		assertEquals("F", cab[0]);
		assertEquals("L", cab[1]);
		assertNum(1000, cab[2]);
		assertNum(1000, cab[3]);
		assertNum(500, cab[4]);
		assertNum(1, cab[5]);

		// PA na sequência 1 entrando no local da operação; MPs saindo dos seus locais de baixa
		assertEquals(3, ((Number) linha("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = ?", nuNota)[0]).intValue());
		assertNum(1, assertItem(nuNota, 100, 30, 8, 1, "V"));
		assertItem(nuNota, 201, 20, 12, -1, "M");
		assertItem(nuNota, 202, 10, 24, -1, "M");
		assertEquals(3, ((Number) linha("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = ? AND VARIACAOFCP = 2", nuNota)[0]).intValue());
		assertEquals(2, ((Number) linha("SELECT COUNT(*) FROM TGFVAR WHERE NUNOTA = ? AND NUNOTAORIG = ? AND SEQUENCIAORIG = 1", nuNota, nuNota)[0]).intValue());

		assertNum(5 + 8, estoque(100, 30));
		assertNum(100 - 12, estoque(201, 20));
		assertNum(50 - 24, estoque(202, 10));

		// o apontamento fica faturado na nota e a operação registrada para a atividade
		Object[] fap = linha("SELECT NUNOTA, SEQITE, QTD FROM TPRFAP WHERE NUAPO = 3000 AND SEQAPA = 1");
		assertNum(nuNota.intValue(), fap[0]);
		assertNum(1, fap[1]);
		assertNum(8, fap[2]);
		Object[] rope = linha("SELECT NUNOTA, IDIATV, SEQOPER, CODPRODPA, QTDBASE, NUAPO FROM TPRROPE");
		assertNum(nuNota.intValue(), rope[0]);
		assertNum(2000, rope[1]);
		assertNum(1, rope[2]);
		assertNum(100, rope[3]);
		assertNum(8, rope[4]);
		assertNum(3000, rope[5]);
	}

	/** Checks the item of the product in the note and answers its sequence. */
	private static Object assertItem(BigDecimal nuNota, int codProd, int codLocal, int qtd, int atualEstoque, String usoProd) throws Exception {
		Object[] ite = linha("SELECT SEQUENCIA, CODLOCALORIG, QTDNEG, ATUALESTOQUE, USOPROD, STATUSNOTA FROM TGFITE WHERE NUNOTA = ? AND CODPROD = ?", nuNota, codProd);
		assertNum(codLocal, ite[1]);
		assertNum(qtd, ite[2]);
		assertNum(atualEstoque, ite[3]);
		assertEquals(usoProd, ite[4]);
		assertEquals("L", ite[5]);
		return ite[0];
	}

	private static Object estoque(int codProd, int codLocal) throws Exception {
		return linha("SELECT ESTOQUE FROM TGFEST WHERE CODEMP = 1 AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ' ' AND CODPARC = 0 AND TIPO = 'P'", codProd, codLocal)[0];
	}

	private static void assertNum(int esperado, Object valor) {
		assertNotNull(valor);
		assertEquals(0, BigDecimal.valueOf(esperado).compareTo(new BigDecimal(valor.toString())));
	}

	private static Object[] linha(String sql, Object... params) throws Exception {
		try (Connection conn = HostDatabase.getDataSource().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				assertEquals("sem linha: " + sql, true, rs.next());
				Object[] r = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < r.length; i++) {
					r[i] = rs.getObject(i + 1);
				}
				return r;
			}
		}
	}
}
