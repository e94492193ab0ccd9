/*
 * Computes how many minutes an activity takes to produce a lot of a finished product.
 * calculaTempoAtividade finds a time record through a chain of fallback lookups and wraps its
 * time, unit and type in TempoAtividadeInfo. getTempoAtividadePorProduto then scales that time by
 * lot size and converts days or hours to minutes. findTempoAtividade performs each primary-key
 * lookup and turns any failure into null, so the chain can move on to the next candidate.
 */
package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class CalculadorTempoAtividadeUtils {
	public static TempoAtividadeInfo calculaTempoAtividade(BigDecimal idefx, BigDecimal codProdPA, String controlePA, BigDecimal codWCP) throws Exception {
		// The first try uses the product, its trimmed control and the given work center, with
		// category 0.
		DynamicVO tempoAtividadePAVO = findTempoAtividade("TempoAtividadePA", new Object[] { idefx, codProdPA, ComercialUtils.trimControleEstoque(controlePA), 0, codWCP });
		if (tempoAtividadePAVO == null || tempoAtividadePAVO.asBigDecimal("TEMPOATIVIDADE") == null) {
			// This fallback scans each work center category whose default work center is codWCP
			// and stops at the first one with a TEMPOATIVIDADE. After that come the product with
			// both keys 0, then the activity itself, and an exception if none yields a time.
			Collection<DynamicVO> categoriaWorkCenterVO = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("CategoriaWorkCenter", "this.CODWCPPADRAO = ?", new Object[] { codWCP }));
			for (DynamicVO categoriaWCVO : categoriaWorkCenterVO) {
				tempoAtividadePAVO = findTempoAtividade("TempoAtividadePA",
						new Object[] { idefx, codProdPA, ComercialUtils.trimControleEstoque(controlePA), categoriaWCVO.asBigDecimal("CODCWC"), 0 });
				if (tempoAtividadePAVO != null && tempoAtividadePAVO.asBigDecimal("TEMPOATIVIDADE") != null) {
					break;
				}
			}
		}
		if (tempoAtividadePAVO == null || tempoAtividadePAVO.asBigDecimal("TEMPOATIVIDADE") == null) {
			tempoAtividadePAVO = findTempoAtividade("TempoAtividadePA",
					new Object[] { idefx, codProdPA, ComercialUtils.trimControleEstoque(controlePA), 0, 0 });
		}
		if (tempoAtividadePAVO == null || tempoAtividadePAVO.asBigDecimal("TEMPOATIVIDADE") == null) {
			tempoAtividadePAVO = findTempoAtividade("Atividade", new Object[] { idefx });
		}
		// A record found but with a null TEMPOATIVIDADE counts as not found, so later fallbacks
		// still run.
		if (tempoAtividadePAVO == null || tempoAtividadePAVO.asBigDecimal("TEMPOATIVIDADE") == null) {
			throw new Exception("Não foi possivel definir o tamanho da atividade. Verifique as configurações da Atividade e do Centro de trabalho");
		} else {
			return new TempoAtividadeInfo(tempoAtividadePAVO.asBigDecimalOrZero("TEMPOATIVIDADE"), tempoAtividadePAVO.asString("UNTEMPO"), tempoAtividadePAVO.asString("TIPOTEMPO"));
		}
	}

	public static BigDecimal getTempoAtividadePorProduto(BigDecimal codProdPA, String controlePA, BigDecimal idefx, BigDecimal codWcp, BigDecimal tamanhoLote,
			BigDecimal tamanhoLotePadrao) throws Exception {
		TempoAtividadeInfo tempoCalculado = calculaTempoAtividade(idefx, codProdPA, controlePA, codWcp);

		/*
		 * Se o produto não possuir QTDLOTEPAD ou QTDLOTEPAD =0 significa que o lote
		 * padrão é 1
		 */
		BigDecimal tamanhoLotePadraoAjustado = (tamanhoLotePadrao == null || tamanhoLotePadrao.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ONE : tamanhoLotePadrao;
		/*
		 * Inicializamos tempoAtividadeProdutoMinutos em minutos por que se unTempo for
		 * por lote ou por quantidade, representa a quantidade de minutos referente ao
		 * calculo de custo de Atividade/QtdLotePad.
		 */
		BigDecimal tempoAtividadeProdutoMinutos = BigDecimal.ZERO;
		// In the per-lot case, lot 10 with standard lot 4 gives 2.5, which rounds up to 3 lots.
		// With a time of 5, the result is 15.
		BigDecimal qtdLote = BigDecimal.ZERO;
		// Per quantity, a time of 10 with standard lot 4 and lot 6 gives 10/4*6 = 15. A type other
		// than Q or L leaves the result at zero.
		if (TempoAtividadeInfo.POR_QUANTIDADE.equals(tempoCalculado.getTipoTempo())) {
			/* TempoAtividade/QtdLotePad */
			tempoAtividadeProdutoMinutos = tempoAtividadeProdutoMinutos
					.add(tempoCalculado.getTempoAtividade().divide(tamanhoLotePadraoAjustado, BigDecimalUtil.MATH_CTX).multiply(tamanhoLote, BigDecimalUtil.MATH_CTX));
		} else if (TempoAtividadeInfo.POR_LOTE.equals(tempoCalculado.getTipoTempo())) { // L

			/*
			 * LoteMin/QtdLotePad (O resultado serve para mostrar de forma fixa quantas
			 * quantidades do PA serão produzidas, mesmo que o lote passado pelo usuário não
			 * represente números inteiros)
			 */
			qtdLote = tamanhoLote.divide(tamanhoLotePadraoAjustado, BigDecimalUtil.MATH_CTX);
			/* Utilizamos ROUND_UP como modo de arredondamento */
			qtdLote = qtdLote.setScale(0, BigDecimal.ROUND_UP);
			/* TempoAtividade*(LoteMin/QtdLotePad) */
			tempoAtividadeProdutoMinutos = tempoAtividadeProdutoMinutos.add(qtdLote.multiply(tempoCalculado.getTempoAtividade(), BigDecimalUtil.MATH_CTX));

		}

		/* Dia */
		if (TempoAtividadeInfo.DIA.equals(tempoCalculado.getUnidadeTempo())) {
			// A day is 1440 minutes.
			tempoAtividadeProdutoMinutos = tempoAtividadeProdutoMinutos.multiply(BigDecimal.valueOf(1440));
		} else if (TempoAtividadeInfo.HORA.equals(tempoCalculado.getUnidadeTempo())) {
			// Hours are split into a truncated integer part and a remainder, and each is
			// multiplied by 60. For example, 2.5 gives 120 + 30 = 150 minutes. A remainder that is
			// not positive is left out.
			BigDecimal horas = BigDecimal.valueOf(tempoAtividadeProdutoMinutos.intValue());
			BigDecimal minutos = tempoAtividadeProdutoMinutos.subtract(horas);
			tempoAtividadeProdutoMinutos = horas.multiply(BigDecimal.valueOf(60));
			if (minutos.doubleValue() > 0) {
				tempoAtividadeProdutoMinutos = tempoAtividadeProdutoMinutos.add(minutos.multiply(BigDecimal.valueOf(60)));
			}
		}

		// A minute unit, or any other unit, returns the value without conversion.
		return tempoAtividadeProdutoMinutos;

	}

	private static DynamicVO findTempoAtividade(String entityName, Object[] criteria) throws Exception {
		DynamicVO tempoAtividadeVO = null;
		try {
			// Any exception, including a missing record, is swallowed and yields null, which the
			// callers treat as "try the next lookup".
			tempoAtividadeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, criteria);
		} catch (Exception e) {
		}
		return tempoAtividadeVO;
	}

	/**
	 * Holds the time value, its unit code (D or H, converted by the caller) and its type code (Q
	 * for per quantity, L for per lot), as read from the found record.
	 */
	public static class TempoAtividadeInfo {
		BigDecimal tempoAtividade;
		String unidadeTempo;
		String tipoTempo;
		final static String POR_QUANTIDADE = "Q";
		final static String POR_LOTE = "L";

		final static String DIA = "D";
		final static String HORA = "H";
		final static String MINUTO = "M";

		public TempoAtividadeInfo(BigDecimal tempoAtividade, String unidadeTempo, String tipoTempo) {
			this.tempoAtividade = tempoAtividade;
			this.unidadeTempo = unidadeTempo;
			this.tipoTempo = tipoTempo;
		}

		public BigDecimal getTempoAtividade() {
			return tempoAtividade;
		}

		public String getUnidadeTempo() {
			return unidadeTempo;
		}

		public String getTipoTempo() {
			return tipoTempo;
		}

	}
}
