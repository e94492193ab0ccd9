package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.host.HostTestSupport;

import java.util.Collections;

import org.jdom.Element;

/**
 * The data the MPS tests share: table 10 (made of 2 tops 11, each of 3 kg of wood 20) and chair 12 (1 kg of wood and
 * 5 l of glue 21, fixed), their default processes at plant 1, a firm order (table 30 + 5, chair 8), goals for January
 * (goal 1: table 40; goal 2: chair 99), sales in December (table 20, chair 4) and November (table 10), stock: table 7,
 * wood 50; and plan 1 (January 2026) configured by config(demanda, usoEstoqueMinimo).
 */
public abstract class MpsSeed extends HostTestSupport {

	protected static String config(String demanda, String estoqueMinimo) {
		return "<config><produtos><marcas/></produtos><demanda tipo_demanda=\"" + demanda + "\" exibir_pi=\"S\" uso_estoque_minimo=\"" + estoqueMinimo + "\">"
				+ "<pedidos_firmes tipo_periodo=\"N\"/><demanda_metas usa_meta_simplificada=\"N\"><metas><meta>1</meta></metas></demanda_metas>"
				+ "<projecao_giro qtd_periodos=\"2\" tamanho=\"M\" retroage_periodo=\"N\"><metasGiro usa_meta_simplificada=\"N\"><metas/></metasGiro></projecao_giro>"
				+ "</demanda><estoque><produto_acabado estoque_atual=\"S\"><locais/></produto_acabado></estoque><mrp mrp_dois_per=\"N\"/></config>";
	}

	protected static void seedMps(String demanda, String estoqueMinimo) throws Exception {
		StringBuilder s = new StringBuilder();
		String[][] produtos = { { "10", "MESA" }, { "11", "TAMPO" }, { "12", "CADEIRA" }, { "20", "MADEIRA" }, { "21", "COLA" } };
		for (String[] p : produtos) {
			s.append("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ESTMIN) VALUES (" + p[0] + ", '" + p[1] + "', 'UN', " + ("12".equals(p[0]) ? 10 : 0) + ");\n");
		}
		for (int p = 1; p <= 3; p++) {
			int pa = new int[] { 10, 12, 11 }[p - 1];
			s.append("INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, PADRAO, CODPLP) VALUES (" + p + ", " + p + ", 1, 'S', 1);\n"
					+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, TAMLOTEPAD, QTDPRODMIN, MULTIDEAL) VALUES (" + p + ", " + pa + ", 1, 0, 0);\n"
					+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (" + p + "01, " + p + ", 1101, 'ATV" + p + "');\n");
		}
		s.append("INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'FABRICA', 1);\n"
				+ "INSERT INTO TPRLPI (IDPROC, CODPRODPA, CODPRODPI) VALUES (1, 10, 11);\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, QTDMISTURA, TIPOQTD) VALUES (101, 1, 10, 11, 2, 'V');\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, QTDMISTURA, TIPOQTD) VALUES (201, 1, 12, 20, 1, 'V');\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, QTDMISTURA, TIPOQTD) VALUES (201, 2, 12, 21, 5, 'F');\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, QTDMISTURA, TIPOQTD) VALUES (301, 1, 11, 20, 3, 'V');\n"
				+ "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, ESTOQUE) VALUES (1, 10, 1, 7);\n"
				+ "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, ESTOQUE) VALUES (1, 20, 1, 50);\n"
				+ "INSERT INTO TGFMET (CODMETA, DTREF, CODPROD, QTDPREV) VALUES (1, DATE '2026-01-01', 10, 40);\n"
				+ "INSERT INTO TGFMET (CODMETA, DTREF, CODPROD, QTDPREV) VALUES (2, DATE '2026-01-01', 12, 99);\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, GERADEMANDAMPS, ANALISEGIRO) VALUES (900, DATE '2020-01-01', 'S', 0);\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, GERADEMANDAMPS, ANALISEGIRO) VALUES (901, DATE '2020-01-01', 'N', -1);\n");
		String[] notas = { "1, 900, DATE '2026-01-10'", "2, 901, DATE '2025-12-10'", "3, 901, DATE '2025-11-10'" };
		for (String n : notas) {
			s.append("INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DTNEG, DHTIPOPER, STATUSNOTA) VALUES (" + n + ", DATE '2020-01-01', 'L');\n");
		}
		String[] itens = { "1, 1, 10, 30", "1, 2, 12, 8", "1, 3, 10, 5", "2, 1, 10, 20", "2, 2, 12, 4", "3, 1, 10, 10" };
		for (String i : itens) {
			s.append("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (" + i + ");\n");
		}
		s.append("INSERT INTO TPRCMPS (CODCMPS, DESCRICAO, CONFIG) VALUES (1, 'PADRAO', '" + config(demanda, estoqueMinimo) + "');");
		seed(s.toString());
	}

	/** Saves plan 1 through /crud: its insert rule builds the items. */
	protected static Element inserirPlano() throws Exception {
		return crud("PlanoMestreProducao", "save", Collections.<String, String>emptyMap(),
				"<record><NUMPS>1</NUMPS><CODPLANTA>1</CODPLANTA><CODCMPS>1</CODCMPS><DTINICMPS>01/01/2026</DTINICMPS><DTFINMPS>31/01/2026</DTFINMPS>"
						+ "<DTINIPED>01/01/2026</DTINIPED><DTFINPED>31/01/2026</DTFINPED><PERCAJUSTEDEM>0</PERCAJUSTEDEM></record>");
	}

	/** The answer's responseBody, after checking that its status is 1. */
	protected static Element ok(Element resposta) throws Exception {
		return ok(new org.jdom.output.XMLOutputter().outputString(resposta));
	}

	/** One string per row of the query, its columns joined by spaces. */
	protected static String linhas(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object r : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder l = new StringBuilder();
			for (Object c : ((Element) r).getChildren()) {
				l.append(l.length() > 0 ? " " : "").append(((Element) c).getText());
			}
			sb.append(sb.length() > 0 ? "; " : "").append(l);
		}
		return sb.toString();
	}

	/** Product, gross and indirect demand, stock and net quantity of each item, by product. */
	protected static String itens() throws Exception {
		return linhas("SELECT CODPROD, QTDDEMBRUTA, QTDDEMINDIRETA, QTDESTOQUE, QTDPRODUZIRLIQ FROM TPRIMPS ORDER BY CODPROD");
	}
}
