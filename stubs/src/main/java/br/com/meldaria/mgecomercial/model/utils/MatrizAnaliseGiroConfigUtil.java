// Stand-in for the host's commercial module: configurations of the turnover (giro) analysis
// matrix, kept in TGFMGC (CODREL, DESCRICAO); the product turnover rows (GiroProduto) refer to them
// by CODREL. The matrix analysis itself is left out.
package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.comercial.ComercialDB;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class MatrizAnaliseGiroConfigUtil {

	/** The configuration with the code; fails when there is none. */
	public static MatrizGiroConf getConfig(EntityFacade entityFacade, BigDecimal codRel) throws Exception {
		Map<String, Object> r = ComercialDB.row("SELECT CODREL, DESCRICAO FROM TGFMGC WHERE CODREL = ?", codRel);
		if (r == null) {
			throw new Exception("Configuração da matriz de giro " + ComercialDB.str(codRel) + " não existe.");
		}
		return new MatrizGiroConf(ComercialDB.big(r.get("CODREL")), ComercialDB.str(r.get("DESCRICAO")));
	}

	/** Saves the configuration; one without a code gets the next one (never one handed out before). */
	public static void saveConfig(EntityFacade entityFacade, MatrizGiroConf conf) throws Exception {
		if (conf.codRel != null && ComercialDB.update("UPDATE TGFMGC SET DESCRICAO = ? WHERE CODREL = ?", conf.descricao, conf.codRel) > 0) {
			return;
		}
		if (conf.codRel == null) {
			conf.codRel = EntityDAO.nextValue("TGFMGC", "CODREL", "", new ArrayList<Object>());
		}
		ComercialDB.update("INSERT INTO TGFMGC (CODREL, DESCRICAO) VALUES (?, ?)", conf.codRel, conf.descricao);
	}

	public static class MatrizGiroConf {
		private BigDecimal codRel;
		private final String descricao;

		public MatrizGiroConf(BigDecimal codRel, String descricao) {
			this.codRel = codRel;
			this.descricao = descricao;
		}

		public BigDecimal getCodRel() {
			return codRel;
		}
	}
}
