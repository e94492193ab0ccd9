/*
 * Reads production plans together with their product, group and unit, and renders them as JDOM
 * "entities" lists of "entity" elements. It also moves plan stages forward and back by editing the
 * DTINI and DTFIM of EtapaPlanejamentoProducao rows, cancels productions or whole plans by
 * removing the notes linked to them, and creates production notes from a walk of the product
 * formula. Stage objects come from PlanejamentoProducaoQuibasa and are linked through prev and
 * next. getMpsFormula walks the formula recursively and fills a map from level number to items,
 * which getPlanejamentos, getInsumosProducao and gerarProducoes read. All queries share the one
 * JdbcWrapper given to the constructor. paramGrupoProdEmbalagem is filled by the getPlanejamentos
 * path and is then read by getQtdInsumos.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.PlanejamentoProducaoQuibasa.EtapaProducao;
import br.com.meldaria.mgeprod.model.helper.PlanejamentoProducaoQuibasa.EtapaProducao.InfoPrevisaoEtapaProducao;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Element;

/**
 * Each instance builds every native query on the same JdbcWrapper and keeps the packaging group
 * list between calls; a new instance starts with that list unset.
 */
public class AcompanhamentoProducaoHelper {

	/**
	 * Passed to every NativeSql and PlanejamentoProducaoQuibasa built here; no method of this
	 * class closes it, so its lifetime belongs to the caller.
	 */
	JdbcWrapper jdbc;

	/**
	 * Comma-joined group codes that getQtdInsumos splices verbatim into an IN or NOT IN clause;
	 * null until buildParamGrupoProdEmbalagem has succeeded at least once on this instance.
	 */
	private String paramGrupoProdEmbalagem;

	/**
	 * Only stores the wrapper; nothing runs against the database until a method is called.
	 */
	public AcompanhamentoProducaoHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Builds one SELECT over plans joined to product, group and unit, optionally narrowed by a
	 * user filter compiled against the Produto DAO. It then turns each row into an entity with
	 * stock coverage and, for open plans, the current stage and its forecast. Finally it sorts the
	 * entities by stage, coverage days and coverage end date.
	 */
	public Element getPlanejamentos(BigDecimal codEmp, BigDecimal codGrupoProd, BigDecimal codProd,
			Element personalFilter, boolean mostrarConcluidos) throws Exception {
		// Must run before the row loop, because getQtdInsumos below reads the packaging list it
		// fills; it throws when that parameter has no usable value.
		buildParamGrupoProdEmbalagem();
		EntityDAO.CompiledCriteria compiledFilter = null;
		// The filter is compiled only when the element has an "expression" child; its "parameters"
		// child is converted into positional arguments in document order.
		if (personalFilter != null) {
			String filterExpression = XMLUtils.getContentChildAsString(personalFilter, "expression");
			if (filterExpression != null) {
				Collection<Object> parameters = ParameterUtils
						.processParameters(personalFilter.getChild("parameters"));
				compiledFilter = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto")
						.buildCompiledCriteria(filterExpression, parameters.toArray(new Object[parameters.size()]));
			}
		}

		NativeSql quePlanoProducao = null;
		ResultSet rsetPlanoProducao = null;

		Element itensEl = new Element("entities");

		try {
			quePlanoProducao = new NativeSql(jdbc);
			quePlanoProducao.appendSql(" SELECT * ");
			quePlanoProducao.appendSql(" 	FROM TGFPLP PLP ");
			quePlanoProducao.appendSql(" 	INNER JOIN TGFPRO TGFPRO ON (PLP.CODPROD = TGFPRO.CODPROD) ");
			quePlanoProducao.appendSql("	INNER JOIN TGAGRU GRU ON (GRU.CODGPROD = TGFPRO.CODGPROD) ");
			quePlanoProducao.appendSql(" 	INNER JOIN TGFVOL VOL ON (TGFPRO.CODVOL = VOL.CODVOL) ");
			// The compiled FROM fragment is inserted verbatim between the fixed joins and WHERE,
			// so it can reference the TGFPRO alias used above.
			if (compiledFilter != null && compiledFilter.getFrom() != null) {
				quePlanoProducao.appendSql(compiledFilter.getFrom());
			}
			quePlanoProducao.appendSql(" WHERE ");
			quePlanoProducao.appendSql(" PLP.CODEMP = :CODEMP ");

			// A group takes precedence and codProd is then ignored. The group and every descendant
			// become an IN list; for example, group 10 with analytic children 11 and 12 gives IN
			// (10, 11, 12).
			if (codGrupoProd != null) {
				Collection<BigDecimal> gruposProdutoHieraquia = getHierarquiaGrupoProduto(codGrupoProd);
				quePlanoProducao.appendSql(" AND ").appendSql(
						SQLUtils.buildINClauseByValues(" TGFPRO.CODGRUPOPROD ", gruposProdutoHieraquia));
			} else {
				// Without a group the product code is bound directly; a null code compares as
				// unknown in SQL, so no row matches.
				quePlanoProducao.appendSql(" AND PLP.CODPROD = :CODPROD");
				quePlanoProducao.setNamedParameter("CODPROD", codProd);
			}

			// Concluded plans are included only when the caller asks for them.
			if (!mostrarConcluidos) {
				quePlanoProducao.appendSql(" AND PLP.CONCLUIDO = 'N' ");
			}

			// Keeps only plans that have at least one stage whose stage record belongs to the same
			// structure (CODEST) as the product's group.
			quePlanoProducao.appendSql(" AND EXISTS( SELECT 1 ");
			quePlanoProducao.appendSql("			 	FROM TGFEPL EPL INNER JOIN TGFEEP EEP ON (EPL.ETAPA = EEP.CODETP AND EPL.ETAPA = EEP.CODETP) ");
			quePlanoProducao.appendSql("			 WHERE EPL.NUMPLAN = PLP.NUMPLAN ");
			quePlanoProducao.appendSql("			 	AND GRU.CODEST = EEP.CODEST ");
			quePlanoProducao.appendSql("		   )");

			// The filter's WHERE is wrapped in parentheses so that an OR inside it cannot escape
			// the chain of ANDs; its positional values are added to the statement alongside the
			// named ones.
			if (compiledFilter != null && compiledFilter.getWhere() != null) {
				quePlanoProducao.appendSql(" AND ( ");
				quePlanoProducao.appendSql(compiledFilter.getWhere());
				quePlanoProducao.appendSql(" ) ");
				quePlanoProducao.addParameter(compiledFilter.getParams());
			}

			quePlanoProducao.setNamedParameter("CODEMP", codEmp);
			rsetPlanoProducao = quePlanoProducao.executeQuery();

			List itensCollection = new ArrayList();

			// Supplies the stock and coverage figures; it must load its own statements on the same
			// wrapper before the first getEstoqueAtual call.
			PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();
			helper.loadNativeSql(jdbc);

			while (rsetPlanoProducao.next()) {
				Element itemEl = new Element("entity");
				Date dataCobertura;
				BigDecimal codprod = rsetPlanoProducao.getBigDecimal("CODPROD");
				BigDecimal lote = rsetPlanoProducao.getBigDecimal("NUMLOTE");
				BigDecimal numPlan = rsetPlanoProducao.getBigDecimal("NUMPLAN");
				BigDecimal estoqueAtual = helper.getEstoqueAtual(codprod, codEmp);

				// Only the first element of the returned array is used: it is written out as
				// COBERESTQ and also fed to getDataCoberturaEstoque to get the COBERFIM date.
				int[] diasCoberturaJanela = helper.getDiasCoberturaEstoque(estoqueAtual, codprod, new Date(),
						helper.getMetaEmpresa(codEmp));
				XMLUtils.addContentElement(itemEl, "COBERESTQ", diasCoberturaJanela[0]);

				dataCobertura = helper.getDataCoberturaEstoque(estoqueAtual, codprod, codEmp, diasCoberturaJanela[0]);
				XMLUtils.addContentElement(itemEl, "COBERFIM", PlanejamentoProducaoComprasHelper.dataFormat(dataCobertura));
				XMLUtils.addContentElement(itemEl, "NUMPLAN", numPlan);
				XMLUtils.addContentElement(itemEl, "CODPROD", codprod);
				XMLUtils.addContentElement(itemEl, "REFERENCIA", rsetPlanoProducao);
				XMLUtils.addContentElement(itemEl, "DESCRPROD", rsetPlanoProducao);
				XMLUtils.addContentElement(itemEl, "NUMLOTE", lote);
				XMLUtils.addContentElement(itemEl, "QTDPROD", rsetPlanoProducao);
				XMLUtils.addContentElement(itemEl, "DESCRVOL", rsetPlanoProducao);
				XMLUtils.addContentElement(itemEl, "OBSERVACAO", rsetPlanoProducao.getString("OBSERVACAO"));
				XMLUtils.addContentElement(itemEl, "CONCLUIDO", rsetPlanoProducao.getString("CONCLUIDO"));
				XMLUtils.addContentElement(itemEl, "CODEMP", rsetPlanoProducao.getString("CODEMP"));
				XMLUtils.addContentElement(itemEl, "DTVAL", PlanejamentoProducaoComprasHelper.dataFormat(rsetPlanoProducao.getDate("DTVAL")));

				// Only open plans get stage data. A concluded plan's entity has no ETAPA element,
				// and the comparator below then falls back to the coverage fields.
				if (!"S".equals(rsetPlanoProducao.getString("CONCLUIDO"))) {
					PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);

					EtapaProducao etapaAtual = planProd.getEtapaAtual();
					// Shortage counts are computed only while the plan has not yet generated
					// production. The three calls are, in order: non-packaging materials,
					// packaging materials, and non-packaging materials counted against stock
					// filtered by lot status.
					if (etapaAtual.isAntesGerarProducao()) {
						BigDecimal qtdInsumos = getQtdInsumos(codprod, codEmp, rsetPlanoProducao.getBigDecimal("QTDPROD"), false,
								false);
						BigDecimal qtdEmbalagem = getQtdInsumos(codprod, codEmp, rsetPlanoProducao.getBigDecimal("QTDPROD"),
								true, false);
						BigDecimal qtdInsumosCql = getQtdInsumos(codprod, codEmp, rsetPlanoProducao.getBigDecimal("QTDPROD"),
								false, true);
						// A zero count is left out of the entity rather than written as 0.
						if (qtdInsumos.doubleValue() != 0) {
							XMLUtils.addContentElement(itemEl, "INSUMOS", qtdInsumos);
						}
						if (qtdEmbalagem.doubleValue() != 0) {
							XMLUtils.addContentElement(itemEl, "EMBALAGENS", qtdEmbalagem);
						}
						if (qtdInsumosCql.doubleValue() != 0) {
							XMLUtils.addContentElement(itemEl, "INSUMOSCQL", qtdInsumosCql);
						}
					}
					XMLUtils.addContentElement(itemEl, "ETAPA", etapaAtual.nuEtapa);
					XMLUtils.addContentElement(itemEl, "ABRVETAPA", etapaAtual.nomeEtapa);
					XMLUtils.addContentElement(itemEl, "DTINI", TimeUtils.formataDDMMYYYY(etapaAtual.dtIni));
					XMLUtils.addContentElement(itemEl, "NUNOTA", etapaAtual.numOp);

					// PREVISAOFIM is written only when the forecast is positive, so clients must
					// treat its absence as having no forecast date.
					InfoPrevisaoEtapaProducao info = etapaAtual.getInfoPrevisaoEtapa();
					XMLUtils.addContentElement(itemEl, "PRAZO", info.prazo);
					XMLUtils.addContentElement(itemEl, "PREVISAO", info.previsao);
					if (info.previsao > 0) {
						XMLUtils.addContentElement(itemEl, "PREVISAOFIM", TimeUtils.formataDDMMYYYY(info.previsaoFim));
					}
					XMLUtils.addContentElement(itemEl, "ERRO", info.erroPlanejameno);
				}

				itensCollection.add(itemEl);

				// Orders by ETAPA ascending when both entities have it, then by COBERESTQ
				// ascending, then by the COBERFIM date.
				Comparator<Element> comparator = new Comparator<Element>() {
					@Override
					public int compare(Element o1, Element o2) {
						BigDecimal etapa1 = XMLUtils.getContentChildAsBigDecimal(o1, "ETAPA");
						BigDecimal etapa2 = XMLUtils.getContentChildAsBigDecimal(o2, "ETAPA");

						// If either side lacks ETAPA, for example a concluded plan, the stage
						// comparison is skipped and coverage alone decides.
						if (etapa1 != null && etapa2 != null) {
							int compareEtapa = etapa1.compareTo(etapa2);

							if (compareEtapa != 0) {
								return compareEtapa;
							}
						}

						int cobertEst1 = XMLUtils.getContentChildAsBigDecimal(o1, "COBERESTQ").intValue();
						int cobertEst2 = XMLUtils.getContentChildAsBigDecimal(o2, "COBERESTQ").intValue();

						// Subtracting the day counts orders shorter coverage first; for example, 3
						// days against 10 days gives -7, so the 3-day plan sorts earlier.
						int ord1 = cobertEst1 - cobertEst2;
						if (ord1 != 0) {
							return ord1;
						}
						Timestamp dt1 = XMLUtils.getContentChildAsTimeStamp(o1, "COBERFIM");
						Timestamp dt2 = XMLUtils.getContentChildAsTimeStamp(o2, "COBERFIM");
						return dt1.compareTo(dt2);
					}
				};

				// The whole list is re-sorted after each row is added, so the order at the end is
				// the full sort of all rows.
				Collections.sort(itensCollection, comparator);
			}
			// Adds the sorted list in one call, so the output order matches the comparator.
			itensEl.addContent(itensCollection);
		} finally {
			// Runs even when a row fails midway, releasing the statement and closing the result
			// set.
			NativeSql.releaseResources(quePlanoProducao);
			JdbcUtils.closeResultSet(rsetPlanoProducao);
		}

		return itensEl;
	}

	/**
	 * Emits one entity per stage, in the order getEtapas returns them. The element names differ
	 * from getPlanejamentos: NUMNOTA instead of NUNOTA, PREVISAOTERM instead of PREVISAOFIM, and
	 * DTFIM and CQL are added.
	 */
	public Element getEtapasPlanejamento(BigDecimal numPlan) throws Exception {
		PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);

		Element itensEl = new Element("entities");

		for (EtapaProducao etapa : planProd.getEtapas()) {
			Element itemEl = new Element("entity");
			XMLUtils.addContentElement(itemEl, "ETAPA", etapa.nuEtapa);
			XMLUtils.addContentElement(itemEl, "ABRVETAPA", etapa.nomeEtapa);
			XMLUtils.addContentElement(itemEl, "DTINI", TimeUtils.formataDDMMYYYY(etapa.dtIni));
			XMLUtils.addContentElement(itemEl, "DTFIM", TimeUtils.formataDDMMYYYY(etapa.dtFim));
			XMLUtils.addContentElement(itemEl, "NUMNOTA", etapa.numOp);
			XMLUtils.addContentElement(itemEl, "OBSERVACAO", etapa.observacao);
			// The CQL flag is written as 1 or 0, matching the "1"/"0" flag used in the stage
			// primary keys elsewhere.
			XMLUtils.addContentElement(itemEl, "CQL", etapa.isCQL ? 1 : 0);

			InfoPrevisaoEtapaProducao info = etapa.getInfoPrevisaoEtapa();
			XMLUtils.addContentElement(itemEl, "PRAZO", info.prazo);
			XMLUtils.addContentElement(itemEl, "PREVISAO", info.previsao);
			if (info.previsao > 0) {
				XMLUtils.addContentElement(itemEl, "PREVISAOTERM", TimeUtils.formataDDMMYYYY(info.previsaoFim));
			}
			XMLUtils.addContentElement(itemEl, "ERRO", info.erroPlanejameno);

			itensEl.addContent(itemEl);
		}

		return itensEl;
	}

	/**
	 * Closes the current stage on dtFechamento and opens the next stage on that same date. It
	 * returns null when a next stage exists; otherwise it returns an "info" element carrying
	 * ULTIMAETAPA=true so the caller knows the plan has reached its end.
	 */
	public Element finalizarEtapa(BigDecimal numPlan, Timestamp dtFechamento) throws Exception {
		PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);

		EtapaProducao etapaAtual = planProd.getEtapaAtual();
		// A stage that generates production cannot be advanced here, and a CQL stage gets its own
		// message; leaving such a stage goes through gerarProducoes instead.
		if (etapaAtual.geraProducao) {
			if (etapaAtual.isCQL) {
				throw new Exception("Etapa CQL não pode ser avançada");
			} else {
				throw new Exception("A próxima etapa gera produção. "
						+ "Esta etapa não pode ser avançada, você deve gerar a produção.");
			}
		}

		// Both dates lose their time of day before the comparison, so closing on the start day is
		// allowed; for example, a stage started at 10:00 can still be closed with 08:00 on the
		// same day.
		if (TimeUtils.clearTime(dtFechamento).getTime() < TimeUtils.clearTime(etapaAtual.dtIni).getTime()) {
			throw new Exception(String.format(
					"Data de fechamento não pode ser menor que a data inicial da etapa : %s",
					TimeUtils.formataDDMMYYYY(etapaAtual.dtIni)));
		}

		// Any later calendar day is rejected, while today is allowed.
		if (TimeUtils.clearTime(dtFechamento).getTime() > TimeUtils.clearTime(System.currentTimeMillis())) {
			throw new Exception("Data de fechamento não pode ser maior que a data atual");
		}

		EtapaProducao proximaEtapa = etapaAtual.next;

		// The transition into the first production stage is refused here, because gerarProducoes
		// writes those dates when it creates the notes.
		if (proximaEtapa != null && proximaEtapa.isPrimeiraGeraProducao) {
			throw new Exception("Etapa anterior à primeira etapa que gera produção não pode ser fechada!");
		}

		// Stage rows are keyed by plan number, stage number and a "1"/"0" CQL flag; every lookup
		// in this class builds the key the same way.
		PersistentLocalEntity etapaAtualEntity = EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKey("EtapaPlanejamentoProducao", new Object[] { numPlan, etapaAtual.nuEtapa, etapaAtual.isCQL ? "1" : "0" });
		DynamicVO etapaAtualVO = (DynamicVO) etapaAtualEntity.getValueObject();
		etapaAtualVO.setProperty("DTFIM", dtFechamento);
		etapaAtualEntity.setValueObject((EntityVO) etapaAtualVO);

		// The next stage's DTINI gets the same closing date, so no gap is left between the stages.
		if (proximaEtapa != null) {
			PersistentLocalEntity proximaEtapaEntity = EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKey("EtapaPlanejamentoProducao", new Object[] { numPlan, proximaEtapa.nuEtapa, proximaEtapa.isCQL ? "1" : "0" });
			DynamicVO proximaEtapaVO = (DynamicVO) proximaEtapaEntity.getValueObject();
			proximaEtapaVO.setProperty("DTINI", dtFechamento);
			proximaEtapaEntity.setValueObject((EntityVO) proximaEtapaVO);
			return null;
		} else {
			Element el = new Element("info");
			XMLUtils.addAttributeElement(el, "ULTIMAETAPA", true);
			return el;
		}
	}

	/**
	 * Moves the plan back one step and marks it not concluded. When the current stage has a
	 * successor, it clears the current DTINI and the previous DTFIM, which makes the previous
	 * stage current again. When the current stage is the last one, it clears only the current
	 * DTFIM, reopening that final stage.
	 */
	public void reabrirEtapa(BigDecimal numPlan) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);
		EtapaProducao etapaAtual = planProd.getEtapaAtual();
		EtapaProducao etapaAnterior = etapaAtual.prev;

		// The first stage has no predecessor to return to.
		if (etapaAnterior == null) {
			throw new Exception("Etapa atual é a primeira etapa do planejamento.");
		}

		// A closed last stage that generates production cannot be reopened.
		if (!etapaAtual.hasNext() && etapaAtual.dtFim != null && etapaAtual.geraProducao) {
			throw new Exception("Ultima etapa não pode gerar produção");
		}

		// Stepping back into a production stage is refused unless the current stage is a closed
		// last stage.
		if (etapaAnterior.geraProducao && (etapaAtual.hasNext() || etapaAtual.dtFim == null)) {
			throw new Exception("Etapa anterior não pode gerar produção");
		}

		if (etapaAtual.isPrimeiraGeraProducao) {
			throw new Exception("Etapa atual não pode ser a primeira a gerar produção");
		}

		if (etapaAtual.isCQL) {
			throw new Exception("Etapa atual não pode ser etapa CQL");
		}

		// Once the production process has started on this stage, the notes it depends on would no
		// longer match the stage dates.
		if (etapaAtual.geraProducao && etapaAtual.isProducaoIniciada()) {
			throw new Exception("Etapa atual já está com o processo produtivo em andamento");
		}

		PersistentLocalEntity etapaAtualEntity = entityFacade.findEntityByPrimaryKey("EtapaPlanejamentoProducao",
				new Object[] { numPlan, etapaAtual.nuEtapa, etapaAtual.isCQL ? "1" : "0" });
		DynamicVO etapaAtualVO = (DynamicVO) etapaAtualEntity.getValueObject();

		// This branch chooses between the two reopen cases described on the method.
		if (etapaAtual.hasNext()) {
			etapaAtualVO.setProperty("DTINI", null);

			PersistentLocalEntity anteriorEtapaEntity = entityFacade.findEntityByPrimaryKey("EtapaPlanejamentoProducao",
					new Object[] { numPlan, etapaAnterior.nuEtapa, etapaAnterior.isCQL ? "1" : "0" });
			DynamicVO anteriorEtapaVO = (DynamicVO) anteriorEtapaEntity.getValueObject();
			anteriorEtapaVO.setProperty("DTFIM", null);

			anteriorEtapaEntity.setValueObject((EntityVO) anteriorEtapaVO);
		} else {
			etapaAtualVO.setProperty("DTFIM", null);
		}

		etapaAtualEntity.setValueObject((EntityVO) etapaAtualVO);

		// The plan is flagged open in both branches, because either one leaves a stage without an
		// end date.
		PersistentLocalEntity planejamentoEntity = entityFacade.findEntityByPrimaryKey("PlanejamentoProducaoQuibasa",
				new Object[] { numPlan });

		DynamicVO planejamentoVO = (DynamicVO) planejamentoEntity.getValueObject();
		planejamentoVO.setProperty("CONCLUIDO", "N");
		planejamentoEntity.setValueObject((EntityVO) planejamentoVO);
	}

	/**
	 * Cancels the generated production for every open plan in the same lot as numPlan that has at
	 * least one stage with a note. It returns false when no such plan exists and true after
	 * cancelling. For each plan it removes the production notes, clears the stage note numbers,
	 * and moves the plan back to the stage before production.
	 */
	public boolean cancelarProducao(BigDecimal numPlan) throws Exception {

		// The subquery reads numPlan's lot, so plans that share the lot are cancelled together
		// with it, whatever their product.
		NativeSql buscaPlanejamentosCompartilhados = new NativeSql(jdbc);

		buscaPlanejamentosCompartilhados.appendSql(" SELECT PLP.NUMPLAN ");
		buscaPlanejamentosCompartilhados.appendSql("	FROM TGFPLP PLP ");
		buscaPlanejamentosCompartilhados.appendSql(" WHERE PLP.CONCLUIDO = 'N' ");
		buscaPlanejamentosCompartilhados.appendSql(" 	AND  PLP.NUMLOTE = (SELECT PLP2.NUMLOTE ");
		buscaPlanejamentosCompartilhados.appendSql("					    	FROM TGFPLP PLP2 ");
		buscaPlanejamentosCompartilhados.appendSql("						WHERE PLP2.NUMPLAN = :NUMPLAN ");
		buscaPlanejamentosCompartilhados.appendSql("					   ) ");
		buscaPlanejamentosCompartilhados.appendSql("	AND EXISTS (SELECT 1 ");
		buscaPlanejamentosCompartilhados.appendSql("					FROM TGFEPL EPL ");
		buscaPlanejamentosCompartilhados.appendSql("				WHERE EPL.NUMPLAN = PLP.NUMPLAN ");
		buscaPlanejamentosCompartilhados.appendSql("					AND EPL.NUNOTA IS NOT NULL ");
		buscaPlanejamentosCompartilhados.appendSql("				) ");

		buscaPlanejamentosCompartilhados.setNamedParameter("NUMPLAN", numPlan);

		ResultSet result = buscaPlanejamentosCompartilhados.executeQuery();

		List<BigDecimal> planejamentos = new ArrayList<BigDecimal>();

		while (result.next()) {
			planejamentos.add(result.getBigDecimal("NUMPLAN"));
		}
		// The plan numbers are fully collected before any entity is changed, so the deletions
		// below cannot disturb the open result set.
		JdbcUtils.closeResultSet(result);
		NativeSql.releaseResources(buscaPlanejamentosCompartilhados);

		if (planejamentos.isEmpty()) {
			return false;
		}

		for (BigDecimal numplan : planejamentos) {
			PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numplan, jdbc);

			final EtapaProducao etapaAtual = planProd.getEtapaAtual();
			// Each plan in the lot is validated just before it is changed; a failure on a later
			// plan leaves the earlier plans in the loop already changed within the current unit of
			// work.
			if (!etapaAtual.isPrimeiraGeraProducao || etapaAtual.isCQL) {
				throw new Exception("Etapa atual deve ser a primeira a gerar produção");
			}

			if (etapaAtual.isProducaoIniciada()) {
				throw new PersistenceError("Processo produtivo já iniciado não pode ser cancelado");
			}

			Collection<EtapaProducao> etapas = planProd.getEtapas();

			// For production stages that are not CQL, the note links are removed before the note
			// header they point to. Such a stage without a note is skipped entirely. All other
			// stages only have NUNOTA cleared.
			for (EtapaProducao etapaProducao : etapas) {
				if (etapaProducao.geraProducao && !etapaProducao.isCQL) {
					if (etapaProducao.numOp != null) {
						EntityFacadeFactory.getDWFFacade()
								.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?",
										new Object[] { etapaProducao.numOp }));

						EntityFacadeFactory.getDWFFacade().removeEntity("CabecalhoNota",
								new Object[] { etapaProducao.numOp });
					} else {
						continue;
					}
				}

				etapaProducao.setValue("NUNOTA", null);
			}

			// Clearing the current DTINI and the previous DTFIM makes the stage before production
			// current again.
			etapaAtual.setValue("DTINI", null);
			EtapaProducao etapaAnterior = etapaAtual.prev;
			if (etapaAnterior != null) {
				etapaAnterior.setValue("DTFIM", null);
			}
		}

		return true;
	}

	/**
	 * Deletes a plan that is still at its first stage. It may first step back the lot numbering,
	 * then checks and removes the requisition notes linked in TGFLPP, and finally removes the
	 * stage rows and the plan itself.
	 */
	public void cancelarPlanejamento(BigDecimal numPlan) throws Exception {

		PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);

		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// The session property is set before the removals below, and this method never removes it.
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

		final EtapaProducao etapaAtual = planProd.getEtapaAtual();
		// Any plan that has moved past its first stage is refused.
		if (etapaAtual.prev != null) {
			throw new Exception("Planejamento precisa estar na primeira etapa");
		}

		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { planProd.getCodProd() });

		BigDecimal grupoProducao = produtoVO.asBigDecimal("CODGPROD");
		boolean podeDecrementar = true;

		// Plans of the same company, production group and lot share one lot number. When more than
		// one exists, for example two plans both in lot 57, the counter is left untouched.
		if (grupoProducao != null) {
			Collection<DynamicVO> planejamentosLote = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("PlanejamentoProducaoQuibasa", "this.CODEMP =? AND Produto->CODGPROD = ? AND this.NUMLOTE = ?",
							new Object[] { planProd.getCodEmp(), produtoVO.asBigDecimal("CODGPROD"), planProd.getNumLote() }));

			if (planejamentosLote.size() > 1) {
				podeDecrementar = false;
			}
		}

		if (podeDecrementar) {
			decrementarNumeracao(entityFacade, grupoProducao, planProd.getCodProd(), planProd.getCodEmp(),
					planProd.getNumLote());
		}

		NativeSql sql = null;
		ResultSet rset = null;

		NativeSql sqlVar = null;
		ResultSet rsetVar = null;
		try {
			// TGFLPP lists the notes linked to the plan, with the item sequence on each.
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT NUNOTA, SEQUENCIA FROM TGFLPP WHERE NUMPLAN = :NUMPLAN");
			sql.setNamedParameter("NUMPLAN", numPlan);
			rset = sql.executeQuery();

			sqlVar = new NativeSql(jdbc);
			sqlVar.appendSql(" SELECT * FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND SEQUENCIAORIG = :SEQUENCIA ");
			// The same statement runs once per linked note, so reusing it avoids preparing it
			// again on every pass.
			sqlVar.setReuseStatements(true);
			while (rset.next()) {
				BigDecimal nuNota = rset.getBigDecimal(1);
				BigDecimal sequencia = rset.getBigDecimal(2);
				if (nuNota != null) {
					sqlVar.setNamedParameter("NUNOTA", nuNota);
					sqlVar.setNamedParameter("SEQUENCIA", sequencia);
					rsetVar = sqlVar.executeQuery();
					// Only the first TGFVAR row whose origin is the note and sequence is
					// inspected; if it shows QTDATENDIDA above zero, the method stops before
					// anything is removed for that note.
					if (rsetVar.next() && rsetVar.getInt("QTDATENDIDA") > 0) {
						throw new Exception(String.format("Requisição de insumo(s): %s já foi faturada.", nuNota));
					}

					entityFacade.removeByCriteria(
							new FinderWrapper("LigacaoPedidoPlanejamentoProd", "this.NUMPLAN = ?  AND this.NUNOTA = ?",
									new Object[] { numPlan, nuNota }));

					entityFacade.removeByCriteria(
							new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[] { nuNota }));
				} else {
					entityFacade.removeByCriteria(new FinderWrapper("LigacaoPedidoPlanejamentoProd", "this.NUMPLAN = ?",
							new Object[] { numPlan }));
				}
			}
			// Stages go first and the plan header last, because the stage rows carry the plan
			// number.
			entityFacade.removeByCriteria(new FinderWrapper("EtapaPlanejamentoProducao", "this.NUMPLAN = ?",
					new Object[] { numPlan }));

			entityFacade.removeEntity("PlanejamentoProducaoQuibasa", new Object[] { numPlan });
		} finally {
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(sqlVar);
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rsetVar);
		}
	}

	/**
	 * Steps back the highest ULTCOD in the numbering record for the group, or for the product when
	 * there is no group. The record name is the label followed directly by the code, for example
	 * "GRUPO PRODUCAO5". Nothing happens when no record exists.
	 */
	private void decrementarNumeracao(EntityFacade dwfEntityfacade, BigDecimal grupoProducao, BigDecimal codProd,
									  BigDecimal codEmp, BigDecimal numLote) throws Exception {
		String arquivo = null;
		String msgValidacao = null;

		if (grupoProducao != null) {
			arquivo = "GRUPO PRODUCAO" + grupoProducao;
			msgValidacao = "Não foi possível excluir o planejamento, pois existem outros planejamentos para o produto do mesmo grupo de produção com número de lote maior ao do planejamento selecionado.";
		} else {
			arquivo = "PRODUTO" + codProd;
			msgValidacao = "Não foi possível excluir o planejamento, pois existem outros planejamentos para o produto com número de lote maior ao do planejamento selecionado.";
		}

		FinderWrapper finder = new FinderWrapper("ControleNumeracao", "this.CODEMP = ? AND this.ARQUIVO = ?",
				new Object[] { codEmp, arquivo });
		// Sorting by ULTCOD descending makes the first record the one with the highest counter.
		finder.setOrderBy("ULTCOD DESC");
		Collection<PersistentLocalEntity> numeracoesEntity = dwfEntityfacade.findByDynamicFinder(finder);

		if (!numeracoesEntity.isEmpty()) {
			PersistentLocalEntity numeracaoEntity = (PersistentLocalEntity) numeracoesEntity.iterator().next();
			DynamicVO numeracaoVO = (DynamicVO) numeracaoEntity.getValueObject();
			
			// A counter above this lot means later lots were already issued. For example, counter
			// 58 with lot 57 throws, while counter 57 with lot 57 becomes 56.
			if(numeracaoVO.asInt("ULTCOD") > numLote.intValue()) {
				throw new Exception(msgValidacao);
			}
			
			// A null counter is treated as zero, so it becomes -1.
			BigDecimal ultCod = numeracaoVO.asBigDecimalOrZero("ULTCOD").subtract(BigDecimal.ONE);
			numeracaoVO.setProperty("ULTCOD", ultCod);
			numeracaoEntity.setValueObject((EntityVO) numeracaoVO);
		}
	}

	/**
	 * Lists the raw materials needed to produce qtdProducao. It only runs before production is
	 * generated, and it includes each material's stock and any shortage. Quantities of the same
	 * product found at different formula levels are summed into one entity.
	 */
	public Element getInsumosProducao(BigDecimal numPlan, BigDecimal codProd, BigDecimal codEmp, BigDecimal qtdProducao)
			throws Exception {

		PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);

		EtapaProducao etapaAtual = planProd.getEtapaAtual();

		if (!etapaAtual.isAntesGerarProducao()) {
			throw new Exception("Etapa atual deve ser antes da primeira a gerar produção");
		}

		// Passing true restricts the query to formula lines whose ATUALESTOQUE is not 'N'.
		NativeSql queMpsFormula = buildQueMpsFormula(jdbc, true);
		queMpsFormula.setReuseStatements(true);

		Map<Integer, Collection<ItemComposicaoProduto>> materias = new HashMap<Integer, Collection<ItemComposicaoProduto>>();
		// The call starts at level 1, uses stock filtered by lot status, and records only leaf
		// materials (putPA false). It keeps the formula's own unit, because usaUnidadePadrao is
		// true.
		getMpsFormula(queMpsFormula, codProd, codEmp, qtdProducao, materias, 1, true, false, true, true, null);

		Collection<ItemComposicaoProduto> itens = agrupaItens(materias.values());

		Element itensElement = new Element("entities");

		for (ItemComposicaoProduto item : itens) {
			Element itemElement = new Element("entity");

			XMLUtils.addContentElement(itemElement, "CODPROD", item.codProd);
			XMLUtils.addContentElement(itemElement, "DESCRPROD", item.descrProd);
			XMLUtils.addContentElement(itemElement, "REFERENCIA", item.referencia);
			XMLUtils.addContentElement(itemElement, "UNIDADE", item.codVol);
			XMLUtils.addContentElement(itemElement, "QTD", item.qtdNeg);
			XMLUtils.addContentElement(itemElement, "ESTOQUE", item.qtdEstoque);

			// FALTA appears only when requirement exceeds stock. For example, a need of 10 against
			// 7 in stock gives 3, while a need of 5 against 8 gives nothing.
			if (item.qtdFaltante.doubleValue() > 0) {
				XMLUtils.addContentElement(itemElement, "FALTA", item.qtdFaltante);
			}
			itensElement.addContent(itemElement);
		}

		return itensElement;
	}

	/**
	 * Lists every pending note item for one product with TIPMOV 'O', STATUSNOTA 'L' and a
	 * remaining balance. The balance is QTDNEG minus QTDENTREGUE, so 100 ordered with 40 delivered
	 * shows SALDO 60, and an item with 100 of 100 delivered is excluded.
	 */
	public Element getPedidoInsumoProducao(BigDecimal codMp) throws Exception {
		Element itensElement = new Element("entities");

		NativeSql quePedidoInsumoNota = null;
		ResultSet rsetPedidoInsumoNota = null;

		try {
			quePedidoInsumoNota = new NativeSql(jdbc);
			quePedidoInsumoNota.appendSql(
					" SELECT CAB.NUNOTA, ITE.CODPROD, PAR.CODPARC, PAR.NOMEPARC, CAB.CODTIPOPER, TPO.DESCROPER, ITE.QTDNEG, PRO.CODVOL, ITE.QTDENTREGUE, (ITE.QTDNEG - ITE.QTDENTREGUE) AS SALDO, ITE.VLRUNIT, ITE.VLRDESC ");
			quePedidoInsumoNota.appendSql(" FROM TGFCAB CAB ");
			quePedidoInsumoNota.appendSql(" INNER JOIN TGFITE ITE ON (CAB.NUNOTA = ITE.NUNOTA) ");
			// The operation type is joined on both its code and its alteration date, so each note
			// matches the type version stored on it.
			quePedidoInsumoNota.appendSql(
					" INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
			quePedidoInsumoNota.appendSql(" INNER JOIN TGFPAR PAR ON (CAB.CODPARC = PAR.CODPARC) ");
			quePedidoInsumoNota.appendSql(" INNER JOIN TGFPRO PRO ON (ITE.CODPROD = PRO.CODPROD) ");
			quePedidoInsumoNota.appendSql(" WHERE ITE.CODPROD = :CODPROD ");
			quePedidoInsumoNota.appendSql("   AND CAB.TIPMOV = 'O' ");
			quePedidoInsumoNota.appendSql("   AND CAB.STATUSNOTA = 'L' ");
			quePedidoInsumoNota.appendSql("   AND ITE.PENDENTE = 'S' ");
			quePedidoInsumoNota.appendSql("   AND (ITE.QTDNEG - ITE.QTDENTREGUE) > 0 ");
			quePedidoInsumoNota.setNamedParameter("CODPROD", codMp);
			rsetPedidoInsumoNota = quePedidoInsumoNota.executeQuery();

			while (rsetPedidoInsumoNota.next()) {
				Element itemElement = new Element("entity");

				XMLUtils.addContentElement(itemElement, "NUNOTA", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "CODPARC", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "NOMEPARC", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "CODTIPOPER", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "DESCROPER", rsetPedidoInsumoNota);
				// The quantity is written as QTDNEGOC, while every other element keeps its column
				// name.
				XMLUtils.addContentElement(itemElement, "QTDNEGOC", rsetPedidoInsumoNota.getBigDecimal("QTDNEG"));
				XMLUtils.addContentElement(itemElement, "CODVOL", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "QTDENTREGUE", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "SALDO", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "VLRUNIT", rsetPedidoInsumoNota);
				XMLUtils.addContentElement(itemElement, "VLRDESC", rsetPedidoInsumoNota);

				itensElement.addContent(itemElement);
			}
		} finally {
			NativeSql.releaseResources(quePedidoInsumoNota);
			JdbcUtils.closeResultSet(rsetPedidoInsumoNota);
		}
		return itensElement;
	}

	/**
	 * Creates the production notes for this plan and for each equivalent plan. For every plan it
	 * builds the formula levels, checks that enough levels exist for its production stages, and
	 * assigns products and materials to each production stage. It then closes the current stage on
	 * dtBase. After all plans are processed, it creates one note per stage grouping and writes
	 * that note number into the stage rows of every plan in the grouping.
	 */
	public void gerarProducoes(BigDecimal numPlan, BigDecimal codEmp, Timestamp dtBase, Timestamp dtValidade) throws Exception {

		int indexPlanEquivalente = 0;
		LinkedList<PlanejamentoProducaoQuibasa> planejamentosEquivalentes = new LinkedList<PlanejamentoProducaoQuibasa>();

		PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);
		// The equivalent plans are visited in list order after the requested plan, and the lot of
		// the requested plan numbers every note.
		planejamentosEquivalentes.addAll(planProd.buildPlanejamentosEquivalente());
		BigDecimal numLotePlanejamento = planProd.getNumLote();

		EtapaProducao etapaAtual = planProd.getEtapaAtual();
		// The current stage must be the last one, or the stage directly before the first
		// production stage.
		if (etapaAtual.hasNext() && !etapaAtual.next.isPrimeiraGeraProducao) {
			throw new Exception("A próxima etapa deve ser o início da produção.");
		}

		// Passing false keeps lines whose ATUALESTOQUE is 'N', so the note lists every formula
		// line.
		NativeSql queMpsFormula = buildQueMpsFormula(jdbc, false);
		queMpsFormula.setReuseStatements(true);

		Map<EtapaProducao, NotaAgrupada> notasAgrupadas = new HashMap<EtapaProducao, NotaAgrupada>();

		// Reads the product's main formula with the lowest variation; it supplies the unit,
		// location, control and variation of the finished product.
		NativeSql queFormPA = new NativeSql(jdbc);
		queFormPA.appendSql(" SELECT FCP.*, PRO.CODVOL, PRO.TIPCONTEST ");
		queFormPA.appendSql(" FROM TGFFCP FCP ");
		queFormPA.appendSql(" INNER JOIN TGFPRO PRO ON (FCP.CODPROD = PRO.CODPROD) ");
		queFormPA.appendSql(" WHERE FCP.CODPROD = :CODPROD  ");
		queFormPA.appendSql(" AND FCP.FORMPRINCIPAL = 'S' ");
		queFormPA.appendSql(
				" AND FCP.VARIACAO = (SELECT MIN(VARIACAO) FROM TGFFCP FCP2 WHERE FCP2.CODPROD = FCP.CODPROD AND FCP2.CODLOCAL = FCP.CODLOCAL AND FCP2.CONTROLE = FCP.CONTROLE) ");
		queFormPA.setReuseStatements(true);

		ResultSet rsetFormPA = null;

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		try {
		// The loop runs once for the requested plan and then once per equivalent; with two
		// equivalents that is three passes. It ends when get() runs past the end of the list.
		do {
			// Only plans flagged as equivalent receive the new validity date.
			if (planProd.isPlanejamentoEquivalente()) {
				alteraDataValidadePlanejamento(entityFacade, dtValidade, planProd.getNumPlan());
			}

			LinkedList<EtapaProducao> etapas = planProd.getEtapas();

			Map<Integer, Collection<ItemComposicaoProduto>> niveisInsumosProducao = new HashMap<Integer, Collection<ItemComposicaoProduto>>();
			// The walk starts at level 1 so that level 0 stays free for the finished product.
			// putPA is true so that intermediate products are recorded as well, and
			// usaUnidadePadrao is false so alternative units are converted.
			getMpsFormula(queMpsFormula, planProd.getCodProd(), codEmp, planProd.getQtdProduzir(),
					niveisInsumosProducao, 1, false, true, true, false, null);

			queFormPA.setNamedParameter("CODPROD", planProd.getCodProd());
			// The reused statement is executed again on every pass, so the previous pass's result
			// set is closed first.
			JdbcUtils.closeResultSet(rsetFormPA);
			rsetFormPA = queFormPA.executeQuery();
			ItemComposicaoProduto itePa = new ItemComposicaoProduto();

			// Without a main formula row, an empty item still goes to level 0; its isPA is false,
			// so getPAs later yields nothing for it.
			if (rsetFormPA.next()) {
				itePa.codProd = planProd.getCodProd();
				itePa.qtdNeg = planProd.getQtdProduzir();
				itePa.isPA = true;
				itePa.isPAPrincipal = true;
				itePa.codVol = rsetFormPA.getString("CODVOL");
				itePa.codLocal = rsetFormPA.getBigDecimal("CODLOCAL");
				itePa.controle = ComercialUtils.trimControleEstoque(rsetFormPA.getString("CONTROLE"));
				itePa.variacao = rsetFormPA.getBigDecimal("VARIACAO");
				itePa.controladoPorLote = "L".equals(rsetFormPA.getString("TIPCONTEST"));
			}
			niveisInsumosProducao.put(0, Arrays.asList(itePa));

			// A copy is passed because validation removes levels from its map; the walk below
			// still needs every level.
			validaEstruturaProducao(new HashMap<Integer, Collection<ItemComposicaoProduto>>(niveisInsumosProducao),
					planProd);

			// Walks the stages from last to first. The first production stage met takes its
			// products from level 0 and its materials from level 1, the next takes level 1 and
			// level 2, and so on. For example, with production stages B then C, C makes the
			// finished product and B makes C's intermediates.
			EtapaProducao etapaProd = etapas.getLast();

			int index = 0;
			int mpIndex = 1;
			while (etapaProd != null) {
				// Stages that do not generate production, and CQL stages, are skipped without
				// advancing either level index.
				if (!etapaProd.geraProducao || etapaProd.isCQL) {
					etapaProd = etapaProd.prev;
					continue;
				}

				Collection<ItemComposicaoProduto> materiasPrimas = new ArrayList<ItemComposicaoProduto>();
				// A missing level gives an empty material list instead of null.
				if (niveisInsumosProducao.get(mpIndex) != null) {
					materiasPrimas = niveisInsumosProducao.get(mpIndex);
				}
				// The copies are marked as principal products, so incluirItensNota writes them as
				// the produced items of the note.
				Collection<ItemComposicaoProduto> produtosAcabados = getPAs(niveisInsumosProducao.get(index), true);

				// For an equivalent plan, a shared stage accumulates into one grouping. Matching
				// items have their quantities summed, and the plan is added to the grouping's
				// list.
				if (planProd.isPlanejamentoEquivalente() && etapaProd.compartilhaProd) {
					NotaAgrupada notaAgrupada = null;
					if (notasAgrupadas.containsKey(etapaProd)) {
						notaAgrupada = notasAgrupadas.get(etapaProd);
					} else {
						notaAgrupada = new NotaAgrupada();

						notasAgrupadas.put(etapaProd, notaAgrupada);
					}

					notaAgrupada.etapaProd = etapaProd;
					notaAgrupada.mergeMateriasPrimas(materiasPrimas);
					notaAgrupada.mergeProdutosAcabados(produtosAcabados);
					notaAgrupada.planejamentos.add(planProd.getNumPlan());

				} else {
					// Any other stage gets a fresh grouping, which replaces whatever was stored
					// for the same stage key.
					NotaAgrupada notaAgrupada = new NotaAgrupada();
					notaAgrupada.etapaProd = etapaProd;
					notaAgrupada.materiasPrimas = materiasPrimas;
					notaAgrupada.produtosAcabados = produtosAcabados;
					notaAgrupada.planejamentos.add(planProd.getNumPlan());

					notasAgrupadas.put(etapaProd, notaAgrupada);
				}

				index++;
				mpIndex++;

				etapaProd = etapaProd.prev;
			}

			// The current stage is read again, and dtBase without its time becomes both its end
			// and the next stage's start.
			etapaAtual = planProd.getEtapaAtual();
			etapaAtual.setValue("DTFIM", TimeUtils.clearTime(dtBase));

			if (etapaAtual.hasNext()) {
				etapaAtual.next.setValue("DTINI", TimeUtils.clearTime(dtBase));
			}

			try {
				planProd = planejamentosEquivalentes.get(indexPlanEquivalente);
				indexPlanEquivalente++;
			} catch (IndexOutOfBoundsException e) {
				planProd = null;
			}
		} while (planProd != null);
		} finally {
			JdbcUtils.closeResultSet(rsetFormPA);
			NativeSql.releaseResources(queFormPA);
			NativeSql.releaseResources(queMpsFormula);
		}

		// Notes are created only after every plan has been processed, so a shared stage produces
		// one note that holds the summed quantities.
		for (Entry<EtapaProducao, NotaAgrupada> notas : notasAgrupadas.entrySet()) {
			EtapaProducao etapa = notas.getKey();
			NotaAgrupada agrupamento = notas.getValue();

			// When the grouping has no products, no note is created and etapa.numOp keeps whatever
			// value it had.
			gerarNotaProducao(agrupamento.produtosAcabados, agrupamento.materiasPrimas, numLotePlanejamento, etapa,
					codEmp, dtBase);
			// Matches this stage number in every plan recorded in the grouping, so each of them
			// receives the same note number.
			Collection<PersistentLocalEntity> etapasEntity = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("EtapaPlanejamentoProducao",
							" this.ETAPA = ? AND $IN{this.NUMPLAN}IN$ inCollection[] ",
							new Object[] { etapa.nuEtapa, agrupamento.planejamentos }));

			for (PersistentLocalEntity etapaEntity : etapasEntity) {
				DynamicVO etapaVO = (DynamicVO) etapaEntity.getValueObject();
				etapaVO.setProperty("NUNOTA", etapa.numOp);
				etapaEntity.setValueObject((EntityVO) etapaVO);
			}

		}
	}

	/**
	 * Returns clones of the items flagged isPA, so setting isPAPrincipal never touches the items
	 * in the level map; a null collection gives an empty list.
	 */
	private Collection<ItemComposicaoProduto> getPAs(Collection<ItemComposicaoProduto> itens,
			boolean marcarPrincipalPA) throws CloneNotSupportedException {
		Collection<ItemComposicaoProduto> itensPA = new ArrayList<ItemComposicaoProduto>();
		if (itens != null) {
			for (ItemComposicaoProduto itemComposicaoProduto : itens) {
				ItemComposicaoProduto clonedItemComposicaoProduto = itemComposicaoProduto.clone();
				if (clonedItemComposicaoProduto.isPA) {
					if (marcarPrincipalPA) {
						clonedItemComposicaoProduto.isPAPrincipal = true;
					}
					itensPA.add(clonedItemComposicaoProduto);
				}
			}
		}
		return itensPA;
	}

	/**
	 * Checks that the formula has at least as many levels as the count returned by
	 * sizeGeraProducao, both before and after dropping the levels that contain no products. For
	 * example, with two production stages and levels 0 and 1, a level 1 without products leaves
	 * one level and the method throws.
	 */
	private void validaEstruturaProducao(Map<Integer, Collection<ItemComposicaoProduto>> niveisInsumosProducao,
			PlanejamentoProducaoQuibasa planProd) throws Exception {
		EtapaProducao etapaProd = planProd.getEtapas().getLast();
		int index = 0;
		if (niveisInsumosProducao.size() < planProd.sizeGeraProducao()) {
			throw new Exception(
					"Quantidade de etapas não pode ser maior que a estrutura de insumos da fórmula do produto");
		}
		while (etapaProd != null) {
			if (!etapaProd.geraProducao || etapaProd.isCQL) {
				etapaProd = etapaProd.prev;
				continue;
			}

			// A missing level moves on to the previous stage without advancing the index.
			Collection<ItemComposicaoProduto> itens = niveisInsumosProducao.get(index);
			if (itens == null) {
				etapaProd = etapaProd.prev;
				continue;
			}

			Collection<ItemComposicaoProduto> itensPa = getPAs(itens, false);

			if (itensPa.isEmpty()) {
				niveisInsumosProducao.remove(index);
			}
			index++;
			etapaProd = etapaProd.prev;
		}

		if (niveisInsumosProducao.size() < planProd.sizeGeraProducao()) {
			throw new Exception(
					"Quantidade de etapas não pode ser maior que a estrutura de insumos da fórmula do produto");
		}
	}

	/**
	 * Creates one production note for a stage and returns early when there are no products. The
	 * header is inserted first so that its generated NUNOTA is known, then the operation type is
	 * checked. Products are numbered from 1, materials continue the numbering, and each material
	 * is linked to its parent's sequence. Finally the items are inserted and their substitution
	 * fields adjusted.
	 */
	private void gerarNotaProducao(Collection<ItemComposicaoProduto> itens,
			Collection<ItemComposicaoProduto> mps, BigDecimal numLote, EtapaProducao etapaProd,
			BigDecimal codEmp, Timestamp dtBase) throws Exception {

		if (itens.isEmpty()) {
			return;
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Without a production operation type on the stage, no header can be created.
		if (etapaProd.topProducao == null) {
			throw new Exception(String.format("Etapa: %s não possui TOP para produção informada", etapaProd.nomeEtapa));
		}
		Element cabecalhoElem = new Element("cabecalho");
		cabecalhoElem.addContent(new Element("NUNOTA").setText(null));
		// The lot number becomes the note number, and dtBase fills the billing, negotiation and
		// movement dates.
		cabecalhoElem.addContent(new Element("NUMNOTA").setText(numLote.toString()));
		cabecalhoElem.addContent(new Element("CODTIPOPER").setText(etapaProd.topProducao.toString()));
		cabecalhoElem.addContent(new Element("TIPMOV").setText("F"));
		cabecalhoElem
				.addContent(new Element("DTFATUR").setText(TimeUtils.formataDDMMYYYY(new Timestamp(dtBase.getTime()))));
		cabecalhoElem.addContent(new Element("CODEMPNEGOC").setText(codEmp.toString()));
		cabecalhoElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
		cabecalhoElem.addContent(new Element("APROVADO").setText("S"));
		cabecalhoElem.addContent(new Element("STATUSNOTA").setText("P"));
		cabecalhoElem.addContent(new Element("QTDVOL").setText("1"));
		cabecalhoElem.addContent(new Element("PENDENTE").setText("S"));
		cabecalhoElem.addContent(new Element("CODNAT").setText("0"));
		cabecalhoElem.addContent(new Element("CODCENCUS").setText("0"));
		cabecalhoElem.addContent(new Element("CODPROJ").setText("0"));
		cabecalhoElem.addContent(new Element("CODPARC").setText("0"));
		cabecalhoElem.addContent(new Element("DTNEG").setText(TimeUtils.formataDDMMYYYY(new Timestamp(dtBase.getTime()))));
		cabecalhoElem.addContent(new Element("DTMOV").setText(TimeUtils.formataDDMMYYYY(new Timestamp(dtBase.getTime()))));

		CACHelper cacHelper = new CACHelper();

		// The header goes through the commercial rule pipeline, and the new note number is read
		// from the resulting value object.
		BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), cabecalhoElem);
		DynamicVO cabecalhoNotaVO = (DynamicVO) barramento.getState().getNewVO();
		BigDecimal nuNotaOP = cabecalhoNotaVO.asBigDecimal("NUNOTA");

		Collection topProducao = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[] { etapaProd.topProducao }));

		if (topProducao.isEmpty()) {
			throw new Exception(
					String.format(
							"A TOP de produção definida para a etapa %s não existe. \nTOP: %s",
							etapaProd.nomeEtapa, etapaProd.topProducao));
		}

		DynamicVO topProducaoVO = (DynamicVO) topProducao.iterator().next();

		// The operation type is checked only after the header has been inserted, so a failure here
		// relies on the enclosing unit of work to discard that header.
		if (!"F".equals(topProducaoVO.asString("TIPMOV"))) {
			throw new Exception(String.format(
					"A TOP: %s, definida para a etapa %s deve ser do tipo \"F - Produção\".",
					etapaProd.topProducao, etapaProd.nomeEtapa));
		}

		Element itensElem = new Element("itens");
		
		// Sequences are shared by products and materials. For example, two products take 1 and 2,
		// and three materials take 3 to 5.
		int sequencia = 1;
		Map<BigDecimal, Integer> ligacao = new HashMap<BigDecimal,Integer>();
		for (ItemComposicaoProduto item : itens) {
			itensElem
					.addContent(incluirItensNota(item, sequencia, topProducaoVO, codEmp, numLote, entityFacade));
			// Records the sequence of each product code; a repeated code keeps the later sequence.
			ligacao.put(item.codProd, sequencia);
			sequencia++;
		}

		// Each material gets a link row from its own sequence to the sequence of its parent
		// product (prodPai) in the same note. The parent's sequence comes from the map filled in
		// the product loop above.
		for (ItemComposicaoProduto mp : mps) {
			itensElem.addContent(incluirItensNota(mp, sequencia, topProducaoVO, codEmp, numLote, entityFacade));

			DynamicVO ligacaoVO = (DynamicVO) entityFacade
					.getDefaultValueObjectInstance("CompraVendavariosPedido");
			
			Integer sequenciaOrig = ligacao.get(mp.prodPai);
			
			ligacaoVO.setProperty("NUNOTA", nuNotaOP);
			ligacaoVO.setProperty("NUNOTAORIG", nuNotaOP);
			ligacaoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
			ligacaoVO.setProperty("SEQUENCIAORIG", BigDecimal.valueOf(sequenciaOrig));
			
			entityFacade.createEntity("CompraVendavariosPedido", (EntityVO) ligacaoVO);
			
			sequencia++;
		}

		// All items are inserted in one call, after every link row has been created.
		cacHelper.incluirAlterarItem(nuNotaOP, ServiceContext.getCurrent(), itensElem, true);

		Collection<PersistentLocalEntity> notasEntity = entityFacade.findByDynamicFinder(
				new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNotaOP }));

		for (PersistentLocalEntity notaEntity : notasEntity) {
			DynamicVO itemNotaVO = (DynamicVO) notaEntity.getValueObject();

			// Material lines get VLRSUBST 1 when mantemQtd is set and 2 otherwise, and product
			// lines get 0. When a product code appears more than once among the materials, the
			// last match decides.
			BigDecimal vlrSubst = BigDecimal.ZERO;
			for (ItemComposicaoProduto item : mps) {
				if (item.codProd.intValue() == itemNotaVO.asBigDecimal("CODPROD").intValue()) {
					vlrSubst = item.mantemQtd ? BigDecimal.ONE : new BigDecimal(2);
				}
			}

			itemNotaVO.setProperty("BASESUBSTIT", itemNotaVO.asBigDecimal("QTDNEG"));
			itemNotaVO.setProperty("VLRSUBST", vlrSubst);
			notaEntity.setValueObject((EntityVO) itemNotaVO);
		}
		// The note number is stored on the stage object, and gerarProducoes then copies it into
		// the stage rows.
		etapaProd.numOp = nuNotaOP;
	}

	/**
	 * Builds one item element for the note. The principal product is written with USOPROD "V", no
	 * third-party stock, lot status taken from the operation type, and its variation in VLRIPI.
	 * Other items carry their own third-party flag, control and deviation. Stock reservation and
	 * update flags follow the item's atualEstoque and the type's ATUALESTMP.
	 */
	private Element incluirItensNota(ItemComposicaoProduto item, int sequencia, DynamicVO topProducaoVO,
			BigDecimal codEmp, BigDecimal numLote, EntityFacade entityFacade) throws Exception {

		// The session property is set once for each product code before its item is built.
		JapeSession.putProperty(String.format("central.notas.pode.efetivar_%s", item.codProd), "true");

		Element itemElem = new Element("item");

		if (!item.isPAPrincipal) {
			itemElem.addContent(new Element("TERCEIROS").setText(item.terceiros));
			itemElem.addContent(new Element("ATUALESTTERC")
					.setText("N".equals(item.terceiros) ? "N" : topProducaoVO.asString("ATUALESTTERC")));
			itemElem.addContent(new Element("QTDENTREGUE").setText(item.desvioPadrao.toString()));

			// An intermediate product that is lot-controlled gets the plan's lot as its control;
			// any other material keeps its formula control.
			if (item.isPA) {
				if (item.controladoPorLote) {
					itemElem.addContent(new Element("CONTROLE").setText(numLote.toString()));
				} else {
					itemElem.addContent(new Element("CONTROLE").setText(item.controle));
				}
			} else {
				itemElem.addContent(new Element("CONTROLE").setText(item.controle));
			}
			itemElem.addContent(new Element("USOPROD").setText("M"));
		} else {
			itemElem.addContent(new Element("TERCEIROS").setText("N"));
			itemElem.addContent(new Element("ATUALESTTERC").setText("N"));
			itemElem.addContent(new Element("USOPROD").setText("V"));
			itemElem.addContent(new Element("VLRIPI").setText(String.valueOf(item.variacao.toString())));
			itemElem.addContent(new Element("OBSERVACAO").setText(""));
			itemElem.addContent(new Element("DESVIOPADRAOINF").setText("0"));
			itemElem.addContent(new Element("STATUSLOTE")
					.setText(EstoqueHelpper.getStatusLote(topProducaoVO.asString("STATUSBAIXAEST"))));
			// The principal product gets a CONTROLE element only when it is lot-controlled, and
			// then it carries the lot number.
			if (item.controladoPorLote) {
				itemElem.addContent(new Element("CONTROLE").setText(numLote.toString()));
			}
		}
		itemElem.addContent(new Element("NUNOTA").setText(null));
		itemElem.addContent(new Element("SEQUENCIA").setText(String.valueOf(sequencia)));
		itemElem.addContent(new Element("CODPROD").setText(item.codProd.toString()));
		itemElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
		itemElem.addContent(new Element("PENDENTE").setText(topProducaoVO.asString("PENDENTE")));
		itemElem.addContent(new Element("STATUSNOTA").setText("P"));
		itemElem.addContent(new Element("PERCDESC").setText("0"));
		itemElem.addContent(new Element("VLRDESC").setText("0"));
		itemElem.addContent(new Element("CODVOL").setText(item.codVol));
		itemElem.addContent(new Element("QTDNEG").setText(item.qtdNeg.toString()));
		itemElem.addContent(new Element("VARIACAOFCP").setText(null));
		itemElem.addContent(new Element("QTDCONFERIDA").setText(item.qtdNeg.toString()));
		itemElem.addContent(new Element("QTDFORMULA").setText(item.qtdNeg.toString()));
		itemElem.addContent(new Element("VLRCUS").setText(null));
		itemElem.addContent(new Element("ULOCETPAESTIND").setText(null));
		itemElem.addContent(new Element("VLRRETENCAO").setText("0"));
		itemElem.addContent(new Element("DESVIOPADRAO").setText(String.valueOf(item.desvioPadrao)));
		itemElem.addContent(new Element("CODETAPA").setText(String.valueOf(item.codEtapa)));

		// The origin location is the material's formula location only for products that use
		// locations, and "0" when that location is null.
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { item.codProd });
		if ("S".equals(produtoVO.asString("USALOCAL"))) {
			String codLocalMP = item.codLocalMP == null ? "0" : String.valueOf(item.codLocalMP);
			itemElem.addContent(new Element("CODLOCALORIG").setText(codLocalMP));
		} else {
			itemElem.addContent(new Element("CODLOCALORIG").setText("0"));
		}

		// ATUALESTMP 2 reserves stock, so RESERVA becomes "S" and stock-updating items get
		// ATUALESTOQUE 1. Any other value is copied as is; for example, 1 gives RESERVA "N" and
		// ATUALESTOQUE 1.
		itemElem.addContent(new Element("RESERVA").setText(topProducaoVO.asInt("ATUALESTMP") == 2 ? "S" : "N"));
		itemElem.addContent(new Element("BASESUBSTIT").setText(String.valueOf(item.qtdNeg)));
		if (item.atualEstoque) {
			itemElem.addContent(new Element("VLRDESCBONIF").setText("1"));
			if (topProducaoVO.asInt("ATUALESTMP") == 2) {
				itemElem.addContent(new Element("ATUALESTOQUE").setText("1"));
			} else {
				itemElem.addContent(
						new Element("ATUALESTOQUE").setText(String.valueOf(topProducaoVO.asInt("ATUALESTMP"))));
			}
		} else {
			itemElem.addContent(new Element("VLRDESCBONIF").setText("0"));
			itemElem.addContent(new Element("ATUALESTOQUE").setText("0"));
		}

		itemElem.addContent(new Element("ATUALESTINDIVIDUAL").setText("N"));

		return itemElem;
	}

	/**
	 * Returns the group followed by its descendants, in depth-first order.
	 */
	private Collection<BigDecimal> getHierarquiaGrupoProduto(BigDecimal grupoProd) throws Exception {
		Collection<BigDecimal> gruposProdutoHieraquia = new ArrayList<BigDecimal>();
		getGruposProduto(grupoProd, gruposProdutoHieraquia);

		return gruposProdutoHieraquia;
	}

	/**
	 * A non-analytic child ('N') recurses and so adds itself and its own children; an analytic
	 * child is added directly.
	 */
	private void getGruposProduto(BigDecimal grupoProd, Collection<BigDecimal> gruposProdutoHieraquia)
			throws Exception {
		gruposProdutoHieraquia.add(grupoProd);
		NativeSql queGruposProduto = new NativeSql(jdbc);
		queGruposProduto.appendSql(" SELECT * FROM TGFGRU WHERE CODGRUPAI = :CODGRUPAI");
		queGruposProduto.setNamedParameter("CODGRUPAI", grupoProd);
		ResultSet rset = queGruposProduto.executeQuery();
		try {
			while (rset.next()) {
				if ("N".equals(rset.getString("ANALITICO"))) {
					getGruposProduto(rset.getBigDecimal("CODGRUPOPROD"), gruposProdutoHieraquia);
				} else {
					gruposProdutoHieraquia.add(rset.getBigDecimal("CODGRUPOPROD"));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queGruposProduto);
		}
	}

	/**
	 * Joins formula lines to the main formula of :CODPROD and to the material's product row. It
	 * keeps only the lowest main-formula variation per product, location and control. The
	 * statement is returned open, so callers can append more AND conditions and must bind CODPROD
	 * themselves.
	 */
	private NativeSql buildQueMpsFormula(JdbcWrapper jdbc, boolean somenteInsumos) {
		NativeSql queMpsFormula = new NativeSql(jdbc);
		queMpsFormula.appendSql(
				" SELECT ICP.*, FCP.CODEST, FCP.CODLOCAL AS CODLOCALFCP, FCP.VARIACAO AS VARIACAOFCP, PRO.DESCRPROD, PRO.REFERENCIA, PRO.TIPCONTEST FROM TGFICP ICP, TGFFCP FCP, TGFPRO PRO ");
		queMpsFormula.appendSql(" WHERE ICP.CODPROD = FCP.CODPROD ");
		queMpsFormula.appendSql(" AND FCP.CODLOCAL = ICP.CODLOCAL ");
		queMpsFormula.appendSql(" AND FCP.VARIACAO = ICP.VARIACAO ");
		queMpsFormula.appendSql(" AND FCP.CONTROLE = ICP.CONTROLE ");
		queMpsFormula.appendSql(" AND FCP.FORMPRINCIPAL = 'S' ");
		queMpsFormula.appendSql(" AND FCP.CODPROD = :CODPROD ");
		queMpsFormula.appendSql(" AND PRO.CODPROD = ICP.CODMATPRIMA ");
		// Formula lines marked ATUALESTOQUE 'N' are dropped only when the caller asks for
		// materials alone.
		if (somenteInsumos) {
			queMpsFormula.appendSql(" AND ICP.ATUALESTOQUE <> 'N' ");
		}
		queMpsFormula.appendSql(
				" AND FCP.VARIACAO = (SELECT MIN(VARIACAO) FROM TGFFCP FCP2 WHERE FCP2.CODPROD = FCP.CODPROD AND FCP2.CODLOCAL = FCP.CODLOCAL AND FCP2.CONTROLE = FCP.CONTROLE AND FCP2.FORMPRINCIPAL = FCP.FORMPRINCIPAL) ");
		return queMpsFormula;
	}

	/**
	 * Returns how many distinct materials are short, not the quantity missing. For example, needs
	 * of 10, 5 and 2 against stocks of 4, 8 and 2 give one short material. The group filter
	 * applies at every recursion level, because children are read with the same statement.
	 */
	private BigDecimal getQtdInsumos(BigDecimal codProd, BigDecimal codEmp, BigDecimal qtdProducao,
			boolean isEmbalagem, boolean isCql) throws Exception {

		NativeSql queMpsFormula = buildQueMpsFormula(jdbc, true);
	
		if (isEmbalagem) {
			queMpsFormula.appendSql(" AND ").appendSql(" PRO.CODGRUPOPROD IN ( ").appendSql(paramGrupoProdEmbalagem)
					.appendSql(" )");
		} else {
			queMpsFormula.appendSql(" AND ").appendSql(" PRO.CODGRUPOPROD NOT IN ( ")
					.appendSql(paramGrupoProdEmbalagem).appendSql(" )");
		}

		queMpsFormula.setReuseStatements(true);

		Map<Integer, Collection<ItemComposicaoProduto>> materias = new HashMap<Integer, Collection<ItemComposicaoProduto>>();
		try {
			// The walk starts at level 0, records only leaves and uses the formula's own units.
			getMpsFormula(queMpsFormula, codProd, codEmp, qtdProducao, materias, 0, isCql, false, true, true, null);
		} finally {
			NativeSql.releaseResources(queMpsFormula);
		}

		Collection<ItemComposicaoProduto> itens = agrupaItens(materias.values());
		
		BigDecimal acumQtdInsumos = BigDecimal.ZERO;

		for (ItemComposicaoProduto item : itens) {
			if (item.qtdFaltante.doubleValue() > 0) {
				acumQtdInsumos = acumQtdInsumos.add(BigDecimal.ONE);
			}
		}
		return acumQtdInsumos;
	}

	/**
	 * Merges items by product code across all levels. The first occurrence is kept and updated in
	 * place, and each later one adds its mixture and required quantity. The shortage is then
	 * recomputed against the first item's stock; for example, 4 plus 6 needed against 7 in stock
	 * leaves 3 short. The order of the result is HashMap order.
	 */
	private Collection<ItemComposicaoProduto> agrupaItens(Collection<Collection<ItemComposicaoProduto>> itens) {
		Map<BigDecimal, ItemComposicaoProduto> itensAgrupados = new HashMap<BigDecimal, ItemComposicaoProduto>();

		for (Collection<ItemComposicaoProduto> itensComposicaoProduto : itens) {
			for (ItemComposicaoProduto itemComposicaoProduto : itensComposicaoProduto) {
				if (itensAgrupados.containsKey(itemComposicaoProduto.codProd)) {
					ItemComposicaoProduto item = itensAgrupados.get(itemComposicaoProduto.codProd);
					item.qtdMistura = item.qtdMistura.add(itemComposicaoProduto.qtdMistura);
					item.qtdNeg = item.qtdNeg.add(itemComposicaoProduto.qtdNeg);
					item.qtdFaltante = item.qtdNeg.subtract(item.qtdEstoque);
				} else {
					itensAgrupados.put(itemComposicaoProduto.codProd, itemComposicaoProduto);
				}
			}
		}

		return itensAgrupados.values();
	}

	/**
	 * Reads the formula of codProd, scales each line by qtdProducao, and records its stock and
	 * shortage. It then recurses into each line with that line's quantity. A line without children
	 * is recorded as a material (isPA false); with putPA, a line with children is also recorded,
	 * as a product (isPA true). Each item is filed under its level in the map, and the lines read
	 * at this level are returned.
	 */
	private Collection<ItemComposicaoProduto> getMpsFormula(NativeSql queMpsFormula, BigDecimal codProd,
			BigDecimal codEmp, BigDecimal qtdProducao, Map<Integer, Collection<ItemComposicaoProduto>> materiasPrimas,
			int nivel, boolean isCql, boolean putPA, boolean isPA, boolean usaUnidadePadrao, ItemComposicaoProduto itemPai) throws Exception {
		queMpsFormula.setNamedParameter("CODPROD", codProd);

		ResultSet rset = queMpsFormula.executeQuery();

		Collection<ItemComposicaoProduto> mps = new ArrayList<ItemComposicaoProduto>();

		// Below the root call (isPA false), lines with a CODEST are skipped. The flag ends with
		// the value of the last row read: if that row had a CODEST, the children stay at this
		// level instead of going one deeper.
		boolean incrementNivel = true;

		while (rset.next()) {
			if (!isPA) {
				if (rset.getBigDecimal("CODEST") != null) {
					incrementNivel = false;
					continue;
				}
				incrementNivel = true;
			}

			ItemComposicaoProduto item = new ItemComposicaoProduto();

			item.codProd = rset.getBigDecimal("CODMATPRIMA");
			item.descrProd = rset.getString("DESCRPROD");
			item.referencia = rset.getString("REFERENCIA");

			item.codVol = rset.getString("CODVOL");
			item.controle = ComercialUtils.trimControleEstoque(rset.getString("CONTROLEMP"));
			item.fixo = "S".equals(rset.getString("FIXO"));

			// Quantities are converted to the alternative unit only when one exists and the caller
			// did not ask for the formula's own unit.
			DynamicVO altVO = UnidadeProdutoUtils.getVolumeAlternativo(item.codProd, item.codVol, item.controle);
			BigDecimal qtdMisturaConvertida = null;

			if (altVO != null && !usaUnidadePadrao) {
				qtdMisturaConvertida = UnidadeProdutoUtils
						.getQuantidadeVolumeAlternativo(rset.getBigDecimal("QTDMISTURA"), altVO);
			} else {
				qtdMisturaConvertida = rset.getBigDecimal("QTDMISTURA");
			}

			// Fixed lines use the mixture quantity as is, while the others scale with production.
			// For example, producing 50 with a mixture of 0.2 needs 10, but a fixed 0.2 stays 0.2.
			item.qtdNeg = item.fixo ? qtdMisturaConvertida : qtdProducao.multiply(qtdMisturaConvertida);
			item.qtdMistura = rset.getBigDecimal("QTDMISTURA");
			item.qtdEstoque = getQtdProdEmEstoque(item.codProd, codEmp, isCql);
			item.qtdFaltante = item.qtdNeg.subtract(item.qtdEstoque);
			item.prodPai = codProd;
			item.nivel = nivel;
			item.codEtapa = rset.getBigDecimal("CODETAPA");
			item.terceiros = rset.getString("TERCEIROS");
			item.desvioPadrao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DESVIOPADRAO"));
			item.variacaoMP = rset.getBigDecimal("VARIACAO");
			item.mantemQtd = "S".equals(rset.getString("MANTEMQTD"));
			item.codLocalMP = rset.getBigDecimal("CODLOCALMP");
			item.atualEstoque = "S".equals(rset.getString("ATUALESTOQUE"));
			item.controladoPorLote = "L".equals(rset.getString("TIPCONTEST"));
			
			// The formula header's location and variation are copied onto the parent line, which
			// makes them available when that parent is written out as a product.
			if(itemPai != null) {
				itemPai.codLocal = rset.getBigDecimal("CODLOCALFCP");
				itemPai.variacao = rset.getBigDecimal("VARIACAOFCP");
			}

			mps.add(item);
		}

		if (incrementNivel) {
			nivel++;
		}

		// Every row must be read before recursing, because the children re-execute the same
		// statement, and under JDBC re-executing a statement closes its current result set.
		rset.close();

		for (ItemComposicaoProduto item : mps) {
			Collection<ItemComposicaoProduto> filhos = getMpsFormula(queMpsFormula, item.codProd, codEmp, item.qtdNeg,
					materiasPrimas, nivel, isCql, putPA, false, usaUnidadePadrao, item);

			// With putPA false, only leaves reach the map. Intermediate lines are still returned
			// to the caller and still drive the recursion.
			if (filhos.isEmpty() || putPA) {
				if (filhos.isEmpty()) {
					item.isPA = false;
				} else {
					item.isPA = true;
				}

				if (materiasPrimas.containsKey(item.nivel)) {
					Collection<ItemComposicaoProduto> ite = materiasPrimas.get(item.nivel);
					ite.add(item);
				} else {
					Collection<ItemComposicaoProduto> ite = new ArrayList<ItemComposicaoProduto>();
					ite.add(item);
					materiasPrimas.put(item.nivel, ite);
				}
			}
		}

		return mps;
	}

	/**
	 * Sums stock for a product and company, or runs the custom query from the parameter when one
	 * is set; that query must use the :CODPROD and :CODEMP names, because both are bound. A
	 * missing row or a null sum gives zero.
	 */
	private BigDecimal getQtdProdEmEstoque(BigDecimal codProd, BigDecimal codEmp, boolean isCql) throws Exception {
		NativeSql queEstoqueFisico = new NativeSql(jdbc);
		String queryPersonalizada = (String) MGECoreParameter
				.getParameter("prod.consulta.estoque.planejamento.producao");
		if (StringUtils.getEmptyAsNull(queryPersonalizada) != null) {
			queEstoqueFisico.appendSql(queryPersonalizada);
		} else {
			queEstoqueFisico.appendSql(" SELECT SUM(ESTOQUE) FROM TGFEST WHERE CODPROD = :CODPROD AND CODEMP = :CODEMP");
		}
		
		// The lot-status filter is joined with WHERE or AND depending on whether "WHERE" appears
		// anywhere in the SQL text, including inside subqueries.
		if (isCql) {
			if(!queEstoqueFisico.getSqlBuf().toString().contains("WHERE")) {
				queEstoqueFisico.appendSql(" WHERE (STATUSLOTE IN ('A', 'N', 'P') OR STATUSLOTE IS NULL) ");
			}else {
				queEstoqueFisico.appendSql(" AND (STATUSLOTE IN ('A', 'N', 'P') OR STATUSLOTE IS NULL)");
			}			
		}
		
		queEstoqueFisico.setNamedParameter("CODPROD", codProd);
		queEstoqueFisico.setNamedParameter("CODEMP", codEmp);

		ResultSet rset = queEstoqueFisico.executeQuery();

		try {
			if (rset.next()) {
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queEstoqueFisico);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Expands each comma-separated group in the packaging parameter to its whole hierarchy and
	 * joins the codes with commas. For example, "3,7" where group 7 has an analytic child 8 gives
	 * "3,7,8". Entries must be bare numbers: " 7" with a leading space makes new BigDecimal throw.
	 */
	private void buildParamGrupoProdEmbalagem() throws Exception {
		String grupoProdEmbalagem = (String) MGECoreParameter.getParameter("prod.grupo.produtos.embalagem");

		if (StringUtils.getEmptyAsNull(grupoProdEmbalagem) != null) {
			Collection gruposProdParam = new ArrayList();

			String grupo;
			// The update clause runs after each body pass, so each code read in the body is
			// expanded right after it is read.
			for (Iterator grupoIterator = Arrays.asList(grupoProdEmbalagem.split(",")).iterator(); grupoIterator
					.hasNext(); gruposProdParam.addAll(getHierarquiaGrupoProduto(new BigDecimal(grupo.toString())))) {
				grupo = (String) grupoIterator.next();
			}

			paramGrupoProdEmbalagem = StringUtils.joinArray(gruposProdParam.toArray(), ",");
		}

		// An empty parameter leaves any value from an earlier call in place; the method throws
		// only when no value has ever been built on this instance.
		if (paramGrupoProdEmbalagem == null) {
			throw new Exception("Parâmetro \"PCPGREMBAL\" deve conter valores validos!");
		}

	}

	/**
	 * Writes dtValidade into DTVAL of the plan header and changes nothing else.
	 */
	public void alteraDataValidadePlanejamento(EntityFacade entityFacade, Timestamp dtValidade, BigDecimal numPlan)
			throws Exception {
		PersistentLocalEntity planejamentoEntity = entityFacade.findEntityByPrimaryKey("PlanejamentoProducaoQuibasa",
				numPlan);
		DynamicVO planejamentoProducaoVO = (DynamicVO) planejamentoEntity.getValueObject();
		planejamentoProducaoVO.setProperty("DTVAL", dtValidade);
		planejamentoEntity.setValueObject((EntityVO) planejamentoProducaoVO);

	}

	/**
	 * Accumulates what a single production note for one stage will hold: the products it makes,
	 * the materials it uses, and the plan numbers whose stage rows receive its note number.
	 */
	class NotaAgrupada {
		Collection<ItemComposicaoProduto> produtosAcabados;
		Collection<ItemComposicaoProduto> materiasPrimas;
		EtapaProducao etapaProd;

		LinkedList<BigDecimal> planejamentos = new LinkedList<BigDecimal>();

		/**
		 * On the first merge an empty accumulator is created. All merges then add
		 * items not yet present, or sum qtdNeg into the equal item using codEtapa, codProd and
		 * controle equality.
		 */
		public void mergeProdutosAcabados(Collection<ItemComposicaoProduto> itens) {
			if (produtosAcabados == null) {
				produtosAcabados = new ArrayList<ItemComposicaoProduto>();
			}

			for (ItemComposicaoProduto produtoAcabado : itens) {
				if (!produtosAcabados.contains(produtoAcabado)) {
					produtosAcabados.add(produtoAcabado);
				} else {
					for (ItemComposicaoProduto item : produtosAcabados) {
						if (produtoAcabado.equals(item)) {
							item.setQtdNeg(produtoAcabado.qtdNeg.add(item.qtdNeg));
							break;
						}
					}
				}
			}

		}

		/**
		 * Uses the same equality as mergeProdutosAcabados. For example, stage 2, product 10 with
		 * empty control at 5 units merged with the same key at 3 units gives 8 units, while a
		 * different control is appended as a separate item.
		 */
		public void mergeMateriasPrimas(Collection<ItemComposicaoProduto> mps) {

			if (materiasPrimas == null) {
				materiasPrimas = new ArrayList<ItemComposicaoProduto>();
			}

			for (ItemComposicaoProduto mp : mps) {
				if (!materiasPrimas.contains(mp)) {
					materiasPrimas.add(mp);
				} else {
					for (ItemComposicaoProduto item : materiasPrimas) {
						if (mp.equals(item)) {
							item.setQtdNeg(mp.qtdNeg.add(item.qtdNeg));
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * One formula line scaled for a production run. Equality and hashCode use the stage, product
	 * and control together with the enclosing helper, so merges and contains treat lines with the
	 * same three values as one item.
	 */
	class ItemComposicaoProduto implements Cloneable {
		/**
		 * Product whose formula listed this line; gerarNotaProducao uses it to find the sequence
		 * of the parent product.
		 */
		BigDecimal prodPai;
		BigDecimal qtdEstoque;
		/**
		 * Level key under which getMpsFormula files the item; 0 is reserved for the finished
		 * product in gerarProducoes.
		 */
		int nivel;
		BigDecimal codProd;
		String descrProd;
		/**
		 * Quantity needed for the run, after scaling and unit conversion; it is summed when items
		 * are merged.
		 */
		BigDecimal qtdNeg;
		/**
		 * Raw formula mixture per unit, before scaling or unit conversion.
		 */
		BigDecimal qtdMistura;
		/**
		 * Requirement minus stock; a negative value means stock covers the need.
		 */
		BigDecimal qtdFaltante;
		String codVol;
		String controle;
		String referencia;
		BigDecimal codEtapa;
		String terceiros;
		BigDecimal desvioPadrao;
		/**
		 * Variation of this item's own main formula, set when it acts as a parent, or read from
		 * the finished product's formula; it is written out as VLRIPI for the principal product.
		 */
		BigDecimal variacao;
		BigDecimal variacaoMP;
		boolean fixo;
		boolean mantemQtd;
		BigDecimal codLocal;
		BigDecimal codLocalMP;
		boolean atualEstoque;
		boolean controladoPorLote;
		/**
		 * True for a line that has its own formula children; only such lines become the products
		 * of a note.
		 */
		boolean isPA;
		/**
		 * Set on the clones that gerarProducoes sends as the produced items of a note, and it
		 * switches incluirItensNota to its product branch.
		 */
		boolean isPAPrincipal;

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		/**
		 * Includes the enclosing helper's hash, matching equals, so items built by different
		 * helper instances never collide as keys.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (codEtapa == null ? 0 : codEtapa.hashCode());
			result = prime * result + (codProd == null ? 0 : codProd.hashCode());
			result = prime * result + (controle == null ? 0 : controle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ItemComposicaoProduto other = (ItemComposicaoProduto) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (codEtapa == null) {
				if (other.codEtapa != null) {
					return false;
				}
			} else if (!codEtapa.equals(other.codEtapa)) {
				return false;
			}
			if (codProd == null) {
				if (other.codProd != null) {
					return false;
				}
			} else if (!codProd.equals(other.codProd)) {
				return false;
			}
			if (controle == null) {
				if (other.controle != null) {
					return false;
				}
			} else if (!controle.equals(other.controle)) {
				return false;
			}
			return true;
		}

		/**
		 * The copy is shallow, but every reference field is an immutable BigDecimal or String, so
		 * changing a flag on the copy leaves the original untouched.
		 */
		@Override
		public ItemComposicaoProduto clone() throws CloneNotSupportedException {
			ItemComposicaoProduto novoItemCompProd = (ItemComposicaoProduto) super.clone();
			return novoItemCompProd;
		}

		private AcompanhamentoProducaoHelper getOuterType() {
			return AcompanhamentoProducaoHelper.this;
		}
	}
}
