/*
 * Records and confirms production entries (apontamentos) for one activity instance of a production
 * order, using the DWF entity facade and native SQL. An entry is a CabecalhoApontamento header
 * with one ApontamentoPA row per finished product, and under each PA row it has raw material,
 * subproduct and work-center resource rows. criarApontamentosAtividade, incluirProdutoAcabado,
 * criarApontamentoTotem and criarApontamentoConferencia create these records. The finished-product
 * quantity comes from calculaQtdNovoApontamento, which weighs repository entries and exits against
 * what is already recorded. confirmarApontamento runs every validation and then sets SITUACAO to
 * "C". Two cached NativeSql fields are built on first use and keep the order and repository or
 * IDEFX values bound at that build; later calls rebind only product and control.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.ItensRecursosBean;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.MPBean;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.MaterialAlternativo;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.RecursosBean;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.SubprodutoBean;
import br.com.meldaria.mgeprod.model.utils.ApontamentoTotem;
import br.com.meldaria.mgeprod.model.utils.ListaMateriaisUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoAcabadoApontamentoTotem;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.mgeprod.model.utils.RecursoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * All native queries run through the JdbcWrapper given at construction, and all entity reads and
 * writes go through the DWF facade taken from EntityFacadeFactory.
 */
public class ApontamentoHelper {
	
	/**
	 * Used by every NativeSql built here and also passed to OperacoesEstoqueAtividade and
	 * ListaMateriaisUtils, so all of them work on the same connection wrapper.
	 */
	private JdbcWrapper jdbc;
	private EntityFacade dwfEntityFacade;
	/**
	 * Null until buildQueryQtdApontada first runs. After that the same object is returned, with
	 * IDEFX and IDIPROC still bound from that first call.
	 */
	private NativeSql sqlQtdJaApontada;
	/**
	 * Null until buildQueryMovimentacaoEstoque first runs. After that the same object is returned,
	 * with IDRPA and IDIPROC still bound from that first call.
	 */
	private NativeSql sqlMovimentacaoEstoque;

	public ApontamentoHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}
	
	/**
	 * Loads the activity instance and checks its preconditions, which throw on failure. It then
	 * lists the order's unconcluded finished products. When the activity has an operation
	 * repository and QTDBASEAPON is "R", only products stocked in that repository are kept. A
	 * product already present in a pending entry of the same order and IDEFX gets no new row.
	 * Returns an "apontamento" element whose NUAPO is empty when no header was created and whose
	 * LISTAPENDENTES holds the controls of those pending products.
	 */
	public Element criarApontamentosAtividade(BigDecimal codUsu, BigDecimal idIAtv) throws Exception {
		
		DynamicVO instanciaAtividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idIAtv);
		DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		this.validarPrecondicoesCriacaoApontamento(instanciaAtividadeVO);
		
		DynamicVO cabecalhoApontamentoVO = null;
		BigDecimal idIProc = instanciaAtividadeVO.asBigDecimal("IDIPROC");
		// The finder already restricts to CONCLUIDO 'N', so the asBoolean check inside the loop
		// only repeats that filter for these rows.
		Collection<DynamicVO> produtosAProduzir = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir"," this.IDIPROC = ? AND this.CONCLUIDO = 'N'", new Object[]{idIProc}));

		// Both conditions are needed: a repository alone does not narrow the list unless the
		// activity bases its quantity on the repository ("R").
		if (atividadeVO.asBigDecimal("IDRPAOPER") != null && "R".equals(atividadeVO.asString("QTDBASEAPON")) ){
			produtosAProduzir = removerProdutosForaDoRepositorio(produtosAProduzir, atividadeVO.asBigDecimal("IDRPAOPER"));
		}
		
		// A null nuapo means no entry is excluded from the pending search. Every pending entry of
		// this order and IDEFX counts, whatever activity instance it came from.
		List<ProdutoControle> listaProdutosControlePendentesApontamento = buscaApontamentosPendetes(idIProc,instanciaAtividadeVO.asBigDecimal("IDEFX"), null);		
		for (DynamicVO produtoProduzirVO : produtosAProduzir) {

			//caso exita apontamento pendente nao cria um novo para evitar duplicidade
			if (listaProdutosControlePendentesApontamento.isEmpty() || !listaProdutosControlePendentesApontamento.contains(new ProdutoControle(produtoProduzirVO.asBigDecimal("CODPRODPA"), produtoProduzirVO.asString("CONTROLEPA")))) {
				if (produtoProduzirVO.asBoolean("CONCLUIDO") == false) {
					// The header is created lazily before the quantity is known. If every product
					// later computes zero, the header still exists and its NUAPO is returned, but
					// it has no PA rows.
					if (cabecalhoApontamentoVO == null) {
						cabecalhoApontamentoVO = criarCabecalhoApontamento(codUsu, idIAtv, "");
					}
					BigDecimal codprodPa = produtoProduzirVO.asBigDecimal("CODPRODPA");
					String controlePa = produtoProduzirVO.asString("CONTROLEPA");
					BigDecimal qtdProduzirPa = produtoProduzirVO.asBigDecimal("QTDPRODUZIR");
					// Passing true makes products whose computed quantity is zero get no PA row at
					// all.
					criarApontamentoProdutoAcabadoAProduzir(cabecalhoApontamentoVO, new ProdutoControle(codprodPa, controlePa),qtdProduzirPa, true);
				}
			}
		}
		
		BigDecimal nuapo = null;
		if (cabecalhoApontamentoVO != null) {
			nuapo = cabecalhoApontamentoVO.asBigDecimal("NUAPO"); 
		}
		
		Element retornoCriacaoApontamento = new Element("apontamento");
		// nuapo stays null when no header was created, and getNullAsEmpty turns that into the
		// attribute value.
		retornoCriacaoApontamento.setAttribute("NUAPO", StringUtils.getNullAsEmpty(nuapo));
		
		// Only the control values are joined, not product codes. For example, pending controls
		// "L1" and "L2" give "L1, L2". A null control is appended by StringBuffer as the text
		// "null".
		StringBuffer controles = new StringBuffer();
		for (ProdutoControle produtoControle : listaProdutosControlePendentesApontamento) {
			if (controles.length() > 0) {
				controles.append(", ");
			}
			controles.append(produtoControle.getControle());
		}
		
		retornoCriacaoApontamento.setAttribute("LISTAPENDENTES", controles.toString());
		return retornoCriacaoApontamento;
	}
	
	
	
	/**
	 * Returns the distinct product and control pairs found in entries with SITUACAO 'P' for the
	 * given order and IDEFX. When nuapo is given, that entry's own rows are left out, so an entry
	 * is not counted as pending against itself. The ResultSet and the statement are released in
	 * the finally block even when the query throws.
	 */
	public List<ProdutoControle> buscaApontamentosPendetes(BigDecimal idIProc, BigDecimal idefx, BigDecimal nuapo) throws Exception{
		List<ProdutoControle> listaProdutosControlePendentesApontamento = new ArrayList<ProdutoControle>();
		//validando se há apontamento pendentes
		NativeSql buscaApontamentosPendentes = new NativeSql(jdbc);
		buscaApontamentosPendentes.appendSql(" SELECT TPRAPA.CODPRODPA, TPRAPA.CONTROLEPA ");
		buscaApontamentosPendentes.appendSql("	FROM TPRAPA  ");
		// The SITUACAO = 'P' filter sits in the join condition, so only PA rows of pending headers
		// take part.
		buscaApontamentosPendentes.appendSql("		INNER JOIN TPRAPO ON (TPRAPA.NUAPO = TPRAPO.NUAPO AND TPRAPO.SITUACAO = 'P') ");
		buscaApontamentosPendentes.appendSql("  	INNER JOIN TPRIATV ON (TPRIATV.IDIATV = TPRAPO.IDIATV) ");
		buscaApontamentosPendentes.appendSql(" WHERE TPRIATV.IDIPROC = :IDIPROC ");
		buscaApontamentosPendentes.appendSql(" 	AND TPRIATV.IDEFX    = :IDEFX ");
		if(nuapo != null) {
			// This fragment has no leading space; the IDEFX fragment before it ends with a space,
			// which keeps the SQL valid.
			buscaApontamentosPendentes.appendSql("AND TPRAPA.NUAPO != :NUAPO");
			buscaApontamentosPendentes.setNamedParameter("NUAPO", nuapo);
		}
		// Grouping makes each product and control pair appear once, even when several pending
		// entries contain it.
		buscaApontamentosPendentes.appendSql(" 	GROUP BY TPRAPA.CODPRODPA, TPRAPA.CONTROLEPA ");
		buscaApontamentosPendentes.setNamedParameter("IDIPROC", idIProc);
		buscaApontamentosPendentes.setNamedParameter("IDEFX", idefx);
		ResultSet result = null;
		try {
			result = buscaApontamentosPendentes.executeQuery();
			while (result.next()) {
				listaProdutosControlePendentesApontamento.add(new ProdutoControle(result.getBigDecimal("CODPRODPA"), result.getString("CONTROLEPA")));
			}
		} finally {
			if (result != null) {
				result.close();
			}
			NativeSql.releaseResources(buscaApontamentosPendentes);
		}
		return listaProdutosControlePendentesApontamento;
	}

	/**
	 * Narrows the given collection in place and returns that same collection, so the caller's
	 * collection must support Iterator.remove. A null repository or an empty collection is
	 * returned untouched, without querying.
	 */
	private final Collection<DynamicVO> removerProdutosForaDoRepositorio(Collection<DynamicVO> produtosAProduzir,
			BigDecimal repositorioOperacao) throws Exception {
		if (repositorioOperacao == null || produtosAProduzir.size() == 0) {
			return produtosAProduzir;
		}

		// The order id is taken from the first element. All elements share it because the caller's
		// finder filters on a single IDIPROC.
		BigDecimal idiproc = ((DynamicVO) produtosAProduzir.iterator().next()).asBigDecimal("IDIPROC");
		Collection<DynamicVO> estoqueRepositorio = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueRepositorioPA",
				"this.IDIPROC = ? AND this.IDRPA = ?", new Object[] { idiproc, repositorioOperacao }));

		// Holds the product and control pairs stocked in the operation repository for this order.
		// Membership below uses ProdutoControle equality.
		ArrayList<ProdutoControle> produtosNoRepositorio = new ArrayList<>();
		for (DynamicVO estoquePAVO : estoqueRepositorio) {
			BigDecimal codprod = estoquePAVO.asBigDecimal("CODPRODPA");
			String controle = estoquePAVO.asString("CONTROLEPA");
			ProdutoControle produto = new ProdutoControle(codprod, controle);
			produtosNoRepositorio.add(produto);
		}

		// Removing through the iterator avoids ConcurrentModificationException while the
		// collection is being traversed.
		for (Iterator<DynamicVO> iterator = produtosAProduzir.iterator(); iterator.hasNext();) {
			DynamicVO prodtuoAProduzirVO = iterator.next();
			BigDecimal codprod = prodtuoAProduzirVO.asBigDecimal("CODPRODPA");
			String controle = prodtuoAProduzirVO.asString("CONTROLEPA");
			ProdutoControle produto = new ProdutoControle(codprod, controle);
			if (!produtosNoRepositorio.contains(produto)) {
				iterator.remove();
			}
		}

		return produtosAProduzir;
	}
	
	/**
	 * Builds one finished-product row and its dependent rows for an existing header. It computes
	 * the quantity with calculaQtdNovoApontamento and returns early on zero when
	 * ignorarPAComQtdZero is set. It then creates the PA row, its raw material rows (split by lot
	 * where needed), subproduct rows and work-center resource rows. All dependent rows are scaled
	 * to the QTDAPONTADA read back from the created PA entity. Activity settings APONTAMP,
	 * APONTASP and APONTARECWC select how each group is obtained.
	 */
	private void criarApontamentoProdutoAcabadoAProduzir(DynamicVO cabecalhoApontamentoVO, ProdutoControle produto, BigDecimal quantidade, boolean ignorarPAComQtdZero) throws Exception {
		
		BigDecimal codprodPa = produto.getCodProd();
		String controlePa = produto.getControle();
		BigDecimal qtdProduzirPa = quantidade;
		
		BigDecimal nuapo = cabecalhoApontamentoVO.asBigDecimal("NUAPO");
		DynamicVO instanciaAtividadeVO = cabecalhoApontamentoVO.asDymamicVO("InstanciaAtividade");
		BigDecimal idefx = instanciaAtividadeVO.asBigDecimal("IDEFX");
		BigDecimal idiproc = instanciaAtividadeVO.asBigDecimal("IDIPROC");
		// IDRPAOPER may be null when the activity has no operation repository. It is still passed
		// to the movement queries, where it becomes the IDRPA parameter.
		BigDecimal idRPAOper = instanciaAtividadeVO.asBigDecimal("Atividade.IDRPAOPER");
		DynamicVO processoVO = instanciaAtividadeVO.asDymamicVO("CabecalhoInstanciaProcesso.ProcessoProdutivo");
		BigDecimal idproc = processoVO.asBigDecimal("IDPROC"); 
		boolean isProcessoDesmonte = processoVO.asBoolean("PROCDESMONTE");
		
		DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		String tipoApontamentoMateriaPrima = atividadeVO.asString("APONTAMP");
		String tipoApontamentoSubproduto =  atividadeVO.asString("APONTASP");
		String tipoApontamentoRecurso =  atividadeVO.asString("APONTARECWC");
		
		BigDecimal qtdNovoApontamento = calculaQtdNovoApontamento(idiproc, idRPAOper, idefx, qtdProduzirPa, codprodPa, controlePa);
		
		// When ignorarPAComQtdZero is false (as from incluirProdutoAcabado), a zero-quantity PA
		// row is still created. Confirmation later rejects such a row.
		if(ignorarPAComQtdZero && qtdNovoApontamento.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		
		
		
		ProdutoControle produtoPA = new ProdutoControle(codprodPa, controlePa);
		DynamicVO apontamentoPA = criarApontamentoPA(nuapo, produtoPA, qtdNovoApontamento);
		
		//MATERIA PRIMA 
		
		Collection<String> tiposUsoMP = new ArrayList<String>();
		// Usage "N" is always included. Disassembly processes also take usage "R" materials into
		// the list.
		tiposUsoMP.add("N");
		if (isProcessoDesmonte) {
			tiposUsoMP.add("R");
		}
		
		BigDecimal quantidadeApontadaPA = apontamentoPA.asBigDecimal("QTDAPONTADA");
		Collection<MPBean> mps = OperacoesEstoqueAtividade.getMateriasPrimasPAParaApontamento(produtoPA, quantidadeApontadaPA, idproc, idefx, tipoApontamentoMateriaPrima, tiposUsoMP,jdbc);
		// vinculaMateriaPrimaAlternativa receives the list scaled by quantidadeApontadaPA and
		// returns the materials to record, possibly swapping in alternative materials for this
		// order.
		ArrayList<MPBean> materiaisMP = OperacoesEstoqueAtividade.vinculaMateriaPrimaAlternativa(mps, produtoPA, null, idiproc, jdbc);

		// Becomes false once any material's created rows sum to less than its qtdmistura. After
		// the first shortfall the sums are no longer checked, but rows are still created for the
		// remaining materials.
		boolean quantidadeMPSuprida = true;
		for (MPBean mpBean : materiaisMP) {
			List<DynamicVO> apontamentosMPCriados = criarApontamentoMP(idiproc, apontamentoPA.asBigDecimal("NUAPO"), apontamentoPA.asBigDecimal("SEQAPA"), mpBean);
			if (quantidadeMPSuprida == true) {
				BigDecimal qtdApontada = BigDecimal.ZERO;
				for (DynamicVO apontamentoMP : apontamentosMPCriados) {
					qtdApontada = qtdApontada.add(apontamentoMP.asBigDecimal("QTD"));
				}
				if (mpBean.qtdmistura.compareTo(qtdApontada) > 0) {
					quantidadeMPSuprida = false;
				}
			}
		}
		
		if (!quantidadeMPSuprida) {
			// The client event is raised at most once per PA row, after all of its materials have
			// been processed.
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.apontamentomp.naoreproporcionalizado", null);
		}
		
		//FIM MATERIA PRIMA
		
		//SUBPRODUTO
		Collection<SubprodutoBean> subprodutos = OperacoesEstoqueAtividade.getSubprodutosPA(produtoPA, quantidadeApontadaPA, idproc, idefx, tipoApontamentoSubproduto,jdbc);
		for (SubprodutoBean subprodutoBean : subprodutos) {
			criarApontamentoSubproduto(apontamentoPA.asBigDecimal("NUAPO"), apontamentoPA.asBigDecimal("SEQAPA"), subprodutoBean);
		}
		
		
		//FIM SUBPRODUTO
		
		//RECURSOS WC
		Collection<RecursosBean> recursos = OperacoesEstoqueAtividade.getRecursosPA(produtoPA, quantidadeApontadaPA, idproc, idefx, tipoApontamentoRecurso, instanciaAtividadeVO.asBigDecimalOrZero("CODWCP"), instanciaAtividadeVO.asString("WorkCenter.NOME"),jdbc);
		for (RecursosBean recursoBean : recursos) {
			criarApontamentoRecurso(apontamentoPA.asBigDecimal("NUAPO"), apontamentoPA.asBigDecimal("SEQAPA"), recursoBean, instanciaAtividadeVO.asBigDecimalOrZero("CODWCP"));
		}
		
		//FIM RECURSOS WC
	}
	
	/**
	 * Creates one ApontamentoRecursosWorkCenter row. The work center comes from the codWcp
	 * argument, not from the bean. QTDUTILIZADA and QTDRECAPONTAR both start with the bean's
	 * qtdUtilizacao.
	 */
	private DynamicVO criarApontamentoRecurso(BigDecimal nuapo, BigDecimal seqapa, RecursosBean recursoBean, BigDecimal codWcp) throws Exception {
		DynamicVO apontamentoRecursoWC = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ApontamentoRecursosWorkCenter");
		apontamentoRecursoWC.setProperty("NUAPO", nuapo);
		apontamentoRecursoWC.setProperty("SEQAPA", seqapa);
		apontamentoRecursoWC.setProperty("CODCRE", recursoBean.codCre);
		apontamentoRecursoWC.setProperty("CODWCP", codWcp);
		apontamentoRecursoWC.setProperty("QTDAPONTADA", recursoBean.qtdApontada);
		apontamentoRecursoWC.setProperty("QTDUTILIZADA", recursoBean.qtdUtilizacao);
		apontamentoRecursoWC.setProperty("QTDRECAPONTAR", recursoBean.qtdUtilizacao);
		apontamentoRecursoWC = (DynamicVO) dwfEntityFacade.createEntity("ApontamentoRecursosWorkCenter", (EntityVO) apontamentoRecursoWC).getValueObject();
		return apontamentoRecursoWC;
	}
	
	/**
	 * Creates one ItensApontamentoRecursosWC row for a machine, person or equipment item under a
	 * resource. Unlike criarApontamentoRecurso, it takes CODWCP from the bean.
	 */
	private DynamicVO criarApontamentoItensRecurso(BigDecimal nuapo, BigDecimal seqapa, RecursosBean recursoBean, ItensRecursosBean itensRecursosBean) throws Exception {
		DynamicVO apontamentoRecursoWC = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItensApontamentoRecursosWC");
		apontamentoRecursoWC.setProperty("NUAPO", nuapo);
		apontamentoRecursoWC.setProperty("SEQAPA", seqapa);
		apontamentoRecursoWC.setProperty("CODCRE", recursoBean.codCre);
		apontamentoRecursoWC.setProperty("CODWCP", recursoBean.codWcp);
		apontamentoRecursoWC.setProperty("CODMQP", itensRecursosBean.codMqp);
		apontamentoRecursoWC.setProperty("CODRHP", itensRecursosBean.codRhp);
		apontamentoRecursoWC.setProperty("NUEQP", itensRecursosBean.nuEqp);
		apontamentoRecursoWC = (DynamicVO) dwfEntityFacade.createEntity("ItensApontamentoRecursosWC", (EntityVO) apontamentoRecursoWC).getValueObject();
		return apontamentoRecursoWC;
	}
	
	/**
	 * Creates one ApontamentoSubproduto row, storing the subproduct's qtdmistura in the bean's
	 * unit with no conversion.
	 */
	private DynamicVO criarApontamentoSubproduto(BigDecimal nuapo, BigDecimal seqapa, SubprodutoBean subprodutoBean) throws Exception {
		DynamicVO apontamentoSubproduto = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ApontamentoSubproduto");
		apontamentoSubproduto.setProperty("NUAPO", nuapo);
		apontamentoSubproduto.setProperty("SEQAPA", seqapa);
		apontamentoSubproduto.setProperty("CODPRODSP", subprodutoBean.produto.getCodProd());
		apontamentoSubproduto.setProperty("CONTROLESP", subprodutoBean.produto.getControle());
		apontamentoSubproduto.setProperty("CODVOL",subprodutoBean.codvol);
		apontamentoSubproduto.setProperty("QTD",subprodutoBean.qtdmistura);
		apontamentoSubproduto = (DynamicVO) dwfEntityFacade.createEntity("ApontamentoSubproduto", (EntityVO) apontamentoSubproduto).getValueObject();
		return apontamentoSubproduto;		
	}
	
	/**
	 * Creates the raw material rows for one material and returns them, so callers can compare
	 * their total with qtdmistura. A lot-controlled material (TIPCONTEST "L") is spread over its
	 * available lots in expiry order, each row capped at what is still pending. For example,
	 * qtdmistura 10 with lots A=6 and B=7 gives rows A=6 and B=4. If the lots total only 5, the
	 * rows total 5 and the caller sees a shortfall. With no lots, one row carries the material's
	 * own control and the full qtdmistura.
	 */
	private List<DynamicVO> criarApontamentoMP(BigDecimal idiproc, BigDecimal nuapo, BigDecimal seqapa, MPBean mpBean) throws Exception {
		List<DynamicVO> apontamentosCriados = new ArrayList<DynamicVO>();
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { mpBean.produto.getCodProd() });
		
		// The declared type is HashMap, but the assigned value from
		// getQuantidadesMPPorLoteDisponiveis is a LinkedHashMap. Iteration therefore follows the
		// expiry-date order of the lots.
		HashMap<String, BigDecimal> quantidadesPorLote = new HashMap<>();
		if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
			quantidadesPorLote = getQuantidadesMPPorLoteDisponiveis(idiproc, mpBean.produto.getCodProd());
		}
		
		boolean converterParaUNPAD = true;
		// This covers both a non-lot material and a lot material with no available lot. Either way
		// the requested quantity is already in the bean's unit, so no conversion applies.
		if (quantidadesPorLote.size() == 0) {
			quantidadesPorLote.put(mpBean.produto.getControle(), mpBean.qtdmistura);
			converterParaUNPAD = false;
		}
		
		DynamicVO apontamentoMateriais;
		BigDecimal quantidadeIteracao;
		BigDecimal quantidadePendente;
		BigDecimal quantidadeSuprida = BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> entry : quantidadesPorLote.entrySet()) {
			String lote = entry.getKey();
			quantidadeIteracao = entry.getValue();
			
			if (converterParaUNPAD) {
				// Lot quantities are in the product's standard unit. They are converted to the
				// bean's unit before being compared with qtdmistura.
				if (!produtoVO.asString("CODVOL").equals(mpBean.codvol)) {
					quantidadeIteracao = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, quantidadeIteracao, mpBean.produto.getControle(), produtoVO.asString("CODVOL"), mpBean.codvol);
				}
			}
			
			
			// Capping at the pending quantity stops the last lot used from pushing the total above
			// qtdmistura.
			quantidadePendente = mpBean.qtdmistura.subtract(quantidadeSuprida);
			if (quantidadeIteracao.compareTo(quantidadePendente) > 0) {
				quantidadeIteracao = quantidadePendente;
			}
			
			apontamentoMateriais = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ApontamentoMateriais");
			apontamentoMateriais.setProperty("NUAPO", nuapo);
			apontamentoMateriais.setProperty("SEQAPA", seqapa);
			apontamentoMateriais.setProperty("CODPRODMP", mpBean.produto.getCodProd());
			apontamentoMateriais.setProperty("CONTROLEMP", lote);
			apontamentoMateriais.setProperty("CODVOL",mpBean.codvol);
			apontamentoMateriais.setProperty("QTD",quantidadeIteracao);
			// Usage "N" is stored as "C". Any other usage, such as "R" for disassembly, is stored
			// as given.
			apontamentoMateriais.setProperty("TIPOUSO", "N".equals(mpBean.tipoUso) ? "C" : mpBean.tipoUso);
			apontamentoMateriais = (DynamicVO) dwfEntityFacade.createEntity("ApontamentoMateriais", (EntityVO) apontamentoMateriais).getValueObject();
			apontamentosCriados.add(apontamentoMateriais);
			quantidadeSuprida = quantidadeSuprida.add(quantidadeIteracao);
			if (quantidadeSuprida.compareTo(mpBean.qtdmistura) >= 0) {//Caso entre na condicao de igual deveria quebrar o laco
				break;
			}
		}
		
		return apontamentosCriados;
	}
	
	/**
	 * Returns, per lot control, the quantity that entered the order through notes minus what
	 * entries have already recorded. Lots at or below zero are dropped, and recorded lots with no
	 * note quantity are ignored. For example, notes A=10 and B=5 with recorded A=4 and B=5 give
	 * A=6 and no B. Updating an existing key keeps its position, so expiry order survives.
	 */
	public LinkedHashMap<String, BigDecimal> getQuantidadesMPPorLoteDisponiveis(BigDecimal idiproc, BigDecimal codprodMP)
			throws Exception, SQLException {
		LinkedHashMap<String, BigDecimal> quantidadesPorLote = getQuantidadesEmNotasPorLote(idiproc, codprodMP);
		HashMap<String, BigDecimal> quantidadesApontadasPorLote = getQuantidadesApontadasPorLote(idiproc, codprodMP);

		for (Map.Entry<String, BigDecimal> entry : quantidadesApontadasPorLote.entrySet()) {
			if (quantidadesPorLote.containsKey(entry.getKey())) {
				BigDecimal quantidadeDeduzida = quantidadesPorLote.get(entry.getKey()).subtract(entry.getValue());
				if (quantidadeDeduzida.compareTo(BigDecimal.ZERO) > 0) {
					quantidadesPorLote.put(entry.getKey(), quantidadeDeduzida);
				} else {
					quantidadesPorLote.remove(entry.getKey());
				}
				
			}
		}

		return quantidadesPorLote;
	}
	
	/**
	 * Sums TPRAMP quantities per lot control over every entry of the order, whatever the header's
	 * situation, for one material. Rows in a different unit are first converted to the product's
	 * standard unit, so lots can be subtracted from note quantities.
	 */
	private HashMap<String, BigDecimal> getQuantidadesApontadasPorLote(BigDecimal idiproc, BigDecimal codprodMP) throws Exception, SQLException {
		HashMap<String, BigDecimal> quantidadesApontadasPorLote = new HashMap<String, BigDecimal>();
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql(" SELECT TPRAMP.CODPRODMP AS CODPROD ");
		sql.appendSql("		 , TPRAMP.CONTROLEMP AS CONTROLE ");
		sql.appendSql("		 , TPRAMP.QTD ");
		sql.appendSql("		 , TPRAMP.CODVOL AS UNIDADEMP ");
		sql.appendSql("      , TGFPRO.CODVOL AS CODVOLPADRAO ");                                    
		sql.appendSql(" FROM TPRAPO ");
		sql.appendSql(" JOIN TPRIATV ON (TPRIATV.IDIATV = TPRAPO.IDIATV) ");
		sql.appendSql(" JOIN TPRAMP ON (TPRAMP.NUAPO = TPRAPO.NUAPO) ");
		sql.appendSql(" JOIN TGFPRO ON (TGFPRO.CODPROD = TPRAMP.CODPRODMP) ");
		sql.appendSql(" WHERE TPRIATV.IDIPROC = :IDIPROC ");
		sql.appendSql(" AND TPRAMP.CODPRODMP = :CODPROD ");
		sql.setNamedParameter("IDIPROC", idiproc);
		sql.setNamedParameter("CODPROD", codprodMP);
		
		ResultSet resultSet = sql.executeQuery();
		while (resultSet.next()) {
			// The product is loaded once per converted row, not cached, because each row may carry
			// a different unit and control.
			if (!resultSet.getString("UNIDADEMP").equals(resultSet.getString("CODVOLPADRAO"))) {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { resultSet.getBigDecimal("CODPROD") });
				//Convertendo quantidade apontada para unidade padrao
				BigDecimal quantidadeApontadaUnidadePadrao = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, resultSet.getBigDecimal("QTD"), resultSet.getString("CONTROLE"), resultSet.getString("UNIDADEMP"), produtoVO.asString("CODVOL"));
				quantidadesApontadasPorLote.put(resultSet.getString("CONTROLE"), BigDecimalUtil.getValueOrZero(quantidadesApontadasPorLote.get(resultSet.getString("CONTROLE"))).add(quantidadeApontadaUnidadePadrao));
			} else {
				quantidadesApontadasPorLote.put(resultSet.getString("CONTROLE"), BigDecimalUtil.getValueOrZero(quantidadesApontadasPorLote.get(resultSet.getString("CONTROLE"))).add(resultSet.getBigDecimal("QTD")));
			}
		}
		resultSet.close();
		
		return quantidadesApontadasPorLote;
	}

	/**
	 * Sums negotiated quantities per lot from note items tied to the order, with SEQUENCIA above
	 * zero and TIPMOV other than 'F'. Each lot is joined with its validity date and ordered by
	 * that date, earliest first. If one control comes back in more than one row, the later row's
	 * sum replaces the earlier one but keeps the earlier position.
	 */
	private LinkedHashMap<String, BigDecimal> getQuantidadesEmNotasPorLote(BigDecimal idiproc, BigDecimal codprodMP)
			throws Exception, SQLException {

		LinkedHashMap<String, BigDecimal> quantidadesPorLote = new LinkedHashMap<String, BigDecimal>();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" SELECT TGFITE.CODPROD, TGFITE.CONTROLE, SUM(QTDNEG) AS QTDNEG, TGFEST.DTVAL ");
		sql.appendSql(" 	FROM TGFITE INNER JOIN TGFCAB ON (TGFITE.NUNOTA = TGFCAB.NUNOTA) ");
		// The DISTINCT subquery reduces stock rows to one per product, control and validity date,
		// so stock held across several locations does not multiply the summed quantity.
		sql.appendSql("					INNER JOIN (SELECT DISTINCT CODPROD, CONTROLE, DTVAL FROM TGFEST) TGFEST ON (TGFEST.CODPROD = TGFITE.CODPROD AND TGFEST.CONTROLE = TGFITE.CONTROLE) ");
		sql.appendSql("	WHERE TGFCAB.IDIPROC = :IDIPROC ");
		sql.appendSql(" 	AND TGFITE.CODPROD = :CODPROD  ");
		sql.appendSql(" 	AND TGFITE.SEQUENCIA > 0 ");
		sql.appendSql(" 	AND TGFCAB.TIPMOV <> 'F' ");
		sql.appendSql(" GROUP BY TGFITE.CODPROD, TGFITE.CONTROLE, TGFEST.DTVAL ");
		sql.appendSql(" ORDER BY TGFEST.DTVAL ASC ");
		sql.setNamedParameter("IDIPROC", idiproc);
		sql.setNamedParameter("CODPROD", codprodMP);

		ResultSet resultSet = sql.executeQuery();
		while (resultSet.next()) {
			quantidadesPorLote.put(resultSet.getString("CONTROLE"), resultSet.getBigDecimal("QTDNEG"));
		}
		resultSet.close();

		return quantidadesPorLote;
	}

	/**
	 * CONTROLEPA is stored trimmed through trimControleEstoque, so later lookups by primary key
	 * must use the same trimmed form.
	 */
	private DynamicVO criarApontamentoPA(BigDecimal nuApo, ProdutoControle produtoPA, BigDecimal qtdNovoApontamento) throws Exception {
		DynamicVO apontamentoPA = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ApontamentoPA");
		apontamentoPA.setProperty("NUAPO", nuApo);
		apontamentoPA.setProperty("CODPRODPA", produtoPA.getCodProd());
		apontamentoPA.setProperty("CONTROLEPA", ComercialUtils.trimControleEstoque(produtoPA.getControle()));
		apontamentoPA.setProperty("QTDAPONTADA", qtdNovoApontamento);
		apontamentoPA = (DynamicVO) dwfEntityFacade.createEntity("ApontamentoPA", (EntityVO) apontamentoPA).getValueObject();
		return apontamentoPA;
	}
	
	/**
	 * Same as the three-argument overload but also records the loss quantity and the loss motive
	 * code. It is used by criarApontamentoTotem, where the caller supplies these values.
	 */
	private DynamicVO criarApontamentoPA(BigDecimal nuApo, ProdutoControle produtoPA, BigDecimal qtdNovoApontamento, BigDecimal qtdPerda, BigDecimal codMpe) throws Exception{
		DynamicVO apontamentoPA = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ApontamentoPA");
		apontamentoPA.setProperty("NUAPO", nuApo);
		apontamentoPA.setProperty("CODPRODPA", produtoPA.getCodProd());
		apontamentoPA.setProperty("CONTROLEPA", ComercialUtils.trimControleEstoque(produtoPA.getControle()));
		apontamentoPA.setProperty("QTDAPONTADA", qtdNovoApontamento);
		apontamentoPA.setProperty("QTDPERDA", qtdPerda);
		apontamentoPA.setProperty("CODMPE", codMpe);
		apontamentoPA = (DynamicVO) dwfEntityFacade.createEntity("ApontamentoPA", (EntityVO) apontamentoPA).getValueObject();
		return apontamentoPA;
	}
	
	
	
	/**
	 * Returns QTDAPONTADA plus QTDPERDA summed over every entry of this order and IDEFX for the
	 * product and control, whatever the header's situation, including the entry under
	 * construction. A null sum becomes zero.
	 */
	private BigDecimal calculaQtdApontadaPAAtividade(BigDecimal idIProc, BigDecimal idEfx, BigDecimal codprodPa, String controlePa) throws Exception{
		//Quantidade apontada
		BigDecimal qtdJaApontada = BigDecimal.ZERO;
		NativeSql sqlQtdJaApontada = buildQueryQtdApontada(idIProc, idEfx);
		sqlQtdJaApontada.setNamedParameter("CODPRODPA", codprodPa);
		sqlQtdJaApontada.setNamedParameter("CONTROLEPA", controlePa);
		
		ResultSet rsetQtdJaApontada = sqlQtdJaApontada.executeQuery();
		if (rsetQtdJaApontada.next()) {
			qtdJaApontada = BigDecimalUtil.getValueOrZero(rsetQtdJaApontada.getBigDecimal("SOMAQTDAPONTADA"));
		}
		rsetQtdJaApontada.close();
		return qtdJaApontada;
	}
	
	
	/**
	 * Returns the quantity that entered the operation repository for this order, product and
	 * control (SINAL 1, STATUSEXEC 'N'). Zero is returned when nothing entered. The cached query
	 * keeps the order and repository bound at its first build.
	 */
	public BigDecimal calculaQtdPARepositorioOperacaoAtividade(BigDecimal idIProc, BigDecimal idRPAOper, BigDecimal codprodPa, String controlePa) throws Exception{
		
		NativeSql sqlMovimentacaoEst = buildQueryMovimentacaoEstoque(idIProc, idRPAOper);
		BigDecimal qtdBase = BigDecimal.ZERO;
		
		sqlMovimentacaoEst.setNamedParameter("CODPRODPA", codprodPa);
		sqlMovimentacaoEst.setNamedParameter("CONTROLEPA", controlePa);
		
		ResultSet rsetMovimentacaoEst = sqlMovimentacaoEst.executeQuery();
		if (rsetMovimentacaoEst.next()) {
			qtdBase = BigDecimalUtil.getValueOrZero(rsetMovimentacaoEst.getBigDecimal("QTD"));
		}
		rsetMovimentacaoEst.close();
		
		return qtdBase;
	}
	
	/**
	 * Returns quantity plus loss that left the operation repository (SINAL -1, STATUSEXEC 'N'). In
	 * SQL the sum is null if either SUM is null, and getValueOrZero then yields zero.
	 */
	public BigDecimal calculaQtdSaiuPARepositorioOperacaoAtividade(BigDecimal idIProc, BigDecimal idRPAOper, BigDecimal codprodPa, String controlePa) throws Exception{
		//A quantidade que saiu do PA
		BigDecimal qtdBase = BigDecimal.ZERO;
		NativeSql sqlMovimentacaoEst = buildQueryMovimentacaoEstoqueSaida(idIProc, idRPAOper);
		
		sqlMovimentacaoEst.setNamedParameter("CODPRODPA", codprodPa);
		sqlMovimentacaoEst.setNamedParameter("CONTROLEPA", controlePa);
		
		ResultSet rsetMovimentacaoEst = sqlMovimentacaoEst.executeQuery();
		if (rsetMovimentacaoEst.next()) {
			qtdBase = BigDecimalUtil.getValueOrZero(rsetMovimentacaoEst.getBigDecimal("QTD"));
		}
		rsetMovimentacaoEst.close();

		return qtdBase;
	}
	
	/**
	 * Derives how much a new entry should record. The base is the repository entry total, or
	 * qtdProduzirPA when that total is zero. When exits exceed what is already recorded, the
	 * excess is deducted as well. For example, entries 100, exits 30 and recorded 20 give 100 - 30
	 * - 10 = 60. Entries 100, exits 30 and recorded 0 give 70. Entries 100, exits 10 and recorded
	 * 20 give 80. With no entries, QTDPRODUZIR 50 and nothing recorded, the result is 50.
	 */
	public BigDecimal calculaQtdNovoApontamento(BigDecimal idIProc, BigDecimal idRPAOper, BigDecimal idEfx, BigDecimal qtdProduzirPA, BigDecimal codprodPa, String controlePa) throws Exception{
		BigDecimal qtdBase = BigDecimal.ZERO;
		BigDecimal qtdTransferida = BigDecimal.ZERO;
		BigDecimal qtdJaApontada = BigDecimal.ZERO;
		BigDecimal qtdNovoApontamento = BigDecimal.ZERO;
		
		qtdBase = calculaQtdPARepositorioOperacaoAtividade(idIProc, idRPAOper, codprodPa, controlePa);
		qtdTransferida = calculaQtdSaiuPARepositorioOperacaoAtividade(idIProc, idRPAOper, codprodPa, controlePa);
		
		if (qtdBase.compareTo(BigDecimal.ZERO) == 0) {
			qtdBase = qtdProduzirPA;
		}
		
		qtdJaApontada = calculaQtdApontadaPAAtividade(idIProc, idEfx, codprodPa, controlePa);
		
		
		// Quantidade transferida acima da ja apontada tambem e deduzida da base
		if (qtdTransferida.compareTo(qtdJaApontada) > 0) {
			// With nothing recorded yet, only the exits are deducted. The second branch deducts
			// the exits and then the excess of exits over what is recorded.
			if (BigDecimal.ZERO.compareTo(qtdJaApontada) == 0) {
				qtdNovoApontamento = qtdBase.subtract(qtdTransferida);			
			} else {
				qtdNovoApontamento = qtdBase.subtract(qtdTransferida).subtract(qtdTransferida.subtract(qtdJaApontada));
			}
		} else {
			qtdNovoApontamento = qtdBase.subtract(qtdJaApontada);
		}
		
		
		// A negative base forces zero whatever the subtraction gave, and the check below then
		// clamps any negative result to zero.
		if( qtdBase.compareTo(BigDecimal.ZERO)<0 ) {
			qtdNovoApontamento = BigDecimal.ZERO;
		}
		
		if (qtdNovoApontamento.compareTo(BigDecimal.ZERO) < 0) {
			qtdNovoApontamento = BigDecimal.ZERO;
		}
		
		
		
		return qtdNovoApontamento;
	}
	
	/**
	 * Checks run in this order: started, not finished, accepted, then the order is neither
	 * suspended ("S") nor cancelled ("C"). The first failure throws a plain Exception, which
	 * aborts creation before any header exists.
	 */
	private void validarPrecondicoesCriacaoApontamento(DynamicVO instanciaAtividadeVO) throws Exception {
		if (instanciaAtividadeVO.asTimestamp("DHINICIO") == null) {
			throw new Exception("Atividade ainda não foi iniciada!");
		}
		
		if (instanciaAtividadeVO.asTimestamp("DHFINAL") != null) {
			throw new Exception("Atividade já foi finalizada!");
		}
		
		if (instanciaAtividadeVO.asTimestamp("DHACEITE") == null) {
			throw new Exception("Atividade não foi aceita!");
		}
		
		DynamicVO cabInstanciaProcVO = instanciaAtividadeVO.asDymamicVO("CabecalhoInstanciaProcesso");
		if ("S".equals(cabInstanciaProcVO.asString("STATUSPROC"))){
			throw new Exception("Ordem de produção suspensa!");
		}
		
		if ("C".equals(cabInstanciaProcVO.asString("STATUSPROC"))){
			throw new Exception("Ordem de produção cancelada!");
		}
	}
	
	/**
	 * Creates the header with the current time in DHAPO. Every other column, including SITUACAO,
	 * keeps the entity's default value.
	 */
	private DynamicVO criarCabecalhoApontamento(BigDecimal codusu, BigDecimal idIAtv, String observacao) throws Exception {
		DynamicVO cabecalhoApontamento = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoApontamento");
		cabecalhoApontamento.setProperty("IDIATV", idIAtv);
		cabecalhoApontamento.setProperty("CODUSU", codusu);
		cabecalhoApontamento.setProperty("OBSERVACAO", observacao);
		cabecalhoApontamento.setProperty("DHAPO", TimeUtils.getNow());
		cabecalhoApontamento = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoApontamento", (EntityVO) cabecalhoApontamento).getValueObject();
		return cabecalhoApontamento;
	}
	
	
	/**
	 * Returns the cached entry-movement query when it exists, so the idIProc and idRPAOper passed
	 * on later calls are not bound again. Only CODPRODPA and CONTROLEPA are set per call by the
	 * callers.
	 */
	private NativeSql buildQueryMovimentacaoEstoque(BigDecimal idIProc, BigDecimal idRPAOper) {
		if (sqlMovimentacaoEstoque != null) {
			return sqlMovimentacaoEstoque;
		}

		sqlMovimentacaoEstoque = new NativeSql(jdbc);
		sqlMovimentacaoEstoque.appendSql(" SELECT SUM(QTD) AS QTD ");
		sqlMovimentacaoEstoque.appendSql(" FROM TPRMER ");
		sqlMovimentacaoEstoque.appendSql(" WHERE CODPRODPA = :CODPRODPA ");
		sqlMovimentacaoEstoque.appendSql(" 	AND CONTROLEPA = :CONTROLEPA ");
		sqlMovimentacaoEstoque.appendSql(" 	AND IDRPA = :IDRPA ");
		sqlMovimentacaoEstoque.appendSql(" 	AND IDIPROC = :IDIPROC ");
		sqlMovimentacaoEstoque.appendSql(" 	AND SINAL = 1 ");
		sqlMovimentacaoEstoque.appendSql(" 	AND STATUSEXEC = 'N' ");

		sqlMovimentacaoEstoque.setNamedParameter("IDRPA", idRPAOper);
		sqlMovimentacaoEstoque.setNamedParameter("IDIPROC", idIProc);

		sqlMovimentacaoEstoque.setReuseStatements(true);

		return sqlMovimentacaoEstoque;

	}
	
	/**
	 * Unlike the entry query, this one is built on every call and binds the current order and
	 * repository. It reuses a prepared statement through the cache id.
	 */
	private NativeSql buildQueryMovimentacaoEstoqueSaida(BigDecimal idIProc, BigDecimal idRPAOper) {
		NativeSql sqlMovimentacaoEstoqueSaida = new NativeSql(jdbc);
		sqlMovimentacaoEstoqueSaida.appendSql(" SELECT (SUM(QTD) + SUM(QTDPERDA)) AS QTD ");
		sqlMovimentacaoEstoqueSaida.appendSql(" FROM TPRMER ");
		sqlMovimentacaoEstoqueSaida.appendSql(" WHERE CODPRODPA = :CODPRODPA ");
		sqlMovimentacaoEstoqueSaida.appendSql(" 	AND CONTROLEPA = :CONTROLEPA ");
		sqlMovimentacaoEstoqueSaida.appendSql(" 	AND IDRPA = :IDRPA ");
		sqlMovimentacaoEstoqueSaida.appendSql(" 	AND IDIPROC = :IDIPROC ");
		sqlMovimentacaoEstoqueSaida.appendSql(" 	AND SINAL = -1 ");
		sqlMovimentacaoEstoqueSaida.appendSql(" 	AND STATUSEXEC = 'N' ");

		sqlMovimentacaoEstoqueSaida.setNamedParameter("IDRPA", idRPAOper);
		sqlMovimentacaoEstoqueSaida.setNamedParameter("IDIPROC", idIProc);

		sqlMovimentacaoEstoqueSaida.setReuseStatements(true);
		sqlMovimentacaoEstoqueSaida.setIdStatementFromCache("ApontamentoHelper_sqlMovimentacaoEstoqueSaida");
		return sqlMovimentacaoEstoqueSaida;
	}
	
	/**
	 * Returns the cached recorded-quantity query when it exists. The IDEFX and IDIPROC of later
	 * calls are then not bound again, and callers set only product and control.
	 */
	private NativeSql buildQueryQtdApontada(BigDecimal idIProc, BigDecimal idEfx){
		if (sqlQtdJaApontada != null) {
			return sqlQtdJaApontada;
		}
		
		sqlQtdJaApontada = new NativeSql(jdbc);
		sqlQtdJaApontada.appendSql("SELECT");
		// Adds losses to recorded quantities, so losses also count against the quantity available
		// for new entries.
		sqlQtdJaApontada.appendSql(" SUM(QTDAPONTADA + QTDPERDA) AS SOMAQTDAPONTADA");
		sqlQtdJaApontada.appendSql(" FROM TPRAPO APO");
		sqlQtdJaApontada.appendSql(" INNER JOIN TPRAPA APA ON(APO.NUAPO = APA.NUAPO)");
		sqlQtdJaApontada.appendSql(" INNER JOIN TPRIATV IATV ON(IATV.IDIATV = APO.IDIATV)");
		sqlQtdJaApontada.appendSql(" WHERE");
		sqlQtdJaApontada.appendSql(" IATV.IDEFX = :IDEFX");
		sqlQtdJaApontada.appendSql(" AND IATV.IDIPROC = :IDIPROC");
		sqlQtdJaApontada.appendSql(" AND APA.CODPRODPA = :CODPRODPA");
		sqlQtdJaApontada.appendSql(" AND APA.CONTROLEPA = :CONTROLEPA");
		
		sqlQtdJaApontada.setNamedParameter("IDEFX", idEfx);
		sqlQtdJaApontada.setNamedParameter("IDIPROC", idIProc);
		
		sqlQtdJaApontada.setReuseStatements(true);
		
		return sqlQtdJaApontada;
	}
	
		
	/**
	 * Confirms with the alternative-material proportion check turned off (true means an invalid
	 * proportion is accepted).
	 */
	public void confirmarApontamento(BigDecimal nuApontamento, boolean aceitarQtdMaior) throws Exception {
		confirmarApontamento(nuApontamento, aceitarQtdMaior, true);
	}
	
	/**
	 * Validates the entry, then checks each PA when aceitarQtdMaior is false and the activity has
	 * an operation repository. The total recorded for its product and control must not exceed the
	 * repository entries. All offending products are collected and thrown together as
	 * ApontamentoInvalidoException. Only when every check passes is SITUACAO set to "C" and saved
	 * through the entity.
	 */
	public void confirmarApontamento(BigDecimal nuApontamento, boolean aceitarQtdMaior, boolean aceitaProporcaoInvalidaMpAlternativa) throws Exception {
		PersistentLocalEntity cabecalhoApontamentoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoApontamento", new Object[] { nuApontamento });
		DynamicVO cabecalhoApontamentoVO = (DynamicVO) cabecalhoApontamentoEntity.getValueObject();
		
		this.validarConfirmacaoApontamento(cabecalhoApontamentoVO, aceitaProporcaoInvalidaMpAlternativa);
		
		DynamicVO instanciaAtividadeVO = cabecalhoApontamentoVO.asDymamicVO("InstanciaAtividade");
		DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		BigDecimal idIProc = instanciaAtividadeVO.asBigDecimal("IDIPROC");
		BigDecimal idRPAOper = atividadeVO.asBigDecimal("IDRPAOPER");

		if (!aceitarQtdMaior && idRPAOper != null) {
			NativeSql sqlMovimentacaoEst = buildQueryMovimentacaoEstoque(idIProc, idRPAOper);
			
			StringBuffer msgApontamentoQtdMaior = new StringBuffer();
			NativeSql sqlQtdTotalApontada = buildQueryQtdApontada(idIProc, instanciaAtividadeVO.asBigDecimal("IDEFX"));
			
			// Reads PA rows through the header's ApontamentoPA relation, the same collection used
			// in validarConfirmacaoApontamento.
			Collection<DynamicVO> apontamentosPA = cabecalhoApontamentoVO.asCollection("ApontamentoPA");
			for (DynamicVO apontamentoPAVO : apontamentosPA) {
				BigDecimal codprodPa = apontamentoPAVO.asBigDecimal("CODPRODPA");
				String controlePa = apontamentoPAVO.asString("CONTROLEPA");

				sqlMovimentacaoEst.setNamedParameter("CODPRODPA", codprodPa);
				sqlMovimentacaoEst.setNamedParameter("CONTROLEPA", controlePa);

				ResultSet rsetMovimentacaoEst = sqlMovimentacaoEst.executeQuery();
				if (rsetMovimentacaoEst.next()) {
					// The aggregate always returns one row, and getDouble reads a SQL NULL as
					// zero. A product that never entered the repository therefore fails for any
					// positive recorded total. For example, entries 100 and total recorded 105 add
					// it to the message.
					double qtdMovEntradaRepoOper = rsetMovimentacaoEst.getDouble("QTD");

					sqlQtdTotalApontada.setNamedParameter("CODPRODPA", codprodPa);
					sqlQtdTotalApontada.setNamedParameter("CONTROLEPA", controlePa);

					ResultSet rset = sqlQtdTotalApontada.executeQuery();
					double qtdTotalApontada = 0;
					if (rset.next()) {
						qtdTotalApontada = rset.getDouble("SOMAQTDAPONTADA");
					}
					rset.close();

					if (qtdTotalApontada > qtdMovEntradaRepoOper) {
						String descricaoPa = apontamentoPAVO.asString("Produto.DESCRPROD");
						// Each offending product adds one line of the form "code - description
						// control".
						msgApontamentoQtdMaior.append(codprodPa).append(" - ").append(descricaoPa)
								.append(" ").append(controlePa);
						msgApontamentoQtdMaior.append("\n");
					}
				}
				rsetMovimentacaoEst.close();
			}

			if (msgApontamentoQtdMaior.length() > 0) {
				throw new ApontamentoInvalidoException(msgApontamentoQtdMaior.toString());
			}
		}
		
		// This runs only after all validations, so any exception above leaves the situation
		// unchanged.
		cabecalhoApontamentoVO.setProperty("SITUACAO", "C");
		cabecalhoApontamentoEntity.setValueObject((EntityVO) cabecalhoApontamentoVO);
	}
	
	/**
	 * Rules run in this order. An entry already at "C" throws IllegalStateException. An entry
	 * needs PA rows, each with a nonzero recorded quantity. Each resource row needs a positive
	 * recorded quantity and a positive item count. Materials that the loaded SQL marks as needing
	 * a lot must carry a control. Alternative-material proportions are checked unless accepted.
	 * Last, validarQtdApontada applies deviation limits and the loss-motive rule.
	 */
	private void validarConfirmacaoApontamento(DynamicVO cabecalhoApontamentoVO, boolean aceitaProporcaoInvalidaMpAlternativa)
			throws Exception {
		if ("C".equals(cabecalhoApontamentoVO.asString("SITUACAO"))) {
			throw new IllegalStateException("Apontamento já confirmado");
		}
		
		Collection<DynamicVO> apontamentosPA = cabecalhoApontamentoVO.asCollection("ApontamentoPA");
		if (apontamentosPA.size() == 0) {
			throw new Exception("Não é possível confirmar o apontamento sem itens (PA).");
		}
		
		// Regra de negócio nao Permite confirmar o apontamento caso exista quantidade de PA zerado
		// Isso evita registrar itens (PA) e itens zerados (sem alterar nada)
		for (DynamicVO apontamentoVO : apontamentosPA) {
			BigDecimal qtdApontada = apontamentoVO.asBigDecimal("QTDAPONTADA");

			// Only exactly zero is rejected here; a negative quantity passes this check.
			if (qtdApontada.compareTo(BigDecimal.ZERO) == 0) {
				throw new Exception("Não é possível confirmar o apontamento pois existem itens (PA) com quantidade apontada igual a zero.");
			}

			Collection<DynamicVO> apontamentosRecWCVO = apontamentoVO.asCollection("ApontamentoRecursosWorkCenter");
			for (DynamicVO apontamentoRecWCVO : apontamentosRecWCVO) {
				BigDecimal qtdApontadaRecWC = apontamentoRecWCVO.asBigDecimalOrZero("QTDAPONTADA");
				BigDecimal qtdItensRecWC = apontamentoRecWCVO.asBigDecimalOrZero("QTDITENSREC");

				// asBigDecimalOrZero treats a missing quantity as zero, so a resource row without
				// a value is also rejected.
				if (qtdApontadaRecWC.compareTo(BigDecimal.ZERO) <= 0) {
					throw new Exception("Não é possível confirmar o apontamento pois existem itens (Recursos CT) com quantidade apontada igual ou menor que zero.");
				}
				if (qtdItensRecWC.compareTo(BigDecimal.ZERO) <= 0) {
					throw new Exception("Não é possível confirmar o apontamento pois não foi apontando os itens (Recursos CT).");
				}
			}
		}

		DynamicVO instanciaAtividadeVO = cabecalhoApontamentoVO.asDymamicVO("InstanciaAtividade");
		DynamicVO instanciaProcessoVO = instanciaAtividadeVO.asDymamicVO("CabecalhoInstanciaProcesso");
		BigDecimal idiproc = instanciaProcessoVO.asBigDecimal("IDIPROC");

		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		// Product codes come from the loaded SQL file for this order. Duplicates are skipped as
		// they are collected.
		ArrayList<BigDecimal> mpsQueExigemNumLote = new ArrayList<BigDecimal>();
		try {
			sql.loadSql(getClass(), "ApontamentoHelper_queConfirmacaoApontamentoLoteItem.sql");
			sql.setNamedParameter("IDIPROC", idiproc);
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codprod = rs.getBigDecimal("CODPROD");
				if (!mpsQueExigemNumLote.contains(codprod)) {
					mpsQueExigemNumLote.add(codprod);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}

		BigDecimal nuapo = cabecalhoApontamentoVO.asBigDecimal("NUAPO");
		Collection<DynamicVO> apontamentosMP = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ApontamentoMateriais", "this.NUAPO = ?", new Object[] { nuapo }));
		ArrayList<BigDecimal> mpsQueEstaoSemLote = new ArrayList<BigDecimal>();
		for (DynamicVO mpVO : apontamentosMP) {
			BigDecimal codprodmp = mpVO.asBigDecimal("CODPRODMP");
			String controlemp = mpVO.asString("CONTROLEMP");
			// A null or empty control counts as no lot. Each such row adds its code, so a material
			// with several unlotted rows is listed several times in the message.
			if (StringUtils.getEmptyAsNull(controlemp) == null) {
				if (mpsQueExigemNumLote.contains(codprodmp)) {
					mpsQueEstaoSemLote.add(codprodmp);
				}
			}
		}

		if (mpsQueEstaoSemLote.size() > 0) {
			String mensagemErro = constroiMsgErroControleMP(mpsQueEstaoSemLote);
			throw new Exception(mensagemErro);
		}
		
		//Caso usuario nao aceite proporcao incorreta para os conjuntos de mp alternativa lanca excecao
		if (!aceitaProporcaoInvalidaMpAlternativa) {
			this.validaProporcaoApontamentoMPAlternativa(apontamentosPA, idiproc, nuapo);
		}
		
		this.validarQtdApontada(nuapo, instanciaAtividadeVO.asBigDecimal("IDEFX"), apontamentosPA);
	}

	/**
	 * Appends the material codes to a localized prefix. For codes 10 and 20 the suffix is " MP 10,
	 * MP 20.". With an empty list only "." follows the prefix.
	 */
	private String constroiMsgErroControleMP(ArrayList<BigDecimal> mpsQueExigemNumLote) {
		StringBuffer sb = new StringBuffer();
		sb.append(I18nServerSideBundle.getString("apontamentoComMPSemLote", ApontamentoHelper.class));
		boolean firstFlag = true;

		for (BigDecimal codprodmp : mpsQueExigemNumLote) {
			if (firstFlag) {
				firstFlag = false;
			} else {
				sb.append(",");
			}
			sb.append(" MP ");
			sb.append(codprodmp);
		}
		sb.append(".");

		return sb.toString();
	}
	
	
	/**
	 * Lists the finished products an activity can record. When the process has an initial
	 * repository, they are the products stocked for this order in the activity's operation
	 * repository. Otherwise they are the order's unconcluded finished products.
	 */
	public ArrayList<ProdutoControle> getProdutosAcabadosAtividade(BigDecimal idiatv) throws Exception {
		ArrayList<ProdutoControle> produtos = new ArrayList<ProdutoControle>();
		DynamicVO instanciaAtividadeVO =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[] { idiatv });
		DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		DynamicVO instanciaProcessoVO = instanciaAtividadeVO.asDymamicVO("CabecalhoInstanciaProcesso");
		DynamicVO processoVO = instanciaProcessoVO.asDymamicVO("ProcessoProdutivo");
		
		BigDecimal idiproc = instanciaProcessoVO.asBigDecimal("IDIPROC");
		
		if (processoVO.asBigDecimal("IDRPAINICIAL") != null) {
			BigDecimal idrpa = atividadeVO.asBigDecimal("IDRPAOPER");
			Collection<DynamicVO> itensRepositorio = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueRepositorioPA", "this.IDIPROC = ? AND this.IDRPA = ?", new Object[] { idiproc, idrpa }));
			for (DynamicVO itemRepositorioVO : itensRepositorio) {
				ProdutoControle produto = new ProdutoControle(itemRepositorioVO.asBigDecimal("CODPRODPA"), itemRepositorioVO.asString("CONTROLEPA"));
				produtos.add(produto);
			}
		} else {
			Collection<DynamicVO> produtosAcabadosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ? AND this.CONCLUIDO = 'N'", new Object[] { idiproc }));
			for (DynamicVO produtoAcabadosVO : produtosAcabadosVO) {
				ProdutoControle produto = new ProdutoControle(produtoAcabadosVO.asBigDecimal("CODPRODPA"), produtoAcabadosVO.asString("CONTROLEPA"));
				produtos.add(produto);	
			}
		}
		
		return produtos;
	}
	
	/**
	 * Lists the order's unconcluded finished products that have no row yet in the given entry, so
	 * a caller can offer them for inclusion.
	 */
	public ArrayList<ProdutoControle> getProdutosAusentesApontamento(BigDecimal nuApo) throws Exception {
		ArrayList<ProdutoControle> produtosAusentes = new ArrayList<ProdutoControle>();
		
		DynamicVO cabApontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoApontamento", new Object[] { nuApo } );
		BigDecimal idiproc = cabApontamentoVO.asBigDecimal("InstanciaAtividade.CabecalhoInstanciaProcesso.IDIPROC");
		NativeSql queryPaForaDoApontamento = buildQueryProdutosAusentesApontamento(nuApo, idiproc);
		
		ResultSet rs = queryPaForaDoApontamento.executeQuery();
		while (rs.next()) {
			BigDecimal codprod = rs.getBigDecimal("CODPROD");
			String controle = rs.getString("CONTROLE");
			ProdutoControle produtoControle = new ProdutoControle(codprod, controle);
			produtosAusentes.add(produtoControle);
		}
		rs.close();
		
		return produtosAusentes;
	}
	
	/**
	 * The NOT EXISTS test matches on equal CONTROLEPA. In SQL a NULL control never equals another,
	 * so such a product is always reported as absent.
	 */
	private NativeSql buildQueryProdutosAusentesApontamento(BigDecimal nuApo, BigDecimal idiproc) {
		NativeSql queryPaForaDoApontamento = new NativeSql(jdbc);
		queryPaForaDoApontamento.appendSql(" SELECT IPA.CODPRODPA AS CODPROD, IPA.CONTROLEPA AS CONTROLE ");
		queryPaForaDoApontamento.appendSql(" 	FROM TPRIPA IPA ");
		queryPaForaDoApontamento.appendSql(" WHERE IPA.IDIPROC = :IDIPROC ");
		queryPaForaDoApontamento.appendSql("	AND CONCLUIDO = 'N' ");
		queryPaForaDoApontamento.appendSql("	AND NOT EXISTS ( ");
		queryPaForaDoApontamento.appendSql("					SELECT 1 FROM TPRAPA APA ");
		queryPaForaDoApontamento.appendSql("					WHERE APA.NUAPO = :NUAPO ");
		queryPaForaDoApontamento.appendSql("						AND APA.CODPRODPA = IPA.CODPRODPA AND APA.CONTROLEPA = IPA.CONTROLEPA)");
		queryPaForaDoApontamento.setNamedParameter("IDIPROC", idiproc);
		queryPaForaDoApontamento.setNamedParameter("NUAPO", nuApo);
		return queryPaForaDoApontamento;
	}
	
	
	/**
	 * Adds one finished product and its dependent rows to an existing entry, using the first
	 * matching order row. This finder has no CONCLUIDO filter, so a concluded product can be
	 * added. A zero computed quantity still creates a row, and an unmatched product throws.
	 */
	public void incluirProdutoAcabado(BigDecimal nuapo, BigDecimal codprod, String controle) throws Exception {
		DynamicVO cabApontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoApontamento", new Object[] { nuapo });
		DynamicVO instanciaAtividadeVO = cabApontamentoVO.asDymamicVO("InstanciaAtividade");
		BigDecimal idiproc = instanciaAtividadeVO.asBigDecimal("IDIPROC");
		
		Collection<DynamicVO> produtos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ? AND CODPRODPA = ? AND CONTROLEPA = ?", new Object[] { idiproc, codprod, controle }));
		if (produtos.size() > 0) {
			DynamicVO produtoProduzirVO = produtos.iterator().next();
			BigDecimal codprodPa = produtoProduzirVO.asBigDecimal("CODPRODPA");
			String controlePa = produtoProduzirVO.asString("CONTROLEPA");
			BigDecimal qtdProduzirPa = produtoProduzirVO.asBigDecimal("QTDPRODUZIR");
			criarApontamentoProdutoAcabadoAProduzir(cabApontamentoVO, new ProdutoControle(codprodPa, controlePa), qtdProduzirPa, false);
		} else {
			throw new Exception("Impssível incluir produto (cód. produto "+codprod+") no apontamento.");
		}
	}	
	
	/**
	 * Builds an entry from quantities supplied by the caller. It creates the header with the
	 * caller's observation, then per finished product a PA row with loss and loss motive. Under
	 * that row go raw material, subproduct, resource and resource item rows. No activity
	 * precondition is checked and no quantity is computed. Returns the new NUAPO.
	 */
	public BigDecimal criarApontamentoTotem(ApontamentoTotem apontamentoTotem, BigDecimal codusuResponsavel) throws Exception {
		Collection<ProdutoAcabadoApontamentoTotem> produtosAcabados = apontamentoTotem.getProdutosAcabados();
		BigDecimal idiatv = apontamentoTotem.getIdiatv();
		
		DynamicVO instanciaAtividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[] { idiatv });
		DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		DynamicVO instanciaProcessoVO = instanciaAtividadeVO.asDymamicVO("CabecalhoInstanciaProcesso");
		DynamicVO processoVO = instanciaProcessoVO.asDymamicVO("ProcessoProdutivo");
		BigDecimal codLocalAlmoxarife = processoVO.asBigDecimal("CODLOCALALMOXARIFE");
		
		// Every material from this path is recorded with usage "N", which criarApontamentoMP
		// stores as "C".
		String tipoUsoMP = "N";
		BigDecimal idefx = atividadeVO.asBigDecimal("IDEFX");
		
		DynamicVO cabecalhoApontamentoVO = criarCabecalhoApontamento(codusuResponsavel, idiatv, apontamentoTotem.getObservacao());
		BigDecimal nuapo = cabecalhoApontamentoVO.asBigDecimal("NUAPO");
		for (ProdutoAcabadoApontamentoTotem produtoAcabadoApontamentoTotem : produtosAcabados) {
			ProdutoControle produtoPA = produtoAcabadoApontamentoTotem.getProdutoPA();
			BigDecimal quantidadePA = produtoAcabadoApontamentoTotem.getQuantidadePA();
			BigDecimal quantidadePerda = produtoAcabadoApontamentoTotem.getQuantidadePerda();
			BigDecimal motivoPerda = produtoAcabadoApontamentoTotem.getMotivoPerda();
			
			DynamicVO apontamentoPAVO = this.criarApontamentoPA(nuapo, produtoPA, quantidadePA, quantidadePerda, motivoPerda);
			BigDecimal seqapa = apontamentoPAVO.asBigDecimal("SEQAPA");
			
			//ApontamentoMateriais é composto por NUAPO	SEQAPA	CODPRODMP	CONTROLEMP
			
			//Materiais
			HashMap<ProdutoControle, BigDecimal> materiasPrimas = produtoAcabadoApontamentoTotem.getMateriasPrimas();
			for (Map.Entry<ProdutoControle, BigDecimal> materiaPrimaEntry : materiasPrimas.entrySet()) {
				ProdutoControle produtoMP = materiaPrimaEntry.getKey();
				BigDecimal quantidadeMP = materiaPrimaEntry.getValue();
				
				// Unit and origin location come from the activity's bill of materials row for this
				// material and finished product. A null control is compared as a single space on
				// the table side. When no row matches, the product's unit and the process's
				// warehouse location are used.
				Collection<DynamicVO> materiaPrimaAtividade = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ListaMateriaisAtividade", "this.IDEFX = ? AND this.CODPRODMP = ? AND nullValue(this.CONTROLEMP, ' ') = ? AND this.CODPRODPA = ? AND nullValue(this.CONTROLEPA, ' ') = ?", new Object[] { idefx, produtoMP.getCodProd(), produtoMP.getControleOrEmpty(), produtoPA.getCodProd(), produtoPA.getControleOrEmpty() }));
				String codvol = null;
				BigDecimal codLocalOrig = null;
				
				if (materiaPrimaAtividade.size() > 0) {
					DynamicVO materialAtividadeVO = materiaPrimaAtividade.iterator().next();
					codvol = materialAtividadeVO.asString("CODVOL");
					codLocalOrig = materialAtividadeVO.asBigDecimal("CODLOCALORIG");
				}
				
				if (codvol == null) {
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { produtoMP.getCodProd() });
					codvol = produtoVO.asString("CODVOL");
				}
				
				if (codLocalOrig == null) {
					codLocalOrig = codLocalAlmoxarife;
				}
				
				MPBean mpBean = new MPBean(produtoMP, codvol, quantidadeMP, codLocalOrig, tipoUsoMP);
				// Going through criarApontamentoMP means a lot-controlled material with available
				// lots is split over those lots. The control given by the caller is then not the
				// one stored.
				this.criarApontamentoMP(instanciaProcessoVO.asBigDecimal("IDIPROC"), nuapo, seqapa, mpBean);
			}
			
			
			//Subprodutos
			HashMap<ProdutoControle, BigDecimal> subprodutos = produtoAcabadoApontamentoTotem.getSubprodutos();
			for (Map.Entry<ProdutoControle, BigDecimal> subprodutoEntry : subprodutos.entrySet()) {
				ProdutoControle produtoSP = subprodutoEntry.getKey();
				BigDecimal quantidadeSP = subprodutoEntry.getValue();
				
				
				// Same lookup pattern as for materials, here against the subproduct list and its
				// CODLOCAL column.
				Collection<DynamicVO> subprodutoAtividade = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ListaSubprodutos", "this.IDEFX = ? AND this.CODPRODSP = ? AND nullValue(this.CONTROLESP, ' ') = ? AND this.CODPRODPA = ? AND nullValue(this.CONTROLEPA, ' ') = ?", new Object[] { idefx, produtoSP.getCodProd(), produtoSP.getControleOrEmpty(), produtoPA.getCodProd(), produtoPA.getControleOrEmpty() }));
				String codvol = null;
				BigDecimal codLocalOrig = null;
				if (subprodutoAtividade.size() > 0) {
					DynamicVO subprodutoAtividadeVO = subprodutoAtividade.iterator().next();
					codvol = subprodutoAtividadeVO.asString("CODVOL");
					codLocalOrig = subprodutoAtividadeVO.asBigDecimal("CODLOCAL");
				}
				
				if (codvol == null) {
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { produtoSP.getCodProd() });
					codvol = produtoVO.asString("CODVOL");
				}
				
				if (codLocalOrig == null) {
					codLocalOrig = codLocalAlmoxarife;
				}
				
				SubprodutoBean subprodutoBean = new SubprodutoBean(produtoSP, codvol, quantidadeSP, codLocalOrig); 
				this.criarApontamentoSubproduto(nuapo, seqapa, subprodutoBean);
			}
			
			
			//Recursos WC
			HashMap<RecursoControle, BigDecimal> recursosWC = produtoAcabadoApontamentoTotem.getRecursosWC();
			for (Map.Entry<RecursoControle, BigDecimal> recursoWCEntry : recursosWC.entrySet()) {
				RecursoControle recursoWC = recursoWCEntry.getKey();
				BigDecimal quantidadeUtilizada = recursoWCEntry.getValue();
				
				// The category's unit is used when present. Otherwise the unit comes from the
				// category's service product (CODSERVAPONTA).
				DynamicVO categoriaRecursoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CategoriaRecurso", new Object[] { recursoWC.getCodcre() });
				String codvol = categoriaRecursoVO.asString("CODVOL");
				
				if (codvol == null) {
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { categoriaRecursoVO.asBigDecimal("CODSERVAPONTA") });
					codvol = produtoVO.asString("CODVOL");
				}
				
				// The bean takes the recorded quantity from RecursoControle and the used quantity
				// from the map value. criarApontamentoRecurso writes the used quantity to both
				// QTDUTILIZADA and QTDRECAPONTAR.
				RecursosBean recursosBean = new RecursosBean(recursoWC.getCodcre(), recursoWC.getCodwcp(), recursoWC.getQtdApontada(), quantidadeUtilizada, codvol);
				this.criarApontamentoRecurso(nuapo, seqapa, recursosBean, recursoWC.getCodwcp());
				
				Collection<Map<String, BigDecimal>> listaItens = recursoWC.getItensRec();
				// One item row is created per map. A missing CODMQP, CODRHP or NUEQP key yields
				// null for that column.
				for (Map<String, BigDecimal> item : listaItens) {
					 ItensRecursosBean itensRecursosBean = new ItensRecursosBean(item.get("CODMQP"), item.get("CODRHP"), item.get("NUEQP"));
					 this.criarApontamentoItensRecurso(nuapo, seqapa, recursosBean, itensRecursosBean);
				}
				
			}
		}
		
		return nuapo;
	}
	
	/**
	 * Reproporcionaliza os apontamentos de MP e de subprodutos de acordo com a lista de materiais.
	 * @param novoApontamentoPAVO
	 * @return false caso alguma MP de controle por lote nao tenha sido totalmente suprida
	 * @throws Exception
	 */
	public boolean reproporcionalizaQuantidadeApontadaMP(DynamicVO novoApontamentoPAVO) throws Exception{
		// Only lot-controlled materials can turn this false. Rows updated or created in the
		// non-lot branch are not checked for shortfall.
		boolean quantidadeMPSuprida = true;
		// This local facade shadows the field and comes from the same factory call used in the
		// constructor.
		EntityFacade dwfEntityFacade =  EntityFacadeFactory.getDWFFacade();
		DynamicVO cabecalhoApontamentoVO = novoApontamentoPAVO.asDymamicVO("CabecalhoApontamento");
		DynamicVO instanciaAtividadeVO = cabecalhoApontamentoVO.asDymamicVO("InstanciaAtividade");
		DynamicVO cabecalhoInstanciaProcessoVO = instanciaAtividadeVO.asDymamicVO("CabecalhoInstanciaProcesso");
		DynamicVO processoProdutivoVO = cabecalhoInstanciaProcessoVO.asDymamicVO("ProcessoProdutivo");
		DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		
		BigDecimal idiproc = cabecalhoInstanciaProcessoVO.asBigDecimal("IDIPROC");
		BigDecimal nuapo = novoApontamentoPAVO.asBigDecimal("NUAPO");
		BigDecimal seqapa = novoApontamentoPAVO.asBigDecimal("SEQAPA");
		// Materials and subproducts are scaled to recorded plus lost quantity. For example, 8
		// recorded and 2 lost scale the bill of materials for 10.
		BigDecimal qtdApontadaComPerda = novoApontamentoPAVO.asBigDecimal("QTDAPONTADA").add(novoApontamentoPAVO.asBigDecimal("QTDPERDA"));
		
		//MP
		Collection<String> tiposUsoMP = new ArrayList<String>();
		tiposUsoMP.add("N");
		if (processoProdutivoVO.asBoolean("PROCDESMONTE")) {
			tiposUsoMP.add("R");
		}
		
		ProdutoControle produtoPA = new ProdutoControle(novoApontamentoPAVO.asBigDecimal("CODPRODPA"), novoApontamentoPAVO.asString("CONTROLEPA"));
		
		Collection<MPBean> mps = OperacoesEstoqueAtividade.getMateriasPrimasPAParaApontamento(produtoPA, qtdApontadaComPerda, processoProdutivoVO.asBigDecimal("IDPROC"), instanciaAtividadeVO.asBigDecimal("IDEFX"), atividadeVO.asString("APONTAMP"), tiposUsoMP, jdbc);
		// This overload also receives nuapo and seqapa, so the linking can take this PA's existing
		// rows into account.
		ArrayList<MPBean> materiaisMP = OperacoesEstoqueAtividade.vinculaMateriaPrimaAlternativa(mps, produtoPA, null, idiproc, jdbc,nuapo,seqapa);
		
		//Removendo MP original para substituir pela alternativa
		removerApontamentosMpAlternativa(produtoPA, mps, idiproc, nuapo, seqapa);
		
		for (MPBean mp : materiaisMP) {
			DynamicVO produtoVO = null;
			try {
				produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { mp.produto.getCodProd() });
			} catch (FinderException e) {
				//Caso nao exista o produto pula para o proximo
				continue;
			}
			
			// Materials flagged fixarQtdApontada keep their recorded rows untouched.
			if (!mp.fixarQtdApontada) {
				if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
					// Every lot row of this material under this PA is deleted, then the lots are
					// recomputed by criarApontamentoMP from the current availability.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ApontamentoMateriais", "this.NUAPO = ? AND this.SEQAPA = ? AND this.CODPRODMP = ?", new Object[] { novoApontamentoPAVO.asBigDecimal("NUAPO"), novoApontamentoPAVO.asBigDecimal("SEQAPA"), mp.produto.getCodProd() }));
					List<DynamicVO> apontamentosMPCriados = criarApontamentoMP(idiproc, nuapo, seqapa, mp);
					if (quantidadeMPSuprida == true) {
						BigDecimal qtdApontada = BigDecimal.ZERO;
						for (DynamicVO apontamentoMP : apontamentosMPCriados) {
							qtdApontada = qtdApontada.add(apontamentoMP.asBigDecimal("QTD"));
						}
						if (mp.qtdmistura.compareTo(qtdApontada) > 0) {
							quantidadeMPSuprida = false;
						}
					}
				} else {
					try {
						// A non-lot material has one row per control, found by key with the
						// trimmed control so that it matches how rows are stored.
						PersistentLocalEntity apontamentoMPEntity = dwfEntityFacade.findEntityByPrimaryKey("ApontamentoMateriais", new Object[] { novoApontamentoPAVO.asBigDecimal("NUAPO"), novoApontamentoPAVO.asBigDecimal("SEQAPA"), mp.produto.getCodProd(),  ComercialUtils.trimControleEstoque(mp.produto.getControle()) });
						DynamicVO apontamentoMPVO = (DynamicVO) apontamentoMPEntity.getValueObject();
						
						BigDecimal quantidade = mp.qtdmistura;
						// The bill-of-materials quantity is converted to the unit stored on the
						// row, so the row keeps its own unit.
						if (!mp.codvol.equals(apontamentoMPVO.asString("CODVOL"))) {
							DynamicVO produtoMPVO = apontamentoMPVO.asDymamicVO("ProdutoMateriaPrima");
							quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoMPVO, mp.qtdmistura, mp.produto.getControle(), mp.codvol, apontamentoMPVO.asString("CODVOL"));
						}
						
						apontamentoMPVO.setProperty("QTD", quantidade);
						apontamentoMPEntity.setValueObject((EntityVO) apontamentoMPVO);
					} catch (FinderException e) {
						// A missing row is created fresh. Its sum is not compared with qtdmistura
						// here.
						criarApontamentoMP(idiproc, nuapo, seqapa, mp);
					}
				}
			}
		}
		
		
		
		//Subproduto
		ProdutoControle produto = new ProdutoControle(novoApontamentoPAVO.asBigDecimal("CODPRODPA"), novoApontamentoPAVO.asString("CONTROLEPA"));
		// Subproducts are only updated, never created. A subproduct with no existing row under
		// this PA is skipped.
		Collection<SubprodutoBean> subprodutos = OperacoesEstoqueAtividade.getSubprodutosPA(produto, qtdApontadaComPerda, processoProdutivoVO.asBigDecimal("IDPROC"), instanciaAtividadeVO.asBigDecimal("IDEFX"), atividadeVO.asString("APONTASP"), jdbc);
		for (SubprodutoBean subprodutoBean : subprodutos) {
			PersistentLocalEntity apontamentoSPEntity;
			
			try {
				apontamentoSPEntity = dwfEntityFacade.findEntityByPrimaryKey("ApontamentoSubproduto", new Object[] { novoApontamentoPAVO.asBigDecimal("NUAPO"), novoApontamentoPAVO.asBigDecimal("SEQAPA"), subprodutoBean.produto.getCodProd(), ComercialUtils.trimControleEstoque(subprodutoBean.produto.getControle()) });
			} catch (FinderException e) {
				continue;
			}
			
			DynamicVO apontamentoSPVO = (DynamicVO) apontamentoSPEntity.getValueObject();
			
			BigDecimal quantidade = subprodutoBean.qtdmistura;
			if (!subprodutoBean.codvol.equals(apontamentoSPVO.asString("CODVOL"))) {
				DynamicVO produtoSPVO = apontamentoSPVO.asDymamicVO("Produto");
				quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoSPVO, subprodutoBean.qtdmistura, subprodutoBean.produto.getControle(), subprodutoBean.codvol, apontamentoSPVO.asString("CODVOL"));
			}
			
			apontamentoSPVO.setProperty("QTD", quantidade);
			apontamentoSPEntity.setValueObject((EntityVO) apontamentoSPVO);
		}
		return quantidadeMPSuprida;
	}
		
	
	/**
	 * Builds an entry from a production check. The header is created when the first checked item
	 * is met, and one PA row per item records QTDCONF as the quantity. No material, subproduct or
	 * resource rows are created. Returns null when the check has no items.
	 */
	public BigDecimal criarApontamentoConferencia(BigDecimal codUsu, BigDecimal nuConf) throws Exception {
		DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConfProducao", nuConf);
		DynamicVO instanciaAtividadeVO = conferenciaVO.asDymamicVO("InstanciaAtividade");
		BigDecimal idiatv = instanciaAtividadeVO.asBigDecimal("IDIATV");
		
		this.validarPrecondicoesCriacaoApontamento(instanciaAtividadeVO);
		
		DynamicVO cabecalhoApontamentoVO = null;
		Collection<DynamicVO> itensConferidosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemConferenciaProducao", "this.NUCONF = ?", new Object[] { nuConf }));
		
		BigDecimal nuapo = null;
		for (DynamicVO dynamicVO : itensConferidosVO) {
			if (cabecalhoApontamentoVO == null) {
				cabecalhoApontamentoVO = criarCabecalhoApontamento(codUsu, idiatv, "");
			}
			
			BigDecimal codprodPa = dynamicVO.asBigDecimal("CODPROD");
			String controlePa = dynamicVO.asString("CONTROLE");
			BigDecimal qtdProduzirPa = dynamicVO.asBigDecimal("QTDCONF");
			
			nuapo = cabecalhoApontamentoVO.asBigDecimal("NUAPO"); 
			criarApontamentoPA(nuapo, new ProdutoControle(codprodPa, controlePa), qtdProduzirPa);
		}
		
		return nuapo;
	}
	
	
	/**
	 * Looks up the alternative-material set this material row belongs to for the given finished
	 * product. When found, it stores the set, unit quantity and order as transient properties on
	 * the row. The row must accept transient properties before this call, which
	 * validaProporcaoApontamentoMPAlternativa sets up.
	 */
	private void adicionaInformacoesMpAlterantiva(ProdutoControle produtoAcabado, JdbcWrapper jdbc,BigDecimal idiproc,DynamicVO apontamentoMP) throws Exception{
		NativeSql sqlBuscaConjuntoMpAlternativa = null;
		
		try{
			ProdutoControle materiaPrima = new ProdutoControle(apontamentoMP.asBigDecimal("CODPRODMP"),apontamentoMP.asString("CONTROLEMP"));
			sqlBuscaConjuntoMpAlternativa = new NativeSql(jdbc, ApontamentoHelper.class,"ApontamentoHelper_queBuscaInformacaoMPAlternativa.sql");
			sqlBuscaConjuntoMpAlternativa.setNamedParameter("IDIPROC", idiproc);
			sqlBuscaConjuntoMpAlternativa.setNamedParameter("CODPRODPA", produtoAcabado.getCodProd());
			sqlBuscaConjuntoMpAlternativa.setNamedParameter("CONTROLEPA", produtoAcabado.getControleOrEmpty());
			sqlBuscaConjuntoMpAlternativa.setNamedParameter("CODPRODMPALT", materiaPrima.getCodProd());
			sqlBuscaConjuntoMpAlternativa.setNamedParameter("CONTROLEMPALT", materiaPrima.getControleOrEmpty());
			ResultSet rsetBuscaQtdSubstituida = sqlBuscaConjuntoMpAlternativa.executeQuery();
			
			if (rsetBuscaQtdSubstituida.next()) {
				apontamentoMP.setProperty("_ALT_CONJUNTO", rsetBuscaQtdSubstituida.getBigDecimal("CONJUNTO"));
				apontamentoMP.setProperty("_ALT_QTD_UNITARIA", rsetBuscaQtdSubstituida.getBigDecimal("QTD_UNITARIA"));
				apontamentoMP.setProperty("_ALT_ORDEM", rsetBuscaQtdSubstituida.getBigDecimal("ORDEM"));
			}
			
			rsetBuscaQtdSubstituida.close();
			
		}finally{
			 NativeSql.releaseResources(sqlBuscaConjuntoMpAlternativa);
		}
	}
	/**
	 * 
	 * Certificar se valores estao corretos em relacao a proporcao das MPs alternativas
	 * @param apontamentosPA
	 * @param idiproc
	 * @param nuapo
	 * @throws Exception
	 */
	private void validaProporcaoApontamentoMPAlternativa(Collection<DynamicVO> apontamentosPA,BigDecimal idiproc,BigDecimal nuapo) throws Exception{
		// Maps each alternative set code to the material rows of the current PA that belong to it.
		Map<BigDecimal, List<DynamicVO>> conjuntos = new HashMap<BigDecimal, List<DynamicVO>>();
		
		// Sorts rows by their _ALT_ORDEM, so the row with the lowest order becomes the reference
		// for its set.
		Comparator comparator = new Comparator<DynamicVO>() {
			@Override
			public int compare(DynamicVO o1, DynamicVO o2) {
				return o1.asBigDecimal("_ALT_ORDEM").compareTo(o2.asBigDecimal("_ALT_ORDEM"));
			}
		};
	
		// For each PA, rows of the same set must stay in the proportion of their unit quantities.
		// Each row's expected quantity is its unit quantity divided by the reference's, times the
		// reference quantity, compared as doubles for exact equality. For example, reference unit
		// 2 and quantity 10 with another unit 1 expects 5. A value of 5 passes, but 5.01 throws
		// ProporcaoApontamentoInvalidaException.
		for (DynamicVO apontamentoVO : apontamentosPA) {
			ProdutoControle pa = new ProdutoControle(apontamentoVO.asBigDecimal("CODPRODPA"), apontamentoVO.asString("CONTROLEPA"));
			Collection<DynamicVO> apontamentosMP = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ApontamentoMateriais", "this.NUAPO = ? AND this.SEQAPA = ?", new Object[] { nuapo, apontamentoVO.asBigDecimal("SEQAPA") }));
			
			// Clearing per PA keeps sets of different finished products from mixing.
			conjuntos.clear();
			
			for (DynamicVO apontamentoMP : apontamentosMP) {
				apontamentoMP.setAceptTransientProperties(true);
				// The property now exists and is null, so it stays null when the lookup finds no
				// set and the row is skipped.
				apontamentoMP.setProperty("_ALT_CONJUNTO", null);
				adicionaInformacoesMpAlterantiva(pa, jdbc, idiproc, apontamentoMP);
				
				BigDecimal conjunto = apontamentoMP.asBigDecimal("_ALT_CONJUNTO");
				if (conjunto == null) {
					continue;
				}
				
				List<DynamicVO> lstMP = conjuntos.get(conjunto);
				if (lstMP == null) {
					lstMP = new ArrayList<DynamicVO>();
					conjuntos.put(conjunto, lstMP);
				}
				
				lstMP.add(apontamentoMP);
			}
			
			for (List<DynamicVO> lstApontamentoConjunto : conjuntos.values()) {
				Collections.sort(lstApontamentoConjunto,comparator);
				
				Iterator<DynamicVO> ite = lstApontamentoConjunto.iterator();
				// Every list holds at least one row, because lists are created only when a row is
				// added.
				DynamicVO primeiroElementoConjuntoVO = ite.next();
				
				BigDecimal qtdUnitaria = primeiroElementoConjuntoVO.asBigDecimal("_ALT_QTD_UNITARIA");
				BigDecimal qtd = primeiroElementoConjuntoVO.asBigDecimal("QTD");
				
				while(ite.hasNext()){
					DynamicVO apontamentoConjuntoVO = ite.next();
					// DECIMAL128 keeps the division from throwing ArithmeticException on
					// non-terminating results such as 1/3.
					BigDecimal proporcao = apontamentoConjuntoVO.asBigDecimal("_ALT_QTD_UNITARIA").divide(qtdUnitaria, MathContext.DECIMAL128);
					BigDecimal qtdProporcao = proporcao.multiply(qtd);
					
					if(qtdProporcao.doubleValue() != apontamentoConjuntoVO.asBigDecimal("QTD").doubleValue() ){
						throw new ProporcaoApontamentoInvalidaException();
					}
				}
			}
		}
	}
	
	/**
	 * Deletes this PA's rows for every alternative material returned by getListaMPAlternativas and
	 * for every item in each material's set.
	 */
	private void removerApontamentosMpAlternativa(ProdutoControle produtoPA, Collection<MPBean> mps, BigDecimal idiproc, BigDecimal nuapo, BigDecimal seqapa) throws Exception{
		List<MaterialAlternativo> materialAlternativoLst = OperacoesEstoqueAtividade.getListaMPAlternativas(produtoPA, mps, jdbc, idiproc);
		
		for (MaterialAlternativo materialAlternativo : materialAlternativoLst) {
			removerApontamento(materialAlternativo.produto, nuapo, seqapa);
			
			for (MaterialAlternativo materialAlternativoConjunto : materialAlternativo.getItensConjunto()) {
				removerApontamento(materialAlternativoConjunto.produto, nuapo, seqapa);		
			}
		}
	}
	
	/**
	 * Deletes the material rows under one PA. A lot-controlled product uses the wildcard "*", so
	 * rows of every lot go. Other products remove only rows whose control, with null read as a
	 * space, equals the control given.
	 */
	private void removerApontamento(ProdutoControle materialAlternativo,BigDecimal nuapo,BigDecimal seqapa) throws Exception{
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { materialAlternativo.getCodProd() });
		String controle = materialAlternativo.getControleOrEmpty();

		// Produto controlado por lote remove os apontamentos de todos os lotes
		if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
			controle = "*";
		}

		// The control value is bound twice: once for the wildcard test and once for the column
		// comparison.
		FinderWrapper finderForRemove = new FinderWrapper("ApontamentoMateriais", "this.NUAPO = ? AND this.SEQAPA = ? AND this.CODPRODMP = ? AND (? = '*' OR nullValue(this.CONTROLEMP, ' ') = ?)", new Object[] { nuapo, seqapa, materialAlternativo.getCodProd(), controle,controle });
		dwfEntityFacade.removeByCriteria(finderForRemove);
	}
	
	
	/**
	 * Marca como concluidos, na ordem de producao, os PAs do apontamento informado.
	 * 
	 * @param idiproc
	 * @param nuApontamento
	 * @throws Exception
	 */
	public void finalizarProducaoProdutoAcabadosApontamento(BigDecimal idiproc, BigDecimal nuApontamento) throws Exception {
		// Each PA row of the entry is matched by primary key (order, product, control) to its
		// order row, which is marked concluded. A missing order row makes findEntityByPrimaryKey
		// throw FinderException, and the rows processed before it keep their change.
		Collection<DynamicVO> listaPAConfirmar = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ApontamentoPA"," this.NUAPO = ? ", new Object[]{nuApontamento}));
		for (DynamicVO paVO : listaPAConfirmar ) {
			PersistentLocalEntity ordemPAsProduzirEntity = dwfEntityFacade.findEntityByPrimaryKey("ProdutoAcabadoAProduzir",new Object[]{idiproc, paVO.asBigDecimal("CODPRODPA"), paVO.asString("CONTROLEPA")});
			DynamicVO ordemPAsProduzirVO = (DynamicVO) ordemPAsProduzirEntity.getValueObject();
			ordemPAsProduzirVO.setProperty("CONCLUIDO", "S");
			ordemPAsProduzirEntity.setValueObject((EntityVO) ordemPAsProduzirVO);
		}
	}
	
	/**
	 * For each PA it sums material quantities per material. Lot-controlled controls collapse to a
	 * space, so all lots add up together. That total is checked against the bill-of-materials
	 * deviation limits. Expected quantity is QTDMISTURA times QTDAPONTADA when TIPOQTD is "V",
	 * otherwise QTDMISTURA. For example, expected 100 with 10% each way allows 90 to 110, rounded
	 * to the product's decimal places. It also enforces the loss-motive parameter.
	 */
	private void validarQtdApontada(BigDecimal nuapo, BigDecimal idefx, Collection<DynamicVO> apontamentosPA) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT AMP.CODPRODMP, CASE WHEN TIPCONTEST = 'L' THEN ' ' ELSE AMP.CONTROLEMP END AS CONTROLEMP, MAX(AMP.CODVOL) AS CODVOL, SUM(AMP.QTD) AS QTD ");
			sql.appendSql("FROM TPRAMP AMP ");
			sql.appendSql("INNER JOIN TGFPRO PRODMP ON (PRODMP.CODPROD = AMP.CODPRODMP) ");
			sql.appendSql("WHERE AMP.NUAPO = :NUAPO ");
			sql.appendSql("	AND AMP.SEQAPA = :SEQAPA ");
			sql.appendSql("GROUP BY AMP.CODPRODMP, CASE WHEN TIPCONTEST = 'L' THEN ' ' ELSE AMP.CONTROLEMP END ");
			// One statement is prepared and reused for every PA, with only NUAPO and SEQAPA
			// rebound.
			sql.setReuseStatements(true);
			
			for (DynamicVO apontamentoVO : apontamentosPA) {
				sql.setNamedParameter("NUAPO", apontamentoVO.asBigDecimal("NUAPO"));
				sql.setNamedParameter("SEQAPA", apontamentoVO.asBigDecimal("SEQAPA"));
				
				ResultSet rset = sql.executeQuery();
				while (rset.next()) {
					DynamicVO tprlmpVO = ListaMateriaisUtils.buscaMateriaPrima(apontamentoVO.asBigDecimal("CODPRODPA"), apontamentoVO.asString("CONTROLEPA"), rset.getBigDecimal("CODPRODMP"), rset.getString("CONTROLEMP"), rset.getString("CODVOL"), idefx, jdbc);
					if (tprlmpVO != null) {
						if (tprlmpVO.getProperty("PERCDESVIOINF") != null || tprlmpVO.getProperty("PERCDESVIOSUP") != null) {
							DynamicVO produtoVO = tprlmpVO.asDymamicVO("ProdutoMateriaPrima");
							// A product with DECQTD zero has its limits rounded to two decimal
							// places.
							int decQtd = produtoVO.asInt("DECQTD") == 0 ? 2 : produtoVO.asInt("DECQTD");
							String controleMP = StringUtils.getEmptyAsNull(rset.getString("CONTROLEMP"));
							
							// QTDAPONTADA alone is used here, without losses, unlike
							// reproporcionalizaQuantidadeApontadaMP.
							double qtdEsperada = tprlmpVO.asDouble("QTDMISTURA") * ("V".equals(tprlmpVO.asString("TIPOQTD")) ? apontamentoVO.asDouble("QTDAPONTADA") : 1d); 
							
							if (tprlmpVO.getProperty("PERCDESVIOINF") != null) {
								// The inner expression works out to expected times the percentage
								// over 100, so the limit is expected minus that share. For
								// example, 100 with PERCDESVIOINF 10 gives 100 - 10 = 90.
								double qtdLimiteInferior = qtdEsperada - (qtdEsperada * (1 - (tprlmpVO.asDouble("PERCDESVIOINF") / 100d)));
								qtdLimiteInferior = BigDecimalUtil.getRoundedDouble((qtdEsperada - qtdLimiteInferior), decQtd);
								if (rset.getDouble("QTD") < qtdLimiteInferior) {
									throw new IllegalStateException("Qtd. apontada abaixo do desvio permitido ("+rset.getDouble("QTD")+" menor que "+qtdLimiteInferior+") para a MP "+rset.getBigDecimal("CODPRODMP")+(controleMP != null ? " Controle: "+controleMP : ""));
								}
							}
							
							if (tprlmpVO.getProperty("PERCDESVIOSUP") != null) {
								// Same derivation as the lower limit, but the share is added. For
								// example, 100 with PERCDESVIOSUP 10 gives 110.
								double qtdLimiteSuperior = qtdEsperada - (qtdEsperada * (1 - (tprlmpVO.asDouble("PERCDESVIOSUP") / 100d)));
								qtdLimiteSuperior = BigDecimalUtil.getRoundedDouble((qtdEsperada + qtdLimiteSuperior), decQtd);
								if (rset.getDouble("QTD") > qtdLimiteSuperior) {
									throw new IllegalStateException("Qtd. apontada acima do desvio permitido ("+rset.getDouble("QTD")+" maior que "+qtdLimiteSuperior+") para a MP "+rset.getBigDecimal("CODPRODMP")+(controleMP != null ? " Controle: "+controleMP : ""));
								}
							}
						}
					}
				}
				rset.close();
				
				// When the parameter is on, a positive loss requires a positive loss motive code.
				// A null code reads as zero and is rejected.
				if ((Boolean) MGECoreParameter.getParameter("com.prod.obrigatorio.motivo.perda")
						&& BigDecimal.ZERO.compareTo(apontamentoVO.asBigDecimalOrZero("QTDPERDA")) < 0
						&& BigDecimal.ZERO.compareTo(apontamentoVO.asBigDecimalOrZero("CODMPE")) >= 0) {
					throw new IllegalStateException("É obrigatório o usuário selecionar um motivo para perda sempre que apontar 'qtd. perda'.");
				}
			}
			
		} finally {
			NativeSql.releaseResources(sql);
		}		
	}
		
}
