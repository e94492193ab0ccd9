/*
 * Manages production counts for one activity instance. It turns a scanned text into a product and
 * stock control, records it as an item under the operator's open count header, and closes that
 * header. It then turns closed headers into a confirmed posting. registrarProduto finds the open
 * header through getIdConferenciaAtual and creates one with criarConferencia when there is none.
 * finalizarConferenciaAtual stamps that header as finished with status F. criarApontamento links
 * every finished, unlinked header of the activity to a new posting and runs the activity's stock
 * operations. All reads and writes go through the EntityFacade given to the constructor.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

import org.apache.commons.lang3.math.NumberUtils;

public class ConferenciaHelper {

	/**
	 * Facade used for every entity lookup and write; the native SQL queries and the posting and
	 * stock helpers also take its JDBC wrapper.
	 */
	private EntityFacade dwfEntityFacade;

	public ConferenciaHelper(EntityFacade ef) {
		this.dwfEntityFacade = ef;
	}
	
	/**
	 * Busca o produto por código de barra, código de produto ou referência.
	 * Formata o codigo apenas se tem a configuração de Usar sequência de produção nos processos da ordem.
	 * @param produtoCodBarras
	 * @return
	 * @throws Exception
	 */
	public ProdutoControle buscarProdutoConferencia(String produtoCodBarras, BigDecimal idiatv, boolean formatarCodBarras) throws Exception {
		BigDecimal codProd  = null;
		String     controle = null;

		// Separator trimming runs before any lookup, so the key, barcode and reference searches
		// all see the shortened text.
		if(formatarCodBarras) {
			produtoCodBarras = formataCodigoBarras(codProd, produtoCodBarras, idiatv);
		}
		
		// tentar pela chave
		if (NumberUtils.isNumber(produtoCodBarras)) {
			try {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {new BigDecimal(produtoCodBarras)}); 
				codProd = produtoVO.asBigDecimal("CODPROD");
			} catch (FinderException fEx) { }
		}

		// tentar pelo código de barras
		if (codProd == null) {
			String referencia = produtoCodBarras;
			Collection<DynamicVO> estoques;
			// Barcode and reference searches use at most the first 25 characters; a 30-character
			// scan is searched by characters 0 to 24.
			if (referencia.length() > 25) {
				referencia = produtoCodBarras.substring(0, 25);
			}
			
			estoques = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque", "this.CODBARRA = ?", new Object[]{referencia}));
			
			// If several stock rows share the barcode, only the first one returned is used; its
			// control is kept only when the product's TIPCONTEST is S, otherwise it stays null.
			if (estoques.size() > 0) {
				DynamicVO estoque = estoques.iterator().next();
				codProd = estoque.asBigDecimal("CODPROD");
				if ("S".equals(estoque.asString("Produto.TIPCONTEST"))) {
					controle = ComercialUtils.trimControleEstoque(estoque.asString("CONTROLE"));
				}

			// tentar pela referência
			} else {
				// Reached only when no stock row has the barcode; a match by reference never sets
				// a control.
				Collection resultado = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{referencia}));
				if (resultado.size() > 0) {
					codProd = ((DynamicVO) resultado.iterator().next()).asBigDecimal("CODPROD");
				}
			}
		}

		// Key, barcode and reference all failed, so the localized "product does not exist" message
		// is thrown.
		if (codProd == null) {
			throw new Exception(I18nServerSideBundle.getString("msgProdutoInformadoNaoExiste", ConferenciaHelper.class));
		}

		return new ProdutoControle(codProd, controle);
	}

	/**
	 * Verifica se o em algum dos processos da ordem de produção contém o produto acabado.
	 * Formata o codigo apenas se tem a configuração de Usar sequência de produção nos processos da ordem. 
	 * @param produto
	 * @param codBarras
	 * @param quantidade
	 * @throws Exception
	 */

	public void registrarProduto(ProdutoControle produto, String codBarras, BigDecimal quantidade, BigDecimal idiatv, BigDecimal codExec) throws Exception {
		boolean contagemCumulativa;
		// The activity must have no DHFINAL and must be in situation I; the finished check comes
		// first, so a finished activity reports "finished" whatever its situation.
		DynamicVO instanciaAtvidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[] {idiatv});
		
		if (instanciaAtvidadeVO.asTimestamp("DHFINAL") != null) {
			throw new Exception("Impossível registrar o produto, a atividade " + instanciaAtvidadeVO.asBigDecimal("IDIATV") + " já foi finalizada.");
		} else if (!"I".equals(instanciaAtvidadeVO.asString("SITUACAO"))) {
			throw new Exception("Impossível registrar o produto, pois a atividade " + instanciaAtvidadeVO.asBigDecimal("IDIATV") + " não foi iniciada.");
		}
			
		BigDecimal idiproc = instanciaAtvidadeVO.asBigDecimal("IDIPROC");
		
		// The product must be a finished product of the activity's process IDIPROC, matched on
		// code, control and process together.
		Collection<DynamicVO> produtosAcabadosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.IDIPROC = ?", new Object[] {produto.getCodProd(), produto.getControle(), idiproc}));

		if (produtosAcabadosVO.size() == 0) {
			// The error text adds control and barcode only when they are non-empty.
			StringBuffer mensagemErro = new StringBuffer("O produto Cód. Produto: \"").append(produto.getCodProd()).append("\"");

			if (StringUtils.getEmptyAsNull(produto.getControle()) != null) {
				mensagemErro.append(", controle: \"").append(produto.getControle()).append("\"");
			}
			if (StringUtils.getEmptyAsNull(codBarras) != null) {
				mensagemErro.append(", Cód. Barras: \"").append(codBarras).append("\"");
			}

			mensagemErro.append(" não é um produto acabado da ordem de produção Nro. OP: ").append(idiproc).append(".");
			throw new Exception(mensagemErro.toString());
		}

		contagemCumulativa = instanciaAtvidadeVO.asBoolean("Atividade.CONTCUMULATIVA");
		
		// With cumulative counting each call may add at most 1; a quantity of 2 is rejected while
		// 1 or 0.5 passes.
		if (contagemCumulativa && quantidade.compareTo(BigDecimal.ONE) > 0) {
			throw new Exception(I18nServerSideBundle.getString("msgImpossivelIncluirProdutosQtdMaiorCumulativa", ConferenciaHelper.class));
		}
		// Reuses the operator's open header for this activity or opens a new one, so every scan of
		// one operator lands in the same header until it is finished.
		BigDecimal nuconf = getIdConferenciaAtual(idiatv, codExec);

		if (nuconf == null) {
			nuconf = criarConferencia(idiatv, codExec);
		}

		Collection<PersistentLocalEntity> itensConferenciaVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferenciaProducao", "this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[] {nuconf, produto.getCodProd(), produto.getControle()}));

		// An item for the same header, product and control already exists: cumulative mode adds (3
		// then 1 gives 4), otherwise the new quantity replaces the old (3 then 5 gives 5).
		if (itensConferenciaVO.size() > 0) {
			PersistentLocalEntity itemConferenciaPLE = itensConferenciaVO.iterator().next();
			DynamicVO itemConferenciaVO = (DynamicVO)itemConferenciaPLE.getValueObject();
			
			if (contagemCumulativa) {
				itemConferenciaVO.setProperty("QTDCONF", itemConferenciaVO.asBigDecimal("QTDCONF").add(quantidade));
			} else {
				itemConferenciaVO.setProperty("QTDCONF", quantidade);
			}
			itemConferenciaPLE.setValueObject((EntityVO)itemConferenciaVO);
		} else {
			DynamicVO itemConferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemConferenciaProducao");
			itemConferenciaVO.setProperty("NUCONF", nuconf);
			itemConferenciaVO.setProperty("CODPROD", produto.getCodProd());
			itemConferenciaVO.setProperty("CONTROLE", produto.getControle());
			itemConferenciaVO.setProperty("QTDCONF", quantidade);
			
			// New items store at most 25 barcode characters, cut before separator trimming;
			// codBarras must not be null on this path.
			if (codBarras.length() > 25) {
				codBarras = codBarras.substring(0, 25);
			}
			
			itemConferenciaVO.setProperty("CODBARRA", formataCodigoBarras(produto.getCodProd(), codBarras, idiatv));
			itemConferenciaVO = (DynamicVO) dwfEntityFacade.createEntity("ItemConferenciaProducao", (EntityVO) itemConferenciaVO).getValueObject();
		}
	}
	
	/**
	 * Reads the activity behind the instance; when USASEQCODBAR is true, the text is cut before
	 * the first SEPSEQCODBAR, e.g. "123-7" with "-" becomes "123". A separator that is absent or
	 * at position 0 leaves the text unchanged, as does a missing instance.
	 */
	private String formataCodigoBarras(BigDecimal codProd, String codBarras, BigDecimal idiatv) throws Exception {
		String separador = null;
		
		try {
			DynamicVO instanciaAtividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[] {idiatv});
			DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
			
			if (atividadeVO != null && atividadeVO.asBoolean("USASEQCODBAR")) {
				separador = atividadeVO.asString("SEPSEQCODBAR");
			}
		} catch(FinderException i) {}

		if (separador != null) {
			int index = codBarras.indexOf(separador);
			if (index > 0) {
				codBarras = codBarras.substring(0, index);
			}
		}
		
		return codBarras;
	}

	/**
	 * The open header is the one for this activity and operator with no DHFINCONF; the first one
	 * found is used, and null means none is open.
	 */
	private BigDecimal getIdConferenciaAtual(BigDecimal idiatv, BigDecimal codExec) throws Exception {
		BigDecimal nuConf = null;
		
		Collection<DynamicVO> conferenciasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoConfProducao", "this.IDIATV = ? AND this.CODUSUCONF = ? AND this.DHFINCONF IS NULL", new Object[] {idiatv, codExec}));
		
		if(conferenciasVO.size() > 0) {
			nuConf = conferenciasVO.iterator().next().asBigDecimal("NUCONF");
		}

		return nuConf;
	}
	
	/**
	 * Creates a header started now with status A and returns the NUCONF read back from the created
	 * entity.
	 */
	private BigDecimal criarConferencia(BigDecimal idiatv, BigDecimal codExec) throws Exception, PersistenceException {
		DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoConfProducao");
		conferenciaVO.setProperty("CODUSUCONF", codExec);
		conferenciaVO.setProperty("IDIATV", idiatv);
		conferenciaVO.setProperty("CODUSUCONF", codExec);
		conferenciaVO.setProperty("DHINICONF", TimeUtils.getNow());
		conferenciaVO.setProperty("STATUS", "A");
		conferenciaVO = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoConfProducao", (EntityVO) conferenciaVO).getValueObject();
		return conferenciaVO.asBigDecimal("NUCONF");
	}

	/**
	 * Finaliza a conferência em aberto do operador na atividade.
	 * @param idiatv
	 * @param codExec
	 * @return número da conferência finalizada
	 * @throws Exception
	 */
	public BigDecimal finalizarConferenciaAtual(BigDecimal idiatv, BigDecimal codExec) throws Exception {
		// A finished activity is rejected. Having no open header and having an open header with no
		// items both throw the same message.
		DynamicVO instanciaAtvidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[] {idiatv});
		
		if (instanciaAtvidadeVO.asTimestamp("DHFINAL") != null) {
			throw new Exception("Impossível finalizar a conferência, a atividade " + instanciaAtvidadeVO.asBigDecimal("IDIATV") + " já foi finalizada.");
		}

		BigDecimal nuconf = getIdConferenciaAtual(idiatv, codExec);
		if (nuconf != null) {
			Collection<DynamicVO> itensConferenciaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemConferenciaProducao", "this.NUCONF = ?", new Object[] {nuconf}));

			if (itensConferenciaVO.size() == 0) {
				throw new Exception(I18nServerSideBundle.getString("msgNaoPossivelFinalizarConferenciaSemItens", ConferenciaHelper.class));
			}

			// Loaded as a persistent entity so setValueObject writes DHFINCONF and status F.
			// Afterwards getIdConferenciaAtual no longer finds it, and the next registrarProduto
			// opens a new header.
			PersistentLocalEntity conferenciaPLE = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConfProducao", new Object[] {nuconf});
			DynamicVO conferenciaVO = (DynamicVO)conferenciaPLE.getValueObject();
			conferenciaVO.setProperty("DHFINCONF", TimeUtils.getNow());
			conferenciaVO.setProperty("STATUS", "F");
			conferenciaPLE.setValueObject((EntityVO)conferenciaVO);
		} else {
			throw new Exception(I18nServerSideBundle.getString("msgNaoPossivelFinalizarConferenciaSemItens", ConferenciaHelper.class));
		}

		return nuconf;
	}
	
	public BigDecimal criarApontamento(BigDecimal nuconf, BigDecimal codExec) throws Exception {
		// The posting is created from the given header before any header is linked to it.
		ApontamentoHelper apontamentoHelper = new ApontamentoHelper(dwfEntityFacade.getJdbcWrapper());
		BigDecimal nuapo = apontamentoHelper.criarApontamentoConferencia(codExec, nuconf);
		
		DynamicVO cabecalhoConferenciaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConfProducao", new Object[] {nuconf});
		BigDecimal idiatv = cabecalhoConferenciaVO.asBigDecimal("IDIATV");
		
		// Every finished, unlinked header of the same activity gets this posting, not only nuconf;
		// e.g. finished counts from three operators all share one NUAPO. Linking happens before
		// confirmation and the APONTAMENTO_PA stock operations.
		Collection<PersistentLocalEntity> conferenciasVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoConfProducao", "this.IDIATV = ? AND this.STATUS = 'F' AND this.NUAPO IS NULL", new Object[] {idiatv}));

		for(PersistentLocalEntity persistentLocalEntity : conferenciasVO) {
			DynamicVO valueObject = (DynamicVO)persistentLocalEntity.getValueObject();
			valueObject.setProperty("NUAPO", nuapo);
			persistentLocalEntity.setValueObject((EntityVO) valueObject);
		}
		
		apontamentoHelper.confirmarApontamento(nuapo, true);
		OperacoesEstoqueHelper operacoesEstoqueHelper = new OperacoesEstoqueHelper(dwfEntityFacade.getJdbcWrapper());
		operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, nuapo, MomentoOperacaoEstoque.APONTAMENTO_PA);
		return nuapo;
	}
	
	public Integer getQtdConferenciasConcluidas(BigDecimal idiatv) throws Exception {
		Integer qtd = 0;
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		
		// COUNT DISTINCT skips nulls, so this is the number of different postings already made
		// from the activity's counts; it is 0 when there are none.
		nativeSql.appendSql("SELECT COUNT(DISTINCT NUAPO) AS QTD FROM TPRCONF WHERE IDIATV = :IDIATV");
		nativeSql.setNamedParameter("IDIATV", idiatv);
		ResultSet rs = nativeSql.executeQuery();
		
		if (rs.next()) {
			qtd = rs.getInt("QTD");
			
		}
		
		rs.close();
		return qtd;
	}
	
	/**
	 * Verifica se existe ao menos uma conferência da atividade ainda sem apontamento.
	 * @param idiatv
	 * @return
	 * @throws Exception
	 */
	public StatusConferencia getStatusConferencia(BigDecimal idiatv) throws Exception {
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		
		// Counts the activity's headers without a posting, open or finished; zero gives
		// NAO_INICIADA and any other count gives EM_ANDAMENTO.
		nativeSql.appendSql("SELECT COUNT(*) AS COUNT FROM TPRCONF WHERE IDIATV = :IDIATV AND NUAPO IS NULL");
		nativeSql.setNamedParameter("IDIATV", idiatv);
		ResultSet rs = nativeSql.executeQuery();
		
		int qtdApontamentosNaoConcluidos = 0;
		if (rs.next()) {
			qtdApontamentosNaoConcluidos = rs.getInt("COUNT");
		}
		rs.close();
		StatusConferencia status = null;
		
		if(qtdApontamentosNaoConcluidos == 0) {
			status = StatusConferencia.NAO_INICIADA;
		} else {
			status = StatusConferencia.EM_ANDAMENTO;
		}
		
		return status;
	}
}
