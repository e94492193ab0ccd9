// Stand-in for the host's commercial core: stock in TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE,
// CODPARC, TIPO, ESTOQUE, RESERVADO, STATUSLOTE, DTVAL, DTFABRICACAO). Only own stock is kept (CODPARC 0,
// TIPO 'P'); third-party stock, costs and stock history are left out. A note item moves stock by
// its ATUALESTOQUE: 1 enters ESTOQUE (or RESERVADO when RESERVA = 'S'), -1 leaves ESTOQUE, 0 moves
// nothing; quantities are in the product's standard unit. A transfer note (TIPMOV 'T') moves the
// opposite quantity into CODLOCALDEST/CONTROLEDEST of the negotiated company.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EstoqueHelpper {

	/** The lot status a note item gets from the operation type's STATUSBAIXAEST: none means normal ("N"). */
	public static String getStatusLote(String statusBaixaEst) {
		return statusBaixaEst == null || statusBaixaEst.trim().isEmpty() ? "N" : statusBaixaEst;
	}

	/**
	 * Releases the stock the production order (idiproc) reserved for the item's product: confirmed
	 * reservation items of the order's notes are marked delivered (QTDENTREGUE, PENDENTE 'N' when
	 * fully delivered), oldest first, up to the item's quantity, and their RESERVADO is given back.
	 * For lot-controlled products any control of the reservation counts.
	 */
	public void baixaReservaMPs(DynamicVO itemVO, BigDecimal idiproc) throws Exception {
		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
		Map<String, Object> pro = ComercialDB.row("SELECT TIPCONTEST FROM TGFPRO WHERE CODPROD = ?", codProd);
		boolean porLote = pro != null && "L".equals(pro.get("TIPCONTEST"));
		String sql = "SELECT ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODEMP, ITE.CODLOCALORIG, ITE.CONTROLE, ITE.QTDNEG, ITE.QTDENTREGUE"
				+ " FROM TGFITE ITE INNER JOIN TGFCAB CAB ON (CAB.NUNOTA = ITE.NUNOTA)"
				+ " WHERE CAB.IDIPROC = ? AND CAB.STATUSNOTA = 'L' AND ITE.CODPROD = ? AND ITE.RESERVA = 'S' AND ITE.ATUALESTOQUE > 0"
				+ " AND COALESCE(ITE.QTDNEG, 0) > COALESCE(ITE.QTDENTREGUE, 0) AND (? = 'S' OR ITE.CONTROLE = ?)"
				+ " ORDER BY ITE.NUNOTA, ITE.SEQUENCIA";
		BigDecimal restante = ComercialDB.bigOrZero(itemVO.asBigDecimal("QTDNEG"));
		for (Map<String, Object> res : ComercialDB.rows(sql, idiproc, codProd, porLote ? "S" : "N", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")))) {
			if (restante.signum() <= 0) {
				break;
			}
			BigDecimal aberto = ComercialDB.bigOrZero(res.get("QTDNEG")).subtract(ComercialDB.bigOrZero(res.get("QTDENTREGUE")));
			BigDecimal baixa = aberto.min(restante);
			ComercialDB.update("UPDATE TGFITE SET QTDENTREGUE = COALESCE(QTDENTREGUE, 0) + ?, PENDENTE = CASE WHEN COALESCE(QTDENTREGUE, 0) + ? >= QTDNEG THEN 'N' ELSE PENDENTE END WHERE NUNOTA = ? AND SEQUENCIA = ?",
					baixa, baixa, res.get("NUNOTA"), res.get("SEQUENCIA"));
			somarEstoque(ComercialDB.big(res.get("CODEMP")), codProd, ComercialDB.bigOrZero(res.get("CODLOCALORIG")), ComercialUtils.trimControleEstoque(ComercialDB.str(res.get("CONTROLE"))), BigDecimal.ZERO, baixa.negate(), null);
			restante = restante.subtract(baixa);
		}
	}

	/**
	 * Checks that the stock available (ESTOQUE - RESERVADO) covers the item. When it does not, a
	 * release is requested if the parameters accept one with password, else it fails.
	 */
	public void validarEstoque(ParamValidaEstoque p, Collection<LiberacaoSolicitada> liberacoes, Collection<String> mensagens, PrePersistEntityState state) throws Exception {
		Map<String, Object> est = ComercialDB.row("SELECT COALESCE(SUM(COALESCE(ESTOQUE, 0) - COALESCE(RESERVADO, 0)), 0) AS DISPONIVEL FROM TGFEST"
				+ " WHERE CODEMP = ? AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ? AND CODPARC = 0 AND TIPO = 'P'",
				p.codEmp, p.codProd, p.codLocal, p.controle);
		BigDecimal disponivel = ComercialDB.bigOrZero(est.get("DISPONIVEL"));
		if (disponivel.compareTo(p.qtdNeg) >= 0) {
			return;
		}
		String msg = "Estoque insuficiente para o produto " + ComercialDB.str(p.codProd) + (" ".equals(p.controle) ? "" : " - " + p.controle) + " no local " + ComercialDB.str(p.codLocal)
				+ ". Disponível: " + disponivel.toPlainString() + ", necessário: " + p.qtdNeg.toPlainString() + ".";
		if (!p.aceitaComSenha) {
			throw new Exception(msg);
		}
		liberacoes.add(new LiberacaoSolicitada(p.nuNota, p.sequencia, "ESTOQUE", msg));
		mensagens.add(msg);
	}

	/** Moves (fator 1) or gives back (fator -1) the stock of every item of the note. */
	static void movimentarNota(BigDecimal nuNota, int fator) throws Exception {
		Map<String, Object> cab = ComercialDB.row("SELECT CODEMP, CODEMPNEGOC, TIPMOV FROM TGFCAB WHERE NUNOTA = ?", nuNota);
		for (Map<String, Object> item : ComercialDB.rows("SELECT * FROM TGFITE WHERE NUNOTA = ? ORDER BY SEQUENCIA", nuNota)) {
			movimentarItem(cab, item, fator);
		}
	}

	/** Moves (fator 1) or gives back (fator -1) the stock of one item row of the note header row cab. */
	static void movimentarItem(Map<String, Object> cab, Map<String, Object> item, int fator) throws Exception {
		int sinal = ComercialDB.bigOrZero(item.get("ATUALESTOQUE")).signum();
		if (sinal == 0) {
			return;
		}
		BigDecimal codEmp = item.get("CODEMP") != null ? ComercialDB.big(item.get("CODEMP")) : ComercialDB.big(cab.get("CODEMP"));
		BigDecimal codProd = ComercialDB.big(item.get("CODPROD"));
		BigDecimal codLocal = ComercialDB.bigOrZero(item.get("CODLOCALORIG"));
		String controle = ComercialUtils.trimControleEstoque(ComercialDB.str(item.get("CONTROLE")));
		String statusLote = ComercialDB.str(item.get("STATUSLOTE"));
		BigDecimal qtd = ComercialDB.bigOrZero(item.get("QTDNEG"));
		if (sinal > 0 && "S".equals(item.get("RESERVA"))) {
			BigDecimal aberto = qtd.subtract(ComercialDB.bigOrZero(item.get("QTDENTREGUE"))).max(BigDecimal.ZERO);
			somarEstoque(codEmp, codProd, codLocal, controle, BigDecimal.ZERO, aberto.multiply(BigDecimal.valueOf(fator)), statusLote);
			return;
		}
		BigDecimal delta = qtd.multiply(BigDecimal.valueOf((long) sinal * fator));
		somarEstoque(codEmp, codProd, codLocal, controle, delta, BigDecimal.ZERO, statusLote);
		if ("T".equals(cab.get("TIPMOV")) && item.get("CODLOCALDEST") != null) {
			BigDecimal codEmpDest = cab.get("CODEMPNEGOC") != null ? ComercialDB.big(cab.get("CODEMPNEGOC")) : codEmp;
			String controleDest = item.get("CONTROLEDEST") != null ? ComercialDB.str(item.get("CONTROLEDEST")) : controle;
			somarEstoque(codEmpDest, codProd, ComercialDB.big(item.get("CODLOCALDEST")), ComercialUtils.trimControleEstoque(controleDest), delta.negate(), BigDecimal.ZERO, statusLote);
		}
	}

	/** Adds to the own-stock row of the lot, creating it when missing (with the given lot status). */
	static void somarEstoque(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal estoque, BigDecimal reservado, String statusLote) throws Exception {
		int n = ComercialDB.update("UPDATE TGFEST SET ESTOQUE = COALESCE(ESTOQUE, 0) + ?, RESERVADO = COALESCE(RESERVADO, 0) + ?"
				+ " WHERE CODEMP = ? AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ? AND CODPARC = 0 AND TIPO = 'P'",
				estoque, reservado, codEmp, codProd, codLocal, controle);
		if (n == 0) {
			ComercialDB.update("INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, STATUSLOTE) VALUES (?, ?, ?, ?, 0, 'P', ?, ?, ?)",
					codEmp, codProd, codLocal, controle, estoque, reservado, statusLote == null ? "N" : statusLote);
		}
	}

	/** What validarEstoque checks: one item of a note. */
	public class ParamValidaEstoque {
		private final BigDecimal nuNota;
		private final BigDecimal sequencia;
		private final BigDecimal codEmp;
		private final BigDecimal codProd;
		private final BigDecimal codLocal;
		private final String controle;
		private final BigDecimal qtdNeg;
		private final boolean aceitaComSenha;
		private boolean transferenciaDeLocais;

		/** codCenCus, statusLote, topVO and statusNota are accepted as the host takes them; the plain check does not need them. */
		public ParamValidaEstoque(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal qtdNeg,
				boolean aceitaComSenha, BigDecimal codCenCus, String statusLote, DynamicVO topVO, String statusNota) {
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal == null ? BigDecimal.ZERO : codLocal;
			this.controle = ComercialUtils.trimControleEstoque(controle);
			this.qtdNeg = qtdNeg == null ? BigDecimal.ZERO : qtdNeg;
			this.aceitaComSenha = aceitaComSenha;
		}

		/** Marks a transfer between locations of the company; the plain check is the same. */
		public void setTransferenciaDeLocais(boolean transferenciaDeLocais) {
			this.transferenciaDeLocais = transferenciaDeLocais;
		}
	}
}
