/*
 * Turns the stock operations configured for one production activity into notes built by
 * GeradorNotasOperacoesEstoqueHelper, and records what each note moved. executar is the entry
 * point: it loads the operations for the activity and moment, creates the note generator, and
 * sends each operation to a generator method chosen by TIPOITENS. Those methods gather materials,
 * subproducts, finished products or loss (refugo) from apontamentos, order lists or repository
 * balances, group them into note items, create the note and then write RegistroOperacaoEstoque,
 * FaturamentoDeApontamento and series rows. Every division uses one shared 64-digit context, and
 * several static helpers, such as the alternative-material allocation, are public for callers
 * outside executar. geradorNotas is assigned only in executar, so the note-creating methods rely
 * on executar having run first.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.dwfdata.listeners.OperacoesEstoqueListener;
import br.com.meldaria.mgeprod.model.helper.BaixaApontamentoHelper.Apontamento;
import br.com.meldaria.mgeprod.model.helper.BaixaApontamentoHelper.BaixaPorPA;
import br.com.meldaria.mgeprod.model.helper.BaixaApontamentoHelper.ResumoBaixaPorPA;
import br.com.meldaria.mgeprod.model.helper.GeradorNotasOperacoesEstoqueHelper.ResumoPA;
import br.com.meldaria.mgeprod.model.helper.GeradorNotasOperacoesEstoqueHelper.ResumoPA.FaturamentoApontamentoBean;
import br.com.meldaria.mgeprod.model.utils.AgrupadorMateriasPrimasPorProdutoAcabado;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Instance state is the identifiers given to the constructor, the JDBC wrapper every query runs
 * on, the entity facade, the note generator set in executar and two statements that are prepared
 * on first use and then reused.
 */
public class OperacoesEstoqueAtividade
{

	/**
	 * Key of the CabecalhoInstanciaProcesso row; bound as IDIPROC in most queries and finders of
	 * the instance methods.
	 */
	private BigDecimal idiproc;
	/**
	 * Selects the OperacoesEstoque rows and the Atividade row, is the activity whose loss is read,
	 * and is written as IDEFX on each operation record.
	 */
	private BigDecimal idefx;
	/**
	 * Key of the InstanciaAtividade row that executar loads; written as IDIATV on each operation
	 * record.
	 */
	private BigDecimal idiatv;
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;
	/**
	 * Apontamento whose ApontamentoPA rows drive the PA, subproduct and loss notes; stored on
	 * operation records only when quando is APONTAMENTO_PA.
	 */
	private BigDecimal nuapo;
	/**
	 * Moment of execution: its getValor() filters operations by QUANDO, and the PA and subproduct
	 * generators refuse to run unless it is APONTAMENTO_PA.
	 */
	private MomentoOperacaoEstoque quando;
	/**
	 * Shared by every division and multiplication that spreads a quantity over an apontamento, so
	 * results keep 64 significant digits and round half up before any later rounding by product
	 * decimals.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Created per executar call from the request context, company, order and task instance; the
	 * note-creating helpers below dereference it without checking.
	 */
	private GeradorNotasOperacoesEstoqueHelper geradorNotas;
	/**
	 * Built on first use by getCodLocalBaixaMP with statement reuse on, so repeated location
	 * lookups within one instance share one prepared statement.
	 */
	private NativeSql queLocalBaixaMP;
	/**
	 * Built on first use by getCodLocalSubproduto, with the same reuse pattern as queLocalBaixaMP.
	 */
	private NativeSql queLocalSubproduto;
	
	/**
	 * Read from the parameter "com.utiliza.local" in the first constructor; when false, materials
	 * and subproducts keep location zero and no location lookup or location error happens.
	 */
	private boolean paramUtilizaLocal;
	NativeSql sqlBuscaMPAlternativasMpPrincipal;
	NativeSql sqlBuscaTotalNecessidadeMpPrincipal;

	/**
	 * Captures the identifiers for one activity execution and reads the location parameter once,
	 * so later parameter changes do not affect this instance.
	 */
	public OperacoesEstoqueAtividade( BigDecimal idiproc, BigDecimal idefx, BigDecimal idiatv, BigDecimal nuapo, MomentoOperacaoEstoque quando, JdbcWrapper jdbc ) throws Exception
	{
		this.idiproc = idiproc;
		this.idefx = idefx;
		this.jdbc = jdbc;
		this.idiatv = idiatv;
		this.nuapo = nuapo;
		this.quando = quando;
		this.entityFacade = EntityFacadeFactory.getDWFFacade();
		this.paramUtilizaLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
	}

	public OperacoesEstoqueAtividade( BigDecimal idiproc, BigDecimal idefx, JdbcWrapper jdbc )
	{
		this.idiproc = idiproc;
		this.jdbc = jdbc;
		this.entityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * One material line for a finished product; the same instance is passed through grouping and
	 * the alternative allocation, both of which overwrite qtdmistura in place.
	 */
	public static class MPBean
	{
		public ProdutoControle produto;
		/**
		 * Quantity to move in codvol units; agruparListaMP and vinculaMateriaPrimaAlternativa
		 * replace it, so a bean must not be shared between lists that need the original value.
		 */
		public BigDecimal qtdmistura;
		public String codvol;
		public BigDecimal codlocalorig;
		public String tipoUso;		
		/**
		 * Set from FIXAQTDAPO equal to "S" in getMateriasPrimasPA; the four-argument constructor
		 * leaves it false.
		 */
		public boolean fixarQtdApontada;
		public BigDecimal qtdProporcao;
		
		
		public MPBean( ProdutoControle produto, String codvol, BigDecimal qtd, BigDecimal codlocalorig, String tipoUso )
		{
			this.produto = produto;
			this.codvol = codvol;
			this.codlocalorig = codlocalorig;
			this.qtdmistura = qtd;
			this.tipoUso = tipoUso;
			this.fixarQtdApontada = false;
		}
		public MPBean( ProdutoControle produto, String codvol, BigDecimal qtd, BigDecimal codlocalorig, String tipoUso, boolean fixarQtdApontada )
		{
			this(produto,codvol,qtd,codlocalorig,tipoUso);
			this.fixarQtdApontada = fixarQtdApontada; 
		}
	}
	
	/**
	 * Alternative material for a principal MP. When several alternatives share a CONJUNTO, the
	 * first one read becomes the head and the others are kept in its itensConjunto, receiving
	 * quantities in proportion to the head.
	 */
	public static class MaterialAlternativo extends MPBean {
		/**
		 * Factor from the QTD column: a quantity in principal-material units times qtdUnitaria
		 * gives the quantity of this alternative, and the reverse division is used to split
		 * conjunto members.
		 */
		public BigDecimal qtdUnitaria;
		public BigDecimal conjunto;
		/**
		 * Members of the same conjunto as this head; filled only on the head, never on the members
		 * themselves.
		 */
		public List<MaterialAlternativo> itensConjunto = new ArrayList<MaterialAlternativo>();

		public MaterialAlternativo( ProdutoControle produto, String codvol, BigDecimal qtd, BigDecimal codlocalorig, String tipoUso )
		{
			super(produto, codvol, qtd, codlocalorig, tipoUso);
		}

		public void addItemConjunto(MaterialAlternativo mp){
			this.itensConjunto.add(mp);
		}
		
		public List<MaterialAlternativo> getItensConjunto(){
			return this.itensConjunto;
		}
		
	}

	/**
	 * Finished product (or loss subproduct) with the base quantity written to operation records.
	 * It does not override equals or hashCode, so as a HashMap key it is matched by identity and
	 * two beans for the same product stay separate.
	 */
	public class PABean
	{
		public BigDecimal codProdPA;
		public String controle;
		public BigDecimal qtdBase;

		public PABean( BigDecimal codprod, String controle, BigDecimal qtd )
		{
			this.codProdPA = codprod;
			this.controle = controle;
			this.qtdBase = qtd;
		}
		
		/**
		 * Accumulates loss quantity when getListaRefugo meets the same product:control key again;
		 * throws NullPointerException if qtdBase was created null.
		 */
		public void addQtdBase(BigDecimal qtd){
			this.qtdBase = this.qtdBase.add(qtd);
		}
	}

	/**
	 * Groups in two passes: first per PA through AgrupadorMateriasPrimasPorProdutoAcabado by code
	 * and unit, then across all PAs by product, control, unit and origin location. Example: PA 1
	 * needs 4 of product 10, control " ", unit KG, location 5, and PA 2 needs 3 of the same,
	 * giving one bean with 7. The first bean of a key is kept and its qtdmistura is increased in
	 * place.
	 */
	private Collection<MPBean> agruparListaMP( HashMap<PABean, ArrayList<MPBean>> listaMPPorPA ) throws Exception {
		Collection<MPBean> agrupados = new HashSet<MPBean>();
		
		for (Map.Entry<PABean, ArrayList<MPBean>> entry : listaMPPorPA.entrySet()) {
			ArrayList<MPBean> listaMPBeanPA = entry.getValue();
			AgrupadorMateriasPrimasPorProdutoAcabado agrupador = new AgrupadorMateriasPrimasPorProdutoAcabado(listaMPBeanPA);
			agrupados.addAll(agrupador.agruparListaMPCodVol());
		}
		
		// Agrupa depois de todos os PAs
		Map<String, MPBean> agrupadosPorMP = new HashMap<String, MPBean>();
		// The key includes codlocalorig, so the same material from two locations yields two note
		// items instead of one.
		for ( MPBean mpBeanPA : agrupados )
		{
			String key = mpBeanPA.produto.getCodProd() + ":" + mpBeanPA.produto.getControle() + ":" + mpBeanPA.codvol + ":" + mpBeanPA.codlocalorig;
			MPBean mpBeanAgrupado = agrupadosPorMP.get( key );
			if ( mpBeanAgrupado == null )
			{
				agrupadosPorMP.put( key, mpBeanPA );
			}
			else
				mpBeanAgrupado.qtdmistura = mpBeanAgrupado.qtdmistura.add( mpBeanPA.qtdmistura );
		}

		return agrupadosPorMP.values();
	}

	/**
	 * True when TPRMER has at least one row for the order and repository with CODCPM 0 and SINAL
	 * 1; getListaMPPorPA uses this to choose between repository balances and the quantities
	 * planned for the order.
	 */
	private boolean existeMovimentacaoRepositorio( BigDecimal idIProc, BigDecimal idRpa ) throws Exception
	{
		NativeSql sql = null;
		try
		{
			sql = new NativeSql( jdbc );
			sql.appendSql( "SELECT COUNT(1) FROM TPRMER WHERE IDIPROC = :IDIPROC AND IDRPA = :IDRPA AND CODCPM = 0 AND SINAL = 1" );
			sql.setNamedParameter( "IDIPROC", idIProc );
			sql.setNamedParameter( "IDRPA", idRpa );
			ResultSet rset = sql.executeQuery();
			if ( !rset.next() )
				return false;
			return rset.getInt( 1 ) > 0;
		}
		finally
		{
			NativeSql.releaseResources( sql );
		}
	}

	/**
	 * Looks up the order-level stock location for a subproduct; returns zero when there is no row
	 * or the column is null, leaving the fallback choice to addSubproduto.
	 */
	private BigDecimal getCodLocalSubproduto( BigDecimal idiproc, BigDecimal codProdMP ) throws Exception {
		if (queLocalSubproduto == null) {
			queLocalSubproduto = new NativeSql( jdbc, getClass(), "OperacoesEstoqueHelper_queLocalSubproduto.sql" );
			queLocalSubproduto.setReuseStatements(true);
		}
		
		queLocalSubproduto.setNamedParameter("IDIPROC", idiproc);
		queLocalSubproduto.setNamedParameter("CODPRODSP", codProdMP);
		
		ResultSet rset = queLocalSubproduto.executeQuery();
		BigDecimal result = BigDecimal.ZERO;
		if (rset.next()) {
			result = BigDecimalUtil.getValueOrZero( rset.getBigDecimal( 1 ) );
		}
		rset.close();
		return result;
	}
	
	/**
	 * Subproduct line for a note; qtdmistura is summed in place by agruparListaSP.
	 */
	public static class SubprodutoBean
	{
		public ProdutoControle produto;
		public BigDecimal qtdmistura;
		public String codvol;
		public BigDecimal codlocalorig;

		public SubprodutoBean( ProdutoControle produto, String codvol, BigDecimal qtd, BigDecimal codlocalorig )
		{
			this.produto = produto;
			this.codvol = codvol;
			this.codlocalorig = codlocalorig;
			this.qtdmistura = qtd;
		}
	}

	/**
	 * Resource line returned by getRecursosPA; qtdApontada starts at zero there, and codWcp is
	 * copied from the caller.
	 */
	public static class RecursosBean
	{
		public BigDecimal codCre;
		public BigDecimal codWcp;
		public BigDecimal qtdApontada;
		public BigDecimal qtdUtilizacao;
		public String unidade;

		public RecursosBean( BigDecimal codCre, BigDecimal codWcp, BigDecimal qtdApontada, BigDecimal qtdUtilizacao, String unidade )
		{
			this.codCre = codCre;
			this.codWcp = codWcp;
			this.qtdApontada = qtdApontada;
			this.qtdUtilizacao = qtdUtilizacao;
			this.unidade = unidade;
		}
	}

	/**
	 * Holds machine, human-resource and equipment codes side by side with no behaviour of its own.
	 */
	public static class ItensRecursosBean
	{
		public BigDecimal codMqp;
		public BigDecimal codRhp;
		public BigDecimal nuEqp;

		public ItensRecursosBean( BigDecimal codMqp, BigDecimal codRhp, BigDecimal nuEqp )
		{
			this.codMqp = codMqp;
			this.codRhp = codRhp;
			this.nuEqp = nuEqp;
		}
	}

	/**
	 * Service item derived from resource use in addRecurso; its product control is always " " and
	 * its location zero.
	 */
	public static class ServicoRWCBean
	{
		public ProdutoControle produto;
		public BigDecimal qtd;
		public String codvol;
		public BigDecimal codlocalorig;

		public ServicoRWCBean( ProdutoControle produto, String codvol, BigDecimal qtd, BigDecimal codlocalorig )
		{
			this.produto = produto;
			this.codvol = codvol;
			this.codlocalorig = codlocalorig;
			this.qtd = qtd;
		}
	}

	/**
	 * For every apontamento of one PA, reads the materials consumed by it (filtered by the
	 * operation's TIPOMATERIAL), scales each to the quantity written off from that apontamento,
	 * resolves its write-off location and adds it to resumoPA together with the apontamento
	 * number, sequence and written-off quantity.
	 */
	private void addMaterial( BigDecimal idiproc, DynamicVO operacaoEstoqueVO, NativeSql sqlBuscaMateriaisMPs, 
							  BaixaApontamentoHelper.ResumoBaixaPorPA resumoBaixaPorPA, ResumoPA resumoPA, BigDecimal qtdFinal ) throws Exception
	{	
		for ( BaixaApontamentoHelper.BaixaPorApontamento baixaPorApontamento : resumoBaixaPorPA.getApontamentos() )
		{
			BaixaApontamentoHelper.Apontamento apontamento = baixaPorApontamento.getApontamento();
			sqlBuscaMateriaisMPs.setNamedParameter( "CODPRODPA", apontamento.getCodProdPA() );
			sqlBuscaMateriaisMPs.setNamedParameter( "CONTROLEPA", apontamento.getControlePA() );
			sqlBuscaMateriaisMPs.setNamedParameter( "NUAPO", apontamento.getNuApontamento() );
			sqlBuscaMateriaisMPs.setNamedParameter( "SEQAPA", apontamento.getSeqApontamento() );
			sqlBuscaMateriaisMPs.setNamedParameter( "TIPOMATERIAL", operacaoEstoqueVO.asString( "TIPOMATERIAL" ) );
			ResultSet result = sqlBuscaMateriaisMPs.executeQuery();
			
			while ( result.next() )
			{
				BigDecimal codProdMP = result.getBigDecimal( "CODPRODMP" );
				// Quantity of the PA written off from this apontamento, as decided by
				// BaixaApontamentoHelper; it is both the multiplier for the material quantity and
				// the billed quantity recorded on the summary.
				BigDecimal qtdFat = BigDecimal.valueOf(baixaPorApontamento.getQtdBaixa());
				String controleMP = result.getString( "CONTROLEMP" );
				double qtdApontada = apontamento.getQtdApontada();
				// se o material consome refugo, soma a perda a quantidade apontada
				Collection<DynamicVO> lstMP = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ListaMateriaisAtividade", "this.IDEFX = ? AND this.CODPRODMP = ? AND nullValue(this.CONTROLEMP, ' ') = ?", new Object[] { result.getString("IDEFX"), codProdMP, controleMP }));
				// Only the first ListaMateriaisAtividade row matching the activity, material and
				// control is consulted; when none is found the loss is not added.
				if (lstMP != null && !lstMP.isEmpty()){
					DynamicVO mpVO = lstMP.iterator().next();
					if ("S".equals(mpVO.asString("CONSUREFUGO"))){
						qtdApontada += apontamento.getQtdPerda();
					}
				}
				// Material quantity per reported unit times the quantity written off from this
				// apontamento, computed with 64 digits and then passed through a double. Example:
				// QTD 12, reported 10, loss 2 with CONSUREFUGO 'S' gives 12 / 12 × 5 written off = 5.
				// Without refugo consumption it is 12 / 10 × 5 = 6. A zero divisor throws ArithmeticException.
				BigDecimal qtd = BigDecimal.valueOf( result.getBigDecimal( "QTD" ).divide( BigDecimal.valueOf( qtdApontada ), mathCtx ).multiply( qtdFat, mathCtx ).doubleValue() );
				BigDecimal codLocalBaixaMP = BigDecimal.ZERO;
				
				// The location is resolved only for materials whose product has USALOCAL "S";
				// otherwise codLocalBaixaMP stays zero and goes into the bean as such.
				if (paramUtilizaLocal) {
					DynamicVO materiaPrimaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[]{codProdMP} );
					if ("S".equals(materiaPrimaVO.asString("USALOCAL"))) {
						BigDecimal codProdLocalBaixaMP = codProdMP;
						// When the consumed material is registered on the order as an alternative
						// for this PA, the location is looked up with the code of the principal
						// material it replaces, because the order's location list is kept per
						// principal.
						Collection<DynamicVO> lstMaterialAlternativoOP = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemMateriaPrimaAlternativa",
									"this.IDIPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.CODPRODMPALT = ? AND this.CONTROLEMPALT = ?",
									new Object[] {idiproc, apontamento.getCodProdPA(), apontamento.getControlePA(), codProdMP, controleMP}));
						
						if (lstMaterialAlternativoOP != null && !lstMaterialAlternativoOP.isEmpty()) {
							DynamicVO materialAlternativoOP = lstMaterialAlternativoOP.iterator().next();
							codProdLocalBaixaMP = materialAlternativoOP.asBigDecimal("CODPRODMP");									
						}
						
						// Busca o local de baixa definido na ordem; se nao houver, usa o da operacao ou o local de manufatura do processo
						codLocalBaixaMP = getCodLocalBaixaMP(idiproc, codProdLocalBaixaMP, BigDecimal.valueOf(apontamento.getCodProdPA()), apontamento.getControlePA());
						
						if (codLocalBaixaMP.doubleValue() == 0) {
							codLocalBaixaMP = operacaoEstoqueVO.asBigDecimalOrZero("CODLOCALBAIXAMP");
							if (codLocalBaixaMP.doubleValue() == 0) {
								DynamicVO elementoAtividadeVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO( "ElementoFluxo", apontamento.getIdAtividade() );
								codLocalBaixaMP = elementoAtividadeVO.asBigDecimalOrZero("ProcessoProdutivo.CODLOCALMANUFATURA");
								
							}
						}
						// Reached after all three fallbacks returned zero, so a
						// location-controlled material with no configured location stops the whole
						// note instead of moving stock from location zero.
						if (codLocalBaixaMP.doubleValue() == 0) {
							throw new Exception("Imposs\u00edvel determinar o local de baixa da MP.");
						}
					}	
				}
				
				ProdutoControle produtoMP = new ProdutoControle( codProdMP, controleMP );
				MPBean mpBean = new MPBean( produtoMP, result.getString( "CODVOL" ), qtd, codLocalBaixaMP, result.getString( "TIPOUSO" ) );
				// The NUAPO and SEQAPA from the material row, not from the apontamento object,
				// identify the billed apontamento.
				resumoPA.addMaterial( mpBean, result.getBigDecimal( "NUAPO" ),  result.getBigDecimal( "SEQAPA" ), qtdFat );
				
			}
		}
	}
	
	/**
	 * Adds the loss materials of one apontamento to each summary in listResumoRefugo. The query
	 * parameters come only from the apontamento, so every summary in the collection receives the
	 * same material rows; getListaRefugo calls this once per apontamento with all summaries
	 * gathered so far.
	 */
	private void addMaterialRefugo(	BigDecimal idiproc, DynamicVO operacaoEstoqueVO, Apontamento apontamento, Collection<ResumoPA> listResumoRefugo ) throws Exception {
		
		// A new NativeSql per call, but the statement id lets the wrapper reuse a cached prepared
		// statement across calls.
		NativeSql sqlBuscaMateriaisRefugo = new NativeSql( jdbc, getClass(), "OperacoesEstoqueHelper_queBuscaMateriaisRefugo.sql" );
		sqlBuscaMateriaisRefugo.setReuseStatements( true );
		sqlBuscaMateriaisRefugo.setIdStatementFromCache("OperacoesEstoqueAtividade_sqlBuscaMateriaisRefugo");
		
		for ( ResumoPA resumoPARefugo : listResumoRefugo ) {
			
			sqlBuscaMateriaisRefugo.setNamedParameter("CODPRODPA", apontamento.getCodProdPA());
			sqlBuscaMateriaisRefugo.setNamedParameter("CONTROLEPA", apontamento.getControlePA());
			sqlBuscaMateriaisRefugo.setNamedParameter("IDIPROC", idiproc);
			sqlBuscaMateriaisRefugo.setNamedParameter("TIPOMATERIAL", operacaoEstoqueVO.asString("TIPOMATERIAL"));
			ResultSet result = sqlBuscaMateriaisRefugo.executeQuery();
			
			while(result.next()){
				
				BigDecimal codProdMP = result.getBigDecimal("CODPRODMP");
				String controleMP = result.getString("CONTROLEMP");
				BigDecimal codLocalBaixaMP = BigDecimal.ZERO;
				
				// Same location resolution as addMaterial, with its own error text so loss
				// failures can be told apart.
				if (paramUtilizaLocal) {
					DynamicVO materiaPrimaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[]{codProdMP} );
					if ("S".equals(materiaPrimaVO.asString("USALOCAL"))) {
						BigDecimal codProdLocalBaixaMP = codProdMP;
						Collection<DynamicVO> lstMaterialAlternativoOP = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemMateriaPrimaAlternativa",
									"this.IDIPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.CODPRODMPALT = ? AND this.CONTROLEMPALT = ?",
									new Object[] {idiproc, apontamento.getCodProdPA(), apontamento.getControlePA(), codProdMP, controleMP}));
						
						if (lstMaterialAlternativoOP != null && !lstMaterialAlternativoOP.isEmpty()) {
							DynamicVO materialAlternativoOP = lstMaterialAlternativoOP.iterator().next();
							codProdLocalBaixaMP = materialAlternativoOP.asBigDecimal("CODPRODMP");									
						}
						
						// Busca o local de baixa definido na ordem; se nao houver, usa o da operacao ou o local de manufatura do processo
						codLocalBaixaMP = getCodLocalBaixaMP(idiproc, codProdLocalBaixaMP, BigDecimal.valueOf(apontamento.getCodProdPA()), apontamento.getControlePA());
						
						if (codLocalBaixaMP.doubleValue() == 0) {
							codLocalBaixaMP = operacaoEstoqueVO.asBigDecimalOrZero("CODLOCALBAIXAMP");
							if (codLocalBaixaMP.doubleValue() == 0) {
								DynamicVO elementoAtividadeVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO( "ElementoFluxo", apontamento.getIdAtividade() );
								codLocalBaixaMP = elementoAtividadeVO.asBigDecimalOrZero("ProcessoProdutivo.CODLOCALMANUFATURA");
								
							}
						}
						if (codLocalBaixaMP.doubleValue() == 0) {
							throw new Exception("Imposs\u00edvel determinar o local de baixa da MP.(Refugo)");
						}
					}	
				}
				
				// Starts as the apontamento's loss quantity; with a matching
				// ListaMateriaisAtividade row it becomes loss times QTDMISTURA, for example loss 4
				// and mixture 0.25 give 1. Without a row the raw loss is moved.
				BigDecimal perdaCalculada = BigDecimal.valueOf(apontamento.getQtdPerda());
				
				// considera a quantidade de mistura da materia prima
				Collection<DynamicVO> mpRefugoCollection = entityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("ListaMateriaisAtividade", "this.CODPRODMP = ? AND nullValue(this.CONTROLEMP, ' ') = ? AND this.IDEFX = ?",
								new Object[]{codProdMP, controleMP, result.getBigDecimal("IDEFX")}
						)
				);
				if (mpRefugoCollection !=null && !mpRefugoCollection.isEmpty()){
					DynamicVO mpRefugo = mpRefugoCollection.iterator().next();
					perdaCalculada = perdaCalculada.multiply(mpRefugo.asBigDecimal("QTDMISTURA"));
				}
				
				ProdutoControle produtoMP = new ProdutoControle( codProdMP, controleMP );
				MPBean mpBean = new MPBean( produtoMP, result.getString( "CODVOL" ), perdaCalculada, codLocalBaixaMP, result.getString( "TIPOUSO" ) );
				// Billed quantity zero: loss materials carry the apontamento reference but do not
				// count as PA quantity written off.
				resumoPARefugo.addMaterial( mpBean, new BigDecimal( apontamento.getNuApontamento() ), result.getBigDecimal( "SEQAPA" ), BigDecimal.ZERO );
			}
			result.close();
		}
	}

	/**
	 * Subproduct counterpart of addMaterial: for each apontamento of one PA, the finder supplies
	 * the subproducts reported with it, each scaled to the written-off quantity, rounded by
	 * product decimals and placed at its resolved location.
	 */
	private void addSubproduto( BigDecimal idiproc, DynamicVO operacaoEstoqueVO, FinderWrapper finderSPs, BaixaApontamentoHelper.ResumoBaixaPorPA resumoBaixaPorPA, ResumoPA resumoPA ) throws Exception
	{
		for ( BaixaApontamentoHelper.BaixaPorApontamento baixaPorApontamento : resumoBaixaPorPA.getApontamentos() )
		{
			BaixaApontamentoHelper.Apontamento apontamento = baixaPorApontamento.getApontamento();
			finderSPs.setFinderArguments( new Object[] { apontamento.getNuApontamento(), apontamento.getSeqApontamento() } );
			for ( DynamicVO apontamentoSPVO : entityFacade.findByDynamicFinderAsVO( finderSPs ) )
			{
				BigDecimal qtdFat = BigDecimal.valueOf(baixaPorApontamento.getQtdBaixa());
				
				// Example: 4 reported of a subproduct for 8 of PA with 2 written off gives 4 / 8 ×
				// 2 = 1. Unlike addMaterial the value stays BigDecimal and loss is never added to
				// the divisor; a reported quantity of zero throws ArithmeticException.
				BigDecimal qtd = apontamentoSPVO.asBigDecimal( "QTD" ).divide(BigDecimal.valueOf(apontamento.getQtdApontada()), mathCtx ).multiply(qtdFat,mathCtx);
				
				BigDecimal qtdAjustado = ProducaoUtils.getValorArredondadoPorDecQtd(apontamentoSPVO.asBigDecimal( "CODPRODSP" ),qtd);
				
				BigDecimal codLocalBaixaSP = BigDecimal.ZERO;
				// Location order: the order's subproduct location, then the operation's
				// CODLOCALORIG; if both are zero the note is refused for that subproduct.
				if (paramUtilizaLocal) {
					DynamicVO subprodutoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[]{apontamentoSPVO.asBigDecimal( "CODPRODSP" )} );
					if ("S".equals(subprodutoVO.asString("USALOCAL"))) {
						codLocalBaixaSP = getCodLocalSubproduto(idiproc, apontamentoSPVO.asBigDecimal( "CODPRODSP" ));
						if (codLocalBaixaSP.doubleValue() == 0) {
							codLocalBaixaSP = operacaoEstoqueVO.asBigDecimalOrZero("CODLOCALORIG");
						}
						if (codLocalBaixaSP.doubleValue() == 0) {
							throw new Exception("Imposs\u00edvel determinar o local de estoque para o Subproduto " + subprodutoVO.asBigDecimal("CODPROD") + ".");
						}
					}		
				}
				ProdutoControle produtoSP = new ProdutoControle( apontamentoSPVO.asBigDecimal( "CODPRODSP" ), apontamentoSPVO.asString( "CONTROLESP" ) );
				SubprodutoBean spBean = new SubprodutoBean( produtoSP, apontamentoSPVO.asString( "CODVOL" ), qtdAjustado, codLocalBaixaSP );
				resumoPA.addSubproduto( spBean, apontamentoSPVO.asBigDecimal( "NUAPO" ),  apontamentoSPVO.asBigDecimal( "SEQAPA" ), qtdFat );
			}
		}
	}

	/**
	 * Turns resource time reported on each apontamento into service items, using the category's
	 * service product and unit, scaled to the written-off PA quantity.
	 */
	private void addRecurso(	BigDecimal idiproc, DynamicVO operacaoEstoqueVO, FinderWrapper finderServicosRecursoWC, 
			BaixaApontamentoHelper.ResumoBaixaPorPA resumoBaixaPorPA, ResumoPA resumoPA ) throws Exception
	{
		for ( BaixaApontamentoHelper.BaixaPorApontamento baixaPorApontamento : resumoBaixaPorPA.getApontamentos() )
		{
			BaixaApontamentoHelper.Apontamento apontamento = baixaPorApontamento.getApontamento();
			finderServicosRecursoWC.setFinderArguments( new Object[] { apontamento.getNuApontamento(), apontamento.getSeqApontamento() } );
			for ( DynamicVO apontamentoRecWCVO : entityFacade.findByDynamicFinderAsVO( finderServicosRecursoWC ) )
			{
				BigDecimal codProd = apontamentoRecWCVO.asBigDecimalOrZero( "CategoriaRecurso.CODSERVAPONTA" ) ;
				// Categories without a service product (null reads as zero) produce no item.
				if ( codProd.compareTo( BigDecimal.ZERO ) == 0 )
					continue;
				BigDecimal qtdFat = BigDecimal.valueOf(baixaPorApontamento.getQtdBaixa());
				// Example: 3 units used for 6 PA reported with 4 written off gives 3 / 6 × 4 = 2;
				// the product passes through a double, as in addMaterial.
				BigDecimal qtd = BigDecimal.valueOf( apontamentoRecWCVO.asBigDecimal( "QTDUTILIZADA" ).divide( BigDecimal.valueOf( apontamento.getQtdApontada() ), mathCtx ).multiply(qtdFat,mathCtx).doubleValue() );
				ServicoRWCBean servicoBean = new ServicoRWCBean( new ProdutoControle( codProd, " " ), apontamentoRecWCVO.asString( "CategoriaRecurso.CODVOL" ), qtd, BigDecimal.ZERO );
				resumoPA.addServicoRWC( servicoBean, apontamentoRecWCVO.asBigDecimal( "NUAPO" ), apontamentoRecWCVO.asBigDecimal( "SEQAPA" ), qtdFat );
			}
		}
	}

	/**
	 * Operations of this flow element for this moment, limited to TIPOEXEC "T" plus "E" when the
	 * activity runs at a third party or "P" otherwise, and ordered by ORDEM so notes are generated
	 * in the configured sequence.
	 */
	private Collection<DynamicVO> buscaOperacoesEstoque(DynamicVO taskInstanceVO) throws Exception
	{
		boolean executadaEmTerceiro = opearcoesEstoqueSaoExecutadasEmTerceiro(taskInstanceVO);
		FinderWrapper finder = new FinderWrapper( "OperacoesEstoque",
				"this.IDEFX = ? AND this.QUANDO = ? AND (this.TIPOEXEC = ? OR this.TIPOEXEC = ?)",
				new Object[] { idefx, quando.getValor(), "T", executadaEmTerceiro ? "E" : "P" } );
		finder.setOrderBy( "this.ORDEM" );
		return entityFacade.findByDynamicFinderAsVO( finder );
	}

	private BigDecimal criarNotasProducao( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipmov, Collection<ResumoPA> listaResumoPA, BigDecimal idproc ) throws Exception {
		return criarNotasProducao(dadosBarramento, operacaoEstoqueVO, tipmov, listaResumoPA, idproc, false);
	}
	/**
	 * Creates the production note first because its NUNOTA is needed for the
	 * FaturamentoDeApontamento rows written right after.
	 */
	private BigDecimal criarNotasProducao( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipmov, Collection<ResumoPA> listaResumoPA, BigDecimal idproc, boolean isRefugo ) throws Exception {
		BigDecimal nunota = geradorNotas.criarNotaProducao(dadosBarramento, listaResumoPA, operacaoEstoqueVO, tipmov, idproc, isRefugo);
		registrarFaturamentoDeApontamento(listaResumoPA, nunota);
		return nunota;
	}

	/**
	 * Writes one FaturamentoDeApontamento per billed apontamento of each summary, tying it to the
	 * note and to the summary's item sequence in that note, with the billed quantity.
	 */
	private void registrarFaturamentoDeApontamento(Collection<ResumoPA> listaResumoPA, BigDecimal nunota) throws Exception
	{
		for ( ResumoPA resumoPA : listaResumoPA )
		{
			for ( FaturamentoApontamentoBean fatBean : resumoPA.getApontamentosFaturados() )
			{
				DynamicVO faturamentoDeApontamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance( "FaturamentoDeApontamento" );
				faturamentoDeApontamentoVO.setProperty( "NUAPO", fatBean.getNuApontamento() );
				faturamentoDeApontamentoVO.setProperty( "SEQAPA", fatBean.getSeqApontamento() );
				faturamentoDeApontamentoVO.setProperty( "NUNOTA", nunota );
				faturamentoDeApontamentoVO.setProperty( "SEQITE", resumoPA.getSequenciaNaNotaProducao() );
				faturamentoDeApontamentoVO.setProperty( "QTD", fatBean.getQtdFat() );
				entityFacade.createEntity( "FaturamentoDeApontamento", (EntityVO) faturamentoDeApontamentoVO );
			}
		}
	}

	/**
	 * Builds one ResumoPA per finished product of apontamento nuapoBase. For each product it loads
	 * that product's apontamentos on the order, lets BaixaApontamentoHelper decide how much of
	 * each is written off, and fills the summary with either subproducts or materials, then
	 * services and CIP tariffs. The subProdutos flag picks the SQL, the billed-quantity column and
	 * the item kind.
	 */
	public Collection<ResumoPA> getListaResumoPA(BigDecimal idiproc, BigDecimal idEfx, BigDecimal nuapoBase, DynamicVO operacaoEstoqueVO, boolean subProdutos) throws Exception
	{
		List<BaixaPorPA> lstBaixaPorPA = new ArrayList<BaixaApontamentoHelper.BaixaPorPA>();
		Map<String, PABean> paBeans = new HashMap<String, PABean>();
		NativeSql sqlApontamentosPA = null;
		NativeSql sqlBuscaMateriais = null;
		FinderWrapper finderMateriais = null;
		FinderWrapper finderServicosRecursoWC = null;
		String nomeCampoQtdFaturada = null;
		
		BigDecimal qtdApontadaFinal = BigDecimal.ONE;
		finderServicosRecursoWC = new FinderWrapper("ApontamentoRecursosWorkCenter", "this.NUAPO = ? AND this.SEQAPA = ?");
		try {
		// Subproducts read billed quantity from QTDFATSP and materials from QTDFAT, so the two
		// note kinds track what was already billed separately.
		if (subProdutos){
			finderMateriais = new FinderWrapper("ApontamentoSubproduto", "this.NUAPO = ? AND this.SEQAPA = ?");
			nomeCampoQtdFaturada = "QTDFATSP";
			sqlApontamentosPA = new NativeSql(jdbc, getClass(), "OperacoesEstoqueHelper_queApontamentoPAsSubprodutos.sql");			
		}else{
			sqlBuscaMateriais = new NativeSql( jdbc, getClass(), "OperacoesEstoqueHelper_queBuscaMateriaisMPs.sql" );
			sqlBuscaMateriais.setReuseStatements( true );
			nomeCampoQtdFaturada = "QTDFAT";
			sqlApontamentosPA = new NativeSql(jdbc, getClass(), "OperacoesEstoqueHelper_queApontamentoPAs.sql");
		}
		
		sqlApontamentosPA.setNamedParameter("IDIPROC", idiproc);		
		sqlApontamentosPA.setReuseStatements(true);
		// The PA rows of the base apontamento decide which products are processed and the quantity
		// each should write off.
		Collection<DynamicVO> apontamentosPABase = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ApontamentoPA", "this.NUAPO = ?", new Object[] { nuapoBase }));
		
		DynamicVO ordemVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
		BigDecimal idProc = ordemVO.asBigDecimal("IDPROC");
		
		BaixaApontamentoHelper helper = new BaixaApontamentoHelper();
		for (DynamicVO apontamentoPAVO : apontamentosPABase) {
			BigDecimal codprodPA = apontamentoPAVO.asBigDecimal("CODPRODPA");
			String controlePA = apontamentoPAVO.asString("CONTROLEPA");
			// Products with neither good nor lost quantity are skipped, so they get no PABean and
			// take no part in baixar.
			BigDecimal qtdApontada = apontamentoPAVO.asBigDecimal("QTDAPONTADA").add(apontamentoPAVO.asBigDecimal("QTDPERDA"));
			if (qtdApontada.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			
			// Handed to addMaterial as qtdFinal, which it leaves unused: starts at one and is
			// overwritten by each product kept.
			qtdApontadaFinal = apontamentoPAVO.asBigDecimal("QTDAPONTADA");
			// Keyed by product and control; a second row for the same pair replaces the first, and
			// the later lookup by resumoBaixaPorPA picks up this bean.
			paBeans.put(codprodPA + ":" + controlePA, new PABean(codprodPA, controlePA, apontamentoPAVO.asBigDecimal("QTDAPONTADA")));
			
			sqlApontamentosPA.setNamedParameter( "CODPRODPA", codprodPA );
			sqlApontamentosPA.setNamedParameter( "CONTROLEPA", controlePA );
			// All apontamentos of this product on the order, with the quantity already billed, are
			// registered in the helper before baixar runs.
			ResultSet rset = sqlApontamentosPA.executeQuery();
			while (rset.next()) {
				BaixaApontamentoHelper.Apontamento apontamento = new BaixaApontamentoHelper.Apontamento();
				apontamento.setCodProdPA(rset.getLong("CODPRODPA"));
				apontamento.setControlePA(rset.getString("CONTROLEPA"));
				apontamento.setDhApontamento(rset.getTimestamp("DHAPO"));
				apontamento.setIdAtividade(rset.getLong("IDEFX"));
				apontamento.setNuApontamento(rset.getLong("NUAPO"));
				apontamento.setSeqApontamento(rset.getInt("SEQAPA"));
				apontamento.setQtdApontada(rset.getDouble("QTDAPONTADA"));
				apontamento.setQtdBaixada(rset.getDouble(nomeCampoQtdFaturada));
				apontamento.setQtdPerda(rset.getDouble("QTDPERDA"));
				helper.addApontamento(apontamento);
			}
			// Requests writing off the reported good quantity (QTDAPONTADA, without loss) of this
			// product.
			lstBaixaPorPA.add(new BaixaPorPA(codprodPA.longValue(), controlePA, apontamentoPAVO.asDouble("QTDAPONTADA")));
			JdbcUtils.closeResultSet( rset );
		}
		
		// The returned list gives, per product, the apontamentos and the quantity written off from
		// each (getQtdBaixa), which the add methods use as qtdFat.
		List<ResumoBaixaPorPA> lstResumoBaixaPorPA = helper.baixar(lstBaixaPorPA);

		Collection<ResumoPA> listaResumoPA = new ArrayList<>();
		for (ResumoBaixaPorPA resumoBaixaPorPA : lstResumoBaixaPorPA) {
			BigDecimal codprodPA = BigDecimal.valueOf(resumoBaixaPorPA.getCodProdPA());
			String controlePA = resumoBaixaPorPA.getControlePA();
			
			PABean paBean = paBeans.get(codprodPA + ":" + controlePA);
			ResumoPA resumoPA = new ResumoPA(paBean, nuapoBase);
			listaResumoPA.add(resumoPA);
			if (subProdutos) {
				// Subproduct notes use sequence zero for every summary, so their
				// FaturamentoDeApontamento rows carry SEQITE 0.
				resumoPA.setSequenciaNaNotaProducao(BigDecimal.ZERO);
				addSubproduto(idiproc, operacaoEstoqueVO, finderMateriais, resumoBaixaPorPA, resumoPA);
			} else {
				addMaterial(idiproc, operacaoEstoqueVO, sqlBuscaMateriais, resumoBaixaPorPA, resumoPA, qtdApontadaFinal);
			}
			// Services and CIP tariffs are added for both note kinds, using the process read from
			// the order.
			addRecurso(idiproc, operacaoEstoqueVO, finderServicosRecursoWC, resumoBaixaPorPA, resumoPA);
			resumoPA.addTarifasCIP(idProc);
		}

		return listaResumoPA;
		} finally {
			NativeSql.releaseResources(sqlApontamentosPA);
			NativeSql.releaseResources(sqlBuscaMateriais);
		}
		
	}
	
	/**
	 * Builds the loss summaries for apontamento nuapoBase on activity idEfx. Each apontamento with
	 * loss adds its refugo subproducts (or, lacking them, the PA itself) as summaries merged by
	 * product and control, and then receives its loss materials through addMaterialRefugo. The
	 * subProdutos argument is not read here.
	 */
	private Collection<ResumoPA> getListaRefugo(BigDecimal idiproc, BigDecimal idEfx, BigDecimal nuapoBase, DynamicVO operacaoEstoqueVO, boolean subProdutos) throws Exception {
		
		NativeSql sqlListaApontamentos = new NativeSql(jdbc, getClass(), "OperacoesEstoqueHelper_queListaApontamentosPorAtividade.sql");
		NativeSql sqlApontamentosRefugos = null;
		ResultSet rsApontamentosPA = null;
		try {
		sqlListaApontamentos.setNamedParameter("IDEFX", idEfx);
		sqlListaApontamentos.setNamedParameter("IDIPROC", idiproc);
		sqlListaApontamentos.setNamedParameter("NUAPO", nuapoBase);
		
		rsApontamentosPA = sqlListaApontamentos.executeQuery();
		
		Map<String, ResumoPA> listaResumoRefugo = new HashMap<String, ResumoPA>();
		
		sqlApontamentosRefugos = new NativeSql(jdbc, getClass(), "OperacoesEstoqueHelper_queApontamentoRefugos.sql");
		ResultSet rset = null;
		sqlApontamentosRefugos.setReuseStatements(true);
		
		while (rsApontamentosPA.next()) {
			BigDecimal codprodPA = rsApontamentosPA.getBigDecimal("CODPRODPA");
			String controlePA = ComercialUtils.trimControleEstoque(rsApontamentosPA.getString("CONTROLEPA"));
			BigDecimal qtdApontadaPerda = rsApontamentosPA.getBigDecimal("QTDPERDA");
			// Apontamentos without loss add nothing; note that QTDPERDA must not be null here or
			// compareTo throws.
			if (qtdApontadaPerda.compareTo(BigDecimal.ZERO) == 0){
				continue;
			}
		
			sqlApontamentosRefugos.setNamedParameter("IDEFX", idEfx);
			sqlApontamentosRefugos.setNamedParameter("IDIPROC", idiproc);
			sqlApontamentosRefugos.setNamedParameter("CODPRODPA", codprodPA);
			sqlApontamentosRefugos.setNamedParameter("CONTROLEPA", controlePA);
			rset = sqlApontamentosRefugos.executeQuery();  
			
			boolean hasSubProduto = false;
			// Each refugo row becomes a product of QTDMISTURA times loss. Example: loss 3 and
			// mixture 2 give 6; a later apontamento with loss 1 for the same key adds 2, for a
			// base of 8. On a repeated key only the base grows; the new summary is dropped.
			while (rset.next()) {
				hasSubProduto = true;
				BigDecimal qtdPerda = rset.getBigDecimal("QTDMISTURA").multiply(qtdApontadaPerda);
				PABean subProdutoBean = new PABean(rset.getBigDecimal("CODPRODSP"), ComercialUtils.trimControleEstoque(rset.getString("CONTROLESP")), qtdPerda);
				ResumoPA resumoPA = new ResumoPA(subProdutoBean, nuapoBase);
				String keyPa = subProdutoBean.codProdPA + ":" + subProdutoBean.controle;
				if (listaResumoRefugo.containsKey(keyPa)){
					ResumoPA resumoPAOld = listaResumoRefugo.get(keyPa);
					resumoPAOld.getPABean().addQtdBase(qtdPerda);
					listaResumoRefugo.put(keyPa, resumoPAOld);
				} else{
					listaResumoRefugo.put(keyPa, resumoPA);
				}
			}
			rset.close();
			// With no refugo subproduct configured, the lost quantity of the PA itself forms the
			// summary, merged by key as above.
			if (!hasSubProduto) {
				PABean paBean = new PABean(codprodPA, controlePA, qtdApontadaPerda);
				ResumoPA resumoPA = new ResumoPA(paBean, nuapoBase);
				String keyPa = paBean.codProdPA + ":" + paBean.controle;
				if (listaResumoRefugo.containsKey(keyPa)){
					ResumoPA resumoPAOld = listaResumoRefugo.get(keyPa);
					resumoPAOld.getPABean().addQtdBase(BigDecimalUtil.getValueOrZero(resumoPA.getPABean().qtdBase));
					listaResumoRefugo.put(keyPa, resumoPAOld);
				} else{
					listaResumoRefugo.put(keyPa, resumoPA);
				}
			}
			
			// The apontamento is built from the listing row with the activity set to idEfx, and
			// carries loss and reported quantities for addMaterialRefugo.
			BaixaApontamentoHelper.Apontamento apontamento = new BaixaApontamentoHelper.Apontamento();
			apontamento.setCodProdPA(rsApontamentosPA.getLong("CODPRODPA"));
			apontamento.setControlePA(rsApontamentosPA.getString("CONTROLEPA"));
			apontamento.setDhApontamento(rsApontamentosPA.getTimestamp("DHAPO"));
			apontamento.setIdAtividade(idEfx.longValue());
			apontamento.setNuApontamento(rsApontamentosPA.getLong("NUAPO"));
			apontamento.setSeqApontamento(rsApontamentosPA.getInt("SEQAPA"));
			apontamento.setQtdApontada(rsApontamentosPA.getDouble("QTDAPONTADA"));
			apontamento.setQtdPerda(rsApontamentosPA.getDouble("QTDPERDA"));
			
			// Runs after this apontamento's summaries are merged, so they are included; summaries
			// created by earlier apontamentos receive these materials as well.
			addMaterialRefugo(idiproc, operacaoEstoqueVO, apontamento, listaResumoRefugo.values());
			
		}
		
		return listaResumoRefugo.values();
		} finally {
			JdbcUtils.closeResultSet( rsApontamentosPA );
			NativeSql.releaseResources( sqlApontamentosRefugos );
			NativeSql.releaseResources( sqlListaApontamentos );
		}
	}
	
	/**
	 * Decides whether the activity runs at a third party: for a flow element of TIPO 1111 it looks
	 * at the process flag USATERCEIRO and the order's CODPARCTERC, otherwise only at the task
	 * instance's CODPARCTERC.
	 */
	private boolean opearcoesEstoqueSaoExecutadasEmTerceiro(DynamicVO taskInstanceVO) throws Exception
	{
		BigDecimal idefx = taskInstanceVO.asBigDecimal("IDEFX");
		BigDecimal idiproc = taskInstanceVO.asBigDecimal("IDIPROC");
		DynamicVO elementoFluxoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", idefx);
		boolean executadaEmTerceiro = false;
		// BigDecimal.equals also compares scale, so a TIPO read back as 1111.0 would take the else
		// branch.
		if (elementoFluxoVO.asBigDecimal("TIPO").equals(new BigDecimal(1111)))
		{
			DynamicVO instanciaProcessoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
			DynamicVO processoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", instanciaProcessoVO.asBigDecimal("IDPROC"));
			if ("S".equals(processoVO.asString("USATERCEIRO")) || instanciaProcessoVO.asBigDecimal("CODPARCTERC") != null)
			{
				executadaEmTerceiro = true;
			}
		}
		else
		{
			executadaEmTerceiro = taskInstanceVO.asBigDecimal("CODPARCTERC") != null;
		}
		return executadaEmTerceiro;
	}
	
	/**
	 * Same branching as opearcoesEstoqueSaoExecutadasEmTerceiro, returning the partner code from
	 * the order or from the task instance, or null when none is set.
	 */
	private BigDecimal getCodParcTerceiroOperacoesEstoqueAtividade(DynamicVO taskInstanceVO) throws Exception
	{
		BigDecimal idefx = taskInstanceVO.asBigDecimal("IDEFX");
		BigDecimal idiproc = taskInstanceVO.asBigDecimal("IDIPROC");
		DynamicVO elementoFluxoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", idefx);
		BigDecimal codParcTerc = null;
		if (elementoFluxoVO.asBigDecimal("TIPO").equals(new BigDecimal(1111)))
		{
			DynamicVO instanciaProcessoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
			codParcTerc = instanciaProcessoVO.asBigDecimal("CODPARCTERC");
		}
		else
		{
			codParcTerc = taskInstanceVO.asBigDecimal("CODPARCTERC");
		}
		return codParcTerc;
	}
	
	/**
	 * Order-defined write-off location for a material of a given PA and control; zero when no row
	 * or a null value, so callers can fall back to the operation and process locations.
	 */
	private BigDecimal getCodLocalBaixaMP( BigDecimal idiproc, BigDecimal codProdMP, BigDecimal codProdPA, String controlePA ) throws Exception {
		if (queLocalBaixaMP == null) {
			queLocalBaixaMP = new NativeSql( jdbc, getClass(), "OperacoesEstoqueHelper_queLocalBaixaMPs.sql" );
			queLocalBaixaMP.setReuseStatements( true );
		}
		
		queLocalBaixaMP.setNamedParameter( "IDIPROC", idiproc );
		queLocalBaixaMP.setNamedParameter( "CODPRODMP", codProdMP );
		queLocalBaixaMP.setNamedParameter( "CODPRODPA", codProdPA );
		// Trimming the control keeps it in the same form as the value stored for the order.
		queLocalBaixaMP.setNamedParameter( "CONTROLEPA", ComercialUtils.trimControleEstoque(controlePA) );
		
		ResultSet rsetLocalBaixaMP = queLocalBaixaMP.executeQuery();
		BigDecimal result = BigDecimal.ZERO;
		if ( rsetLocalBaixaMP.next() ) {
			result = BigDecimalUtil.getValueOrZero( rsetLocalBaixaMP.getBigDecimal( 1 ) );
		}
		rsetLocalBaixaMP.close();
		return result;
	}
	
	private void registrarOperacaoEstoque(BigDecimal seqoper, Collection<PABean> listaPA, String statusexec, BigDecimal nunota) throws Exception {
		registrarOperacaoEstoque(seqoper, listaPA, statusexec, nunota, null);
	}
	
	/**
	 * Writes one RegistroOperacaoEstoque per product moved by the note, with its base quantity,
	 * operation sequence, activity and flow element.
	 */
	private void registrarOperacaoEstoque(BigDecimal seqoper, Collection<PABean> listaPA, String statusexec, BigDecimal nunota, Element elemSeries) throws Exception {
		for ( PABean paBean : listaPA )
		{
			BigDecimal codprodpa = paBean.codProdPA;
			String controlepa = paBean.controle;
			BigDecimal qtdbase = paBean.qtdBase;
			DynamicVO registroOperacaoEstoqueVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance( "RegistroOperacaoEstoque" );
			// Every record is created with status "N".
			registroOperacaoEstoqueVO.setProperty( "STATUSEXEC", "N" );
			registroOperacaoEstoqueVO.setProperty( "SEQOPER", seqoper );
			registroOperacaoEstoqueVO.setProperty( "QTDBASE", qtdbase );
			registroOperacaoEstoqueVO.setProperty( "NUNOTA", nunota );
			registroOperacaoEstoqueVO.setProperty( "IDIATV", idiatv );
			registroOperacaoEstoqueVO.setProperty( "IDEFX", idefx );
			registroOperacaoEstoqueVO.setProperty( "CONTROLEPA", controlepa );
			registroOperacaoEstoqueVO.setProperty( "CODPRODPA", codprodpa );
			// Only operations run at PA reporting are tied to an apontamento.
			if ( MomentoOperacaoEstoque.APONTAMENTO_PA == quando )
				registroOperacaoEstoqueVO.setProperty( "NUAPO", nuapo );
			
			entityFacade.createEntity( "RegistroOperacaoEstoque", (EntityVO) registroOperacaoEstoqueVO );
		}
	}

	private HashMap<PABean, ArrayList<MPBean>> getListaMPsAtividadePorPA( String statusExec, BigDecimal idEfxBase, BigDecimal seqOper, String tipmov ) throws Exception
	{		
		return getListaMPPorPA( statusExec, idEfxBase, seqOper, false, tipmov );
	}
	
	private HashMap<PABean, ArrayList<MPBean>> getListaMPsProcessoPorPA( String statusExec, BigDecimal idEfxBase, BigDecimal seqOper, String tipmov ) throws Exception
	{		
		return getListaMPPorPA( statusExec, idEfxBase, seqOper, true, tipmov );
	}

	/**
	 * Builds the material list per finished product for list-based notes. The PA quantities come
	 * from the repository balance when the repository has movements for this order, otherwise from
	 * ProdutoAcabadoAProduzir. For each PA the normal-use materials of the operation's
	 * TIPOMATERIAL are read and then routed through the alternative allocation.
	 */
	private HashMap<PABean, ArrayList<MPBean>> getListaMPPorPA( String statusExec, BigDecimal idEfxBase, BigDecimal seqOper, boolean todasMPsDoProcesso, String tipmov ) throws Exception
	{
		ControleRepositorioPAHelper repositorioPAHelper = new ControleRepositorioPAHelper( jdbc );
		HashMap<ProdutoControle, BigDecimal> mapQtdsPAConsideradas = new HashMap<>();

		// Materials are read for IDEFXBASE when the operation sets one, otherwise for this flow
		// element.
		BigDecimal idEfxRepositorio = idEfxBase != null ? idEfxBase : idefx;

		DynamicVO atividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idefx );
		BigDecimal idRpaOper = atividadeVO.asBigDecimal("IDRPAOPER");

		// When the repository has movements but returns no balance, mapQtdsPAConsideradas stays
		// empty and no PA is processed.
		if ( existeMovimentacaoRepositorio( idiproc, idRpaOper ) ) {
			HashMap<ProdutoControle, BigDecimal> mapQtdsPAEmRepositorio = repositorioPAHelper.getQuantidadePADisponivel( idRpaOper, statusExec, idiproc );
			if ( mapQtdsPAEmRepositorio != null && !mapQtdsPAEmRepositorio.isEmpty() ) {
				// Subtracts what earlier executions of the same operation already registered.
				// Example: 10 in repository and 7 registered leaves 3; 10 registered leaves
				// nothing and the product is dropped. Products never registered keep their whole
				// balance.
				HashMap<ProdutoControle, BigDecimal> mapQtdsEmOperacoesAnteriores = getQtdOperacoesRealizadas( idiproc, idefx, seqOper );
				HashMap<ProdutoControle, BigDecimal> mapSaldoQtdsPAEmRepositorio = new HashMap<>();
				for ( Map.Entry<ProdutoControle, BigDecimal> entry : mapQtdsPAEmRepositorio.entrySet() ) {
					ProdutoControle key = entry.getKey();
					BigDecimal qtdEmRepositorio = entry.getValue();
					if ( mapQtdsEmOperacoesAnteriores.containsKey( key ) ) {
						BigDecimal saldo = qtdEmRepositorio.subtract( mapQtdsEmOperacoesAnteriores.get( key ) );
						if ( saldo.compareTo( BigDecimal.ZERO ) > 0 )
							mapSaldoQtdsPAEmRepositorio.put( key, saldo );
					}
					else
						mapSaldoQtdsPAEmRepositorio.put( key, qtdEmRepositorio );
				}

				mapQtdsPAConsideradas = mapSaldoQtdsPAEmRepositorio;
			}
		}
		else {
			// Without repository movement the full planned quantity of each PA of the order is
			// used.
			FinderWrapper finderTPRIPA = new FinderWrapper( "ProdutoAcabadoAProduzir", "this.IDIPROC = ?", new Object[] { idiproc } );
			Collection<DynamicVO> produtosAcabadosAProduzir = entityFacade.findByDynamicFinderAsVO( finderTPRIPA );
			HashMap<ProdutoControle, BigDecimal> mapQtdsPAAProduzir = new HashMap<>();
			for ( DynamicVO produtoAcabadoAProduzirVO : produtosAcabadosAProduzir )
			{
				mapQtdsPAAProduzir.put( new ProdutoControle( produtoAcabadoAProduzirVO.asBigDecimal( "CODPRODPA" ), produtoAcabadoAProduzirVO.asString( "CONTROLEPA" ) ), produtoAcabadoAProduzirVO.asBigDecimal( "QTDPRODUZIR" ) );
			}
			mapQtdsPAConsideradas = mapQtdsPAAProduzir;
		}

		DynamicVO instanciaProcessoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
		BigDecimal idProc = instanciaProcessoVO.asBigDecimal("IDPROC");
		
		DynamicVO operacaoEstoqueVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("OperacoesEstoque", new Object[]{idefx, seqOper});
		

		HashMap<PABean, ArrayList<MPBean>> mapListaMPporPA = new HashMap<PABean, ArrayList<MPBean>>();
		
		for ( Map.Entry<ProdutoControle, BigDecimal> entry : mapQtdsPAConsideradas.entrySet() ) {
			
			ProdutoControle produto = entry.getKey();
			BigDecimal qtdPA = entry.getValue();
			BigDecimal codProdPA = produto.getCodProd();
			String controlePA = produto.getControle();
			
			// Only materials with GERAREQUISICAO "S" and use type N are read; with
			// todasMPsDoProcesso the activity filter is null, which getMateriasPrimasPA turns into
			// 0.
			ArrayList<OperacoesEstoqueAtividade.MPBean> materiasPrimas = getMateriasPrimasPA( produto, qtdPA, idProc, todasMPsDoProcesso ? null : idEfxRepositorio, "S", Arrays.asList(TipoUsoMP.USADO_EM_OPERACAO_NORMAL), operacaoEstoqueVO.asString( "TIPOMATERIAL" ), jdbc );
			// Passing tipmov makes the allocation use and update QTDFATNOTA, except for the
			// process-wide list, where nothing is registered.
			ArrayList<MPBean> materiasPrimasAlt = vinculaMateriaPrimaAlternativa( materiasPrimas, produto, tipmov, idiproc, jdbc, todasMPsDoProcesso );
			mapListaMPporPA.put( new PABean( codProdPA, controlePA, qtdPA ), materiasPrimasAlt );
		}

		return mapListaMPporPA;
	}
	
	/**
	 * Runs the process material list for one PA and quantity, editing the SQL before execution:
	 * the use-type IN clause is filled only when use types are given, the CIP-tariff section stays
	 * only when the parameter is on, and TIPOMATERIAL "MP" or "PI" adds a NOT EXISTS or EXISTS
	 * test against TPRLPI while "AB" removes the placeholder.
	 */
	private static ArrayList<MPBean> getMateriasPrimasPA( ProdutoControle produtoPA, BigDecimal qtdPA, BigDecimal idProc, BigDecimal idefxbase, 
			String gerarRequisicao, Collection tiposUsoMP, String tipoMaterial, JdbcWrapper jdbc ) throws Exception
	{
		NativeSql queListaMPAtividadeProcesso = new NativeSql( jdbc );
		ResultSet rs = null;
		try {
		queListaMPAtividadeProcesso.loadSql( OperacoesEstoqueAtividade.class, "ProcessoProdutivo_queListaMPAtividadeProcesso.sql" );
		queListaMPAtividadeProcesso.setNamedParameter( "CODPRODPA", produtoPA.getCodProd() );
		queListaMPAtividadeProcesso.setNamedParameter( "CONTROLEPA", produtoPA.getControle() );
		queListaMPAtividadeProcesso.setNamedParameter( "QTDPA", qtdPA );
		queListaMPAtividadeProcesso.setNamedParameter( "IDPROC", idProc );
		// A null activity is bound as 0 for IDEFX.
		queListaMPAtividadeProcesso.setNamedParameter( "IDEFX", idefxbase == null ? 0 : idefxbase );
		queListaMPAtividadeProcesso.setNamedParameter( "GERAREQUISICAO", gerarRequisicao );
		// removeSQLComment exposes the section marked in the SQL file, and ${tiposUsoMp} is then
		// replaced with the IN clause built from the given values.
		if (tiposUsoMP != null && !tiposUsoMP.isEmpty()) {
			queListaMPAtividadeProcesso.removeSQLComment( "TIPOS_USO_MP" );
			StringUtils.replaceString( "${tiposUsoMp}", SQLUtils.buildINClauseByValues( "LMP.TIPOUSOMP", tiposUsoMP, 1000, true), queListaMPAtividadeProcesso.getSqlBuf(), false );
		}
		
		// When the parameter is off the marked section is removed by removeSQLComment.
		if ( !MGECoreParameter.getParameterAsBoolean("mgeprod.op.apontamento.tarifacip.materiais") )
			queListaMPAtividadeProcesso.removeSQLComment( "USA_TARIFA_CIP_MP" );

		// Filtra os materiais da lista pelo tipo (MP ou PI)
		if("AB".equals(tipoMaterial)) {
			StringUtils.replaceString("${tiposMaterial}", "", queListaMPAtividadeProcesso.getSqlBuf(), false);
		}else {
			StringBuffer criterioBuscaMPs = new StringBuffer();
			if("MP".equals(tipoMaterial))
			{
				criterioBuscaMPs.append(" ( NOT EXISTS ");
			}
			else if("PI".equals(tipoMaterial))
			{
				criterioBuscaMPs.append(" ( EXISTS ");
			}
			
			criterioBuscaMPs.append("\t( SELECT 1 ");
			criterioBuscaMPs.append("     \tFROM TPRLPI LPI ");
			criterioBuscaMPs.append("\t  WHERE LPI.IDPROC =  EFX.IDPROC ");
			criterioBuscaMPs.append("\t\tAND LPI.CODPRODPA = LMP.CODPRODPA ");
			criterioBuscaMPs.append("\t\tAND (LPI.CONTROLEPA = nullValue(LMP.CONTROLEPA,' ') OR CONTROLEPA = ' ' ) " );
			criterioBuscaMPs.append("\t\tAND EXISTS(SELECT 1 " );
			criterioBuscaMPs.append("\t\t\t\t\tFROM TPRLPI LPI2 " );
			criterioBuscaMPs.append("\t\t\t\t   WHERE LPI2.IDPROC     = LPI.IDPROC ");
			criterioBuscaMPs.append("\t\t\t\t\tAND LPI2.CODPRODPA   = LPI.CODPRODPA ");
			criterioBuscaMPs.append("\t\t\t\t\tAND (LPI2.CONTROLEPA = LPI.CONTROLEPA OR LPI2.CONTROLEPA <> ' ') ");
			criterioBuscaMPs.append("\t\t\t\t\tAND LPI2.CODPRODPI    = LMP.CODPRODMP ");
			criterioBuscaMPs.append("\t\t\t\t\tAND (LPI2.CONTROLEPI = nullValue(LMP.CONTROLEMP,' ') OR LPI2.CONTROLEPI <> ' ') ");
			criterioBuscaMPs.append("\t\t\t\t  )");
			criterioBuscaMPs.append("\t) ");
			criterioBuscaMPs.append(" ) ");
			
			queListaMPAtividadeProcesso.removeSQLComment( "TIPO_MATERIAL" );
			StringUtils.replaceString("${tiposMaterial}", criterioBuscaMPs.toString(), queListaMPAtividadeProcesso.getSqlBuf(), false);
		}
		
		rs = queListaMPAtividadeProcesso.executeQuery();
		ArrayList<MPBean> listaMPs = new ArrayList<OperacoesEstoqueAtividade.MPBean>();
		while (rs.next())
		{
			ProdutoControle produto = new ProdutoControle( rs.getBigDecimal( "CODPRODMP" ), rs.getString( "CONTROLEMP" ) );
			boolean fixarQtdApontamentoMp = "S".equals( rs.getString("FIXAQTDAPO") );
			// Mixture quantity is rounded by the material's decimal setting before it reaches any
			// note.
			BigDecimal qtdMistura = ProducaoUtils.getValorArredondadoPorDecQtd(produto.getCodProd(), rs.getBigDecimal( "QTDMISTURA" ));
			MPBean materiaPrima = new MPBean( produto, rs.getString( "CODVOL" ), qtdMistura, rs.getBigDecimal( "CODLOCALORIG" ), rs.getString( "TIPOUSOMP" ),  fixarQtdApontamentoMp);
			listaMPs.add( materiaPrima );
		}
		rs.close();
		return listaMPs;
		} finally {
			JdbcUtils.closeResultSet( rs );
			NativeSql.releaseResources( queListaMPAtividadeProcesso );
		}
	}

	
	
	/**
	 * Convenience overloads: no apontamento, and the process-wide flag false unless given.
	 */
	public static ArrayList<MPBean> vinculaMateriaPrimaAlternativa( Collection<MPBean> materiasPrimas, ProdutoControle produtoAcabado, String tipMov, BigDecimal idiproc, JdbcWrapper jdbc ) throws Exception
	{
		return vinculaMateriaPrimaAlternativa( materiasPrimas, produtoAcabado, tipMov, idiproc, jdbc, null, null, false );
	}
	
	public static ArrayList<MPBean> vinculaMateriaPrimaAlternativa( Collection<MPBean> materiasPrimas, ProdutoControle produtoAcabado, String tipMov, BigDecimal idiproc, JdbcWrapper jdbc, boolean todasMPsDoProcesso ) throws Exception
	{
		return vinculaMateriaPrimaAlternativa( materiasPrimas, produtoAcabado, tipMov, idiproc, jdbc, null, null, todasMPsDoProcesso );
	}
	
	public static ArrayList<MPBean> vinculaMateriaPrimaAlternativa( Collection<MPBean> materiasPrimas, ProdutoControle produtoAcabado, String tipMov, BigDecimal idiproc, JdbcWrapper jdbc, BigDecimal nuApontamento, BigDecimal seqApontamento ) throws Exception
	{
		return vinculaMateriaPrimaAlternativa( materiasPrimas, produtoAcabado, tipMov, idiproc, jdbc, nuApontamento, seqApontamento, false );
	}
	
	/**
	 * Splits each principal material's quantity between the principal and its alternatives. The
	 * principal takes what is left of its own allowance; the remainder goes through the
	 * alternatives in query order, converted by qtdUnitaria, with conjunto members in proportion.
	 * Materials without alternatives pass through unchanged. With tipMov set, balances come from
	 * QTDFATNOTA; without it, from the apontamento totals.
	 */
	public static ArrayList<MPBean> vinculaMateriaPrimaAlternativa( Collection<MPBean> materiasPrimas, ProdutoControle produtoAcabado, String tipMov, BigDecimal idiproc, JdbcWrapper jdbc, BigDecimal nuApontamento, BigDecimal seqApontamento, boolean todasMPsDoProcesso ) throws Exception
	{
		ArrayList<MPBean> listaMateriais = new ArrayList<>();
		

		boolean qtdMisturaMateriaPrimaNaoAtendida = false;
		// Billed quantities are recorded only for note movements outside the process-wide list.
		boolean registrarQtdFaturadoMpAlternativa = tipMov != null && !todasMPsDoProcesso;
		
		for ( MPBean materiaPrima : materiasPrimas )
		{	
			List<MaterialAlternativo> materiaisAlternativos = getListaMPAlternativasMpPrincipal(produtoAcabado, materiaPrima, jdbc, idiproc);
			
			if ( materiaisAlternativos != null && !materiaisAlternativos.isEmpty() )
			{
				// Verificando se a MP principal ja foi usada no apontamento de operacao.
				BigDecimal saldoQtdUsarMpPrincipal = getSaldoQtdUsarMpPrincipal( produtoAcabado, materiaPrima, tipMov, idiproc, jdbc, nuApontamento, seqApontamento );
				BigDecimal saldo = materiaPrima.qtdmistura;
				// Example: need 10 and principal balance 6 sets the principal to 6 and leaves 4;
				// balance 12 sets it to 10 and leaves 0. With a balance of zero or less the
				// principal is not added at all.
				if ( saldoQtdUsarMpPrincipal.doubleValue() > 0 )
				{ // existe saldo ainda nao utilizado
					if ( saldoQtdUsarMpPrincipal.doubleValue() <= saldo.doubleValue() )
					{ // A quantidade movimentada ainda eh usavel dentro da quantidade da MP principal
						materiaPrima.qtdmistura = saldoQtdUsarMpPrincipal;
						saldo = saldo.subtract( saldoQtdUsarMpPrincipal );
					}
					else
					{ // Parte eh usavel.... usar parte...
						materiaPrima.qtdmistura = saldo;
						saldo = BigDecimal.ZERO;
					}
					listaMateriais.add( materiaPrima );
					if ( registrarQtdFaturadoMpAlternativa )
						registrarQtdFaturadoMpAlternativa( idiproc, produtoAcabado, materiaPrima.produto, materiaPrima.produto, materiaPrima.qtdmistura );
				}
				if ( saldo.doubleValue() > 0 )
				{
					Iterator<MaterialAlternativo> iterator = materiaisAlternativos.iterator();
					// Stops when the need is covered or the alternatives run out; saldo is in
					// principal units throughout.
					while ( saldo.doubleValue() > 0 && iterator.hasNext() )
					{
						MaterialAlternativo materialAlternativo = iterator.next();
						BigDecimal saldoQtdUsarMpAlternativa = getSaldoQtdUsarMpAlternativa( produtoAcabado, materiaPrima, materialAlternativo, tipMov, idiproc, jdbc, nuApontamento, seqApontamento );
						{ // A quantidade movimentada ainda eh usavel dentro da quantidade da MP principal
							if ( saldoQtdUsarMpAlternativa.doubleValue() > 0 )
							{
								if ( saldoQtdUsarMpAlternativa.doubleValue() <= saldo.doubleValue() )
								{
									// Example: remaining 4, this alternative can still cover 3
									// principal units and qtdUnitaria 2, so it gets 6 and 1
									// remains; the next alternative with room for 5 covers that 1.
									materialAlternativo.qtdmistura = saldoQtdUsarMpAlternativa.multiply( materialAlternativo.qtdUnitaria );
									saldo = saldo.subtract( saldoQtdUsarMpAlternativa );
								}
								else
								{ // Parte eh usavel.... usar parte...
									materialAlternativo.qtdmistura = saldo.multiply( materialAlternativo.qtdUnitaria );
									saldo = BigDecimal.ZERO;
								}
								listaMateriais.add( materialAlternativo );
								if ( registrarQtdFaturadoMpAlternativa )
									registrarQtdFaturadoMpAlternativa( idiproc, produtoAcabado, materiaPrima.produto, materialAlternativo.produto, materialAlternativo.qtdmistura );
								
								// Dividing back gives the principal units covered by the head, for
								// example 6 / 2 = 3; each conjunto member then gets 3 times its
								// own qtdUnitaria, unconstrained by its own balance.
								BigDecimal qtdParaPropocao = materialAlternativo.qtdmistura.divide(materialAlternativo.qtdUnitaria, mathCtx);
								for ( MaterialAlternativo materialAlternativoConjunto : materialAlternativo.getItensConjunto() )
								{
									materialAlternativoConjunto.qtdmistura = qtdParaPropocao.multiply( materialAlternativoConjunto.qtdUnitaria);
									listaMateriais.add( materialAlternativoConjunto );
									if ( registrarQtdFaturadoMpAlternativa )
										registrarQtdFaturadoMpAlternativa( idiproc, produtoAcabado, materiaPrima.produto, materialAlternativoConjunto.produto, materialAlternativoConjunto.qtdmistura );
								}
							}
						}
					}
				}
				// If the alternatives could not cover the remainder, a client event is raised; the
				// material list still goes out with the partial quantities.
				if ( saldo.doubleValue() > 0 )
				{
					qtdMisturaMateriaPrimaNaoAtendida  = true;
				}
				
				if ( qtdMisturaMateriaPrimaNaoAtendida )
				{
					ServiceContext.getCurrent().addClientEvent( "br.com.meldaria.mgeprod.operacaoproducao.mpalt.apontamentomp.qtdmistura.naoatendido", null);
				}
					
			}
			else
			{
				// Without alternatives the bean is added unchanged, even with no remaining
				// balance.
				listaMateriais.add( materiaPrima );
			}
		}

		return listaMateriais;
	}

	/**
	 * Remaining allowance of an alternative, in principal-material units: its mixture quantity
	 * minus what was already moved, divided by qtdUnitaria and rounded to the product's DECQTD (2
	 * when null). With tipMov the moved amount is QTDFATNOTA from the order's alternative row,
	 * which must exist; without it, the apontamento total.
	 */
	private static BigDecimal getSaldoQtdUsarMpAlternativa( ProdutoControle produtoAcabado, MPBean materiaPrima, MaterialAlternativo materialAlternativo, String tipMov, BigDecimal idiproc, JdbcWrapper jdbc, BigDecimal nuApomtamento, BigDecimal seqApontamento ) throws Exception
	{

		
		ProdutoControle produtoMateriaAlternativa = new ProdutoControle( materialAlternativo.produto.getCodProd(), materialAlternativo.produto.getControleOrEmpty() );

		BigDecimal totalMovimentadoMpAlternativa = BigDecimal.ZERO;
		if ( tipMov != null )
		{
			ProdutoControle produtoMateriaPrima = new ProdutoControle( materiaPrima.produto.getCodProd(), materiaPrima.produto.getControleOrEmpty() );
			FinderWrapper finder = new FinderWrapper( "ItemMateriaPrimaAlternativa", "this.IDIPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.CODPRODMP = ? AND this.CONTROLEMP = ? AND this.CODPRODMPALT = ? AND this.CONTROLEMPALT = ?" );
			finder.setFinderArguments( new Object[] { idiproc, produtoAcabado.getCodProd(), produtoAcabado.getControleOrEmpty(), produtoMateriaPrima.getCodProd(), produtoMateriaPrima.getControleOrEmpty(), produtoMateriaAlternativa.getCodProd(), produtoMateriaAlternativa.getControleOrEmpty() } );
			Collection<DynamicVO> lst = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finder );
			DynamicVO itemMateriaPrimaAlternativaVO = null;
			// An alternative listed for the order without its ItemMateriaPrimaAlternativa row is
			// treated as a configuration error.
			if ( lst.isEmpty() )
				throw new Exception( "Material alternativo " + produtoMateriaAlternativa + " definido no Extrato de MPs para a Materia prima " + produtoMateriaPrima + " Produto acabado " + produtoAcabado + " n\u00e3o encontrado para a Ordem de Produ\u00e7\u00e3o " + idiproc );
			itemMateriaPrimaAlternativaVO = (DynamicVO) lst.iterator().next();
			totalMovimentadoMpAlternativa = itemMateriaPrimaAlternativaVO.asBigDecimalOrZero( "QTDFATNOTA" );
		}
		else
		{
			totalMovimentadoMpAlternativa = buscaMovimentacoesApontamento( produtoAcabado, produtoMateriaAlternativa, idiproc, jdbc, nuApomtamento, seqApontamento );

		}

		
		// Example: mixture 10, moved 4, qtdUnitaria 2 and DECQTD 2 give (10 - 4) / 2 = 3.00.
		BigDecimal saldoQtdUsarMpAlternativa = materialAlternativo.qtdmistura.subtract( totalMovimentadoMpAlternativa );
		DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Produto", new Object[] { materialAlternativo.produto.getCodProd() } );
		int decQtd = produtoVO.asBigDecimal( "DECQTD" ) == null ? 2 : produtoVO.asInt( "DECQTD" );
		return BigDecimalUtil.getRounded( saldoQtdUsarMpAlternativa.divide( materialAlternativo.qtdUnitaria, mathCtx ), decQtd );

	}

	/**
	 * Remaining allowance of the principal material itself: the order row where the alternative
	 * equals the principal and ORDEM is 0. No such row gives zero, so
	 * vinculaMateriaPrimaAlternativa sends the whole need to the alternatives.
	 */
	private static BigDecimal getSaldoQtdUsarMpPrincipal( ProdutoControle produtoAcabado, MPBean materiaPrima, String tipMov, BigDecimal idiproc, JdbcWrapper jdbc, BigDecimal nuApomtamento, BigDecimal seqApontamento ) throws Exception
	{
		
		ProdutoControle produtoMateriaPrima = new ProdutoControle( materiaPrima.produto.getCodProd(), materiaPrima.produto.getControleOrEmpty() );
		FinderWrapper finder = new FinderWrapper( "ItemMateriaPrimaAlternativa", "this.IDIPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.CODPRODMP = ? AND this.CONTROLEMP = ? AND this.CODPRODMPALT = ? AND this.CONTROLEMPALT = ? AND this.ORDEM = 0" );
		finder.setFinderArguments( new Object[] { idiproc, produtoAcabado.getCodProd(), produtoAcabado.getControleOrEmpty(), produtoMateriaPrima.getCodProd(), produtoMateriaPrima.getControleOrEmpty(), produtoMateriaPrima.getCodProd(), produtoMateriaPrima.getControleOrEmpty() } );
		
		Collection<DynamicVO> lst = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finder );
		if ( lst.isEmpty() ) {
			return BigDecimal.ZERO;
		}
			
		DynamicVO itemMateriaPrimaVO = (DynamicVO) lst.iterator().next();
		BigDecimal qtdUsarMpPrincipal = itemMateriaPrimaVO.asBigDecimalOrZero( "QTDMISTURA" );
		BigDecimal totalMovimentadoMpPrincipal = BigDecimal.ZERO;
		if ( tipMov != null ) {
			totalMovimentadoMpPrincipal = itemMateriaPrimaVO.asBigDecimalOrZero( "QTDFATNOTA" );
		} else {
			totalMovimentadoMpPrincipal = buscaMovimentacoesApontamento( produtoAcabado, produtoMateriaPrima, idiproc, jdbc, nuApomtamento, seqApontamento );
		}
		
		// Can be negative when more was moved than the mixture; the caller treats anything not
		// above zero as no balance.
		return qtdUsarMpPrincipal.subtract( totalMovimentadoMpPrincipal );
	}
	
	/**
	 * Reads the alternatives registered on the order for one PA and principal. Each alternative
	 * inherits the principal's origin location and use type; rows sharing a CONJUNTO collapse
	 * under the first one read, and rows without one are independent entries, in query order.
	 */
	private static List<MaterialAlternativo> getListaMPAlternativasMpPrincipal( ProdutoControle produtoAcabado, MPBean materiaPrima, JdbcWrapper jdbc, BigDecimal idiproc ) throws Exception {
		List<MaterialAlternativo> materiaisAlternativos = new ArrayList<MaterialAlternativo>();
		
		NativeSql sqlBuscaMPAlternativasMpPrincipal = null;
		try {
			sqlBuscaMPAlternativasMpPrincipal = new NativeSql( jdbc, OperacoesEstoqueAtividade.class, "OperacoesEstoqueHelper_queBuscaMPAlternativas.sql" );
			sqlBuscaMPAlternativasMpPrincipal.setNamedParameter( "IDIPROC", idiproc );
			sqlBuscaMPAlternativasMpPrincipal.setNamedParameter( "CODPRODPA", produtoAcabado.getCodProd() );
			sqlBuscaMPAlternativasMpPrincipal.setNamedParameter( "CONTROLEPA", produtoAcabado.getControleOrEmpty() );
			sqlBuscaMPAlternativasMpPrincipal.setNamedParameter( "CODPRODMP", materiaPrima.produto.getCodProd() );
			sqlBuscaMPAlternativasMpPrincipal.setNamedParameter( "CONTROLEMP", materiaPrima.produto.getControleOrEmpty() );
			
			ResultSet rsetBuscaQtdSubstituida = sqlBuscaMPAlternativasMpPrincipal.executeQuery();
			Map<BigDecimal, MaterialAlternativo> conjuntos = new HashMap<BigDecimal, OperacoesEstoqueAtividade.MaterialAlternativo>();
			while ( rsetBuscaQtdSubstituida.next() ) {
				ProdutoControle materialSubstituto = new ProdutoControle( rsetBuscaQtdSubstituida.getBigDecimal( "CODPRODMPALT" ), rsetBuscaQtdSubstituida.getString( "CONTROLEMPALT" ) );
				MaterialAlternativo mpAlternativaBean = new MaterialAlternativo( materialSubstituto, rsetBuscaQtdSubstituida.getString( "CODVOL" ), rsetBuscaQtdSubstituida.getBigDecimal( "QTDMISTURA" ), materiaPrima.codlocalorig, materiaPrima.tipoUso );
				mpAlternativaBean.conjunto = rsetBuscaQtdSubstituida.getBigDecimal( "CONJUNTO" );
				mpAlternativaBean.qtdUnitaria = rsetBuscaQtdSubstituida.getBigDecimal( "QTD" );
				if ( mpAlternativaBean.conjunto != null ) {
					MaterialAlternativo mpConjunto = conjuntos.get( mpAlternativaBean.conjunto );
					if ( mpConjunto == null ) {
						conjuntos.put( mpAlternativaBean.conjunto, mpAlternativaBean );
						materiaisAlternativos.add( mpAlternativaBean );
					} else
						mpConjunto.addItemConjunto( mpAlternativaBean );

				} else {
					materiaisAlternativos.add(mpAlternativaBean);
				}
			}
			rsetBuscaQtdSubstituida.close();
			

		}finally {
			NativeSql.releaseResources(sqlBuscaMPAlternativasMpPrincipal);
		}

		return materiaisAlternativos;
		
	}

	
	/**
	 * Total of the material already reported for the PA on the order, with a null apontamento
	 * number or sequence bound as zero; a null or zero TOTAL gives zero.
	 */
	private static BigDecimal buscaMovimentacoesApontamento( ProdutoControle produtoAcabado, ProdutoControle materiaPrima, BigDecimal idiproc, JdbcWrapper jdbc, BigDecimal nuApomtamento, BigDecimal seqApontamento ) throws Exception
	{
		BigDecimal totalMovimentado = BigDecimal.ZERO;
		
		NativeSql sql = null; 
		
		try {
			sql = new NativeSql( jdbc, OperacoesEstoqueAtividade.class, "OperacoesEstoqueAtividade_queBuscaTotalApontadoMateriaPrima.sql" );
			
			sql.setNamedParameter("NUAPO", BigDecimalUtil.getValueOrZero(nuApomtamento));
			sql.setNamedParameter("SEQAPA", BigDecimalUtil.getValueOrZero(seqApontamento));
			sql.setNamedParameter( "CODPRODPA", produtoAcabado.getCodProd() );
			sql.setNamedParameter( "CONTROLEPA", produtoAcabado.getControleOrEmpty() );
			sql.setNamedParameter( "IDIPROC", idiproc );
			sql.setNamedParameter( "CODPRODMP", materiaPrima.getCodProd());
			sql.setNamedParameter( "CONTROLEMP", materiaPrima.getControleOrEmpty());
			
			ResultSet rset = sql.executeQuery();
			
			if (rset.next()) {
				if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTAL")).signum() != 0){
					totalMovimentado = rset.getBigDecimal("TOTAL");					
				}
			}
			
			rset.close();
		} finally {
			NativeSql.releaseResources(sql);
		}
		

		return totalMovimentado;

	}
	
	
	/**
	 * Materials for an apontamento screen: "O" reads the whole process (activity 0), other
	 * accepted values read the given activity, and all material kinds with any GERAREQUISICAO
	 * value are included.
	 */
	@SuppressWarnings( "rawtypes" )
	public static Collection<MPBean> getMateriasPrimasPAParaApontamento( ProdutoControle produtoPA, BigDecimal qtdPA, BigDecimal idProc, BigDecimal idefxbase, String tipoApontamentoMP, Collection tiposUsoMP, JdbcWrapper jdbc ) throws Exception
	{
		// indexOf accepts any substring of "O-A", such as "O" or "A"; other values return an empty
		// list and null throws NullPointerException.
		if ( "O-A".indexOf( tipoApontamentoMP ) >= 0 ) {
			BigDecimal idEfxAtividade = "O".equals( tipoApontamentoMP ) ? BigDecimal.ZERO : idefxbase;
			return getMateriasPrimasPA( produtoPA, qtdPA, idProc, idEfxAtividade, "T", tiposUsoMP, "AB", jdbc );
		}
		return Collections.emptyList();
	}

	/**
	 * Sums QTDBASE of TPRROPE by PA and control for this flow element, operation sequence and
	 * order, giving what earlier runs of the operation already covered.
	 */
	private HashMap<ProdutoControle, BigDecimal> getQtdOperacoesRealizadas( BigDecimal idiproc, BigDecimal idefx, BigDecimal seqOper ) throws Exception
	{
		HashMap<ProdutoControle, BigDecimal> mapQuantidadesPorProdutoControle = new HashMap<>();
		NativeSql queQtdsOperacoesRegistradas = new NativeSql( jdbc );
		queQtdsOperacoesRegistradas.appendSql( "SELECT ROPE.CODPRODPA, ROPE.CONTROLEPA, SUM(ROPE.QTDBASE) AS QTD " );
		queQtdsOperacoesRegistradas.appendSql( "FROM TPRROPE ROPE " );
		queQtdsOperacoesRegistradas.appendSql( "INNER JOIN TPRIATV IATV ON (IATV.IDIATV = ROPE.IDIATV) " );
		queQtdsOperacoesRegistradas.appendSql( "WHERE ROPE.IDEFX = :IDEFX " );
		queQtdsOperacoesRegistradas.appendSql( "AND ROPE.SEQOPER = :SEQOPER " );
		queQtdsOperacoesRegistradas.appendSql( "AND IATV.IDIPROC = :IDIPROC " );
		queQtdsOperacoesRegistradas.appendSql( "GROUP BY ROPE.CODPRODPA, ROPE.CONTROLEPA" );
		queQtdsOperacoesRegistradas.setNamedParameter( "IDEFX", idefx );
		queQtdsOperacoesRegistradas.setNamedParameter( "SEQOPER", seqOper );
		queQtdsOperacoesRegistradas.setNamedParameter( "IDIPROC", idiproc );

		ResultSet rs = null;
		try
		{
			rs = queQtdsOperacoesRegistradas.executeQuery();
			while ( rs.next() )
			{
				BigDecimal codprod = rs.getBigDecimal( "CODPRODPA" );
				String controle = rs.getString( "CONTROLEPA" );
				BigDecimal qtd = rs.getBigDecimal( "QTD" );
				mapQuantidadesPorProdutoControle.put( new ProdutoControle( codprod, controle ), qtd );
			}
		}
		finally
		{
			JdbcUtils.closeResultSet( rs );
			NativeSql.releaseResources( queQtdsOperacoesRegistradas );
		}
		return mapQuantidadesPorProdutoControle;
	}

	/**
	 * Groups the materials of all PAs and turns each group into a note item; returns null when
	 * nothing remains, so callers skip the operation record and the note count.
	 */
	private BigDecimal criarNota( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoque, String tipmov, HashMap<PABean, ArrayList<MPBean>> listaMP ) throws Exception
	{
		Collection<MPBean> listaMPAgrupadas = agruparListaMP( listaMP );
		if ( listaMPAgrupadas != null && !listaMPAgrupadas.isEmpty() )
		{
			Collection<ItemNotaBean> itensNota = new ArrayList<ItemNotaBean>();
			for ( MPBean mp : listaMPAgrupadas )
			{
				ItemNotaBean itemNota = new ItemNotaBean( mp.produto, mp.codvol, mp.qtdmistura, mp.codlocalorig );
				itensNota.add( itemNota );
			}
			return geradorNotas.criarNota( dadosBarramento, operacaoEstoque, tipmov, itensNota );
		}
		return null;
	}

	/**
	 * Subproducts of a PA for an apontamento screen, using the same "O"/other rule as
	 * getMateriasPrimasPAParaApontamento; quantities come straight from QTDMISTURA with the
	 * location from CODLOCAL.
	 */
	public static Collection<SubprodutoBean> getSubprodutosPA( ProdutoControle produtoPA, BigDecimal qtdPA, BigDecimal idProc, BigDecimal idefxbase, String tipoApontamentoSP, JdbcWrapper jdbc ) throws Exception
	{
		BigDecimal idEfx = null;
		if ( "O-A".indexOf( tipoApontamentoSP ) >= 0 ) {
			idEfx = "O".equals( tipoApontamentoSP ) ? BigDecimal.ZERO : idefxbase;

			NativeSql queListaSubprodutosAtividadeProcesso = new NativeSql( jdbc );
			queListaSubprodutosAtividadeProcesso.loadSql( OperacoesEstoqueAtividade.class, "ProcessoProdutivo_queListaSubprodutosAtividadeProcesso.sql" );
			queListaSubprodutosAtividadeProcesso.setReuseStatements( true );
			queListaSubprodutosAtividadeProcesso.setNamedParameter( "CODPRODPA", produtoPA.getCodProd() );
			queListaSubprodutosAtividadeProcesso.setNamedParameter( "CONTROLEPA", produtoPA.getControle() );
			queListaSubprodutosAtividadeProcesso.setNamedParameter( "QTDPA", qtdPA );
			queListaSubprodutosAtividadeProcesso.setNamedParameter( "IDPROC", idProc );
			queListaSubprodutosAtividadeProcesso.setNamedParameter( "IDEFX", idEfx == null ? 0 : idEfx );
			ResultSet rs = queListaSubprodutosAtividadeProcesso.executeQuery();
			ArrayList<SubprodutoBean> listaSBs = new ArrayList<SubprodutoBean>();
			while ( rs.next() )
			{
				ProdutoControle produtoSP = new ProdutoControle( rs.getBigDecimal( "CODPRODSP" ), rs.getString( "CONTROLESP" ) );
				listaSBs.add( new SubprodutoBean( produtoSP, rs.getString( "CODVOL" ), rs.getBigDecimal( "QTDMISTURA" ), rs.getBigDecimal( "CODLOCAL" ) ) );
			}
			rs.close();
			NativeSql.releaseResources( queListaSubprodutosAtividadeProcesso );
			return listaSBs;
		}
		return Collections.emptyList();
	}

	/**
	 * Collects subproducts of all summaries and sums them by product, control, unit and location,
	 * adding into the first bean seen for a key.
	 */
	private Collection<SubprodutoBean> agruparListaSP( Collection<ResumoPA> listaResumoPA )
	{
		Map<String, SubprodutoBean> agrupados = new HashMap<String, OperacoesEstoqueAtividade.SubprodutoBean>();
		List<SubprodutoBean> subprodutos = new ArrayList<SubprodutoBean>();
		for ( ResumoPA resumoPA : listaResumoPA ) {
			subprodutos.addAll( resumoPA.getSubprodutos() );
		}

		for ( SubprodutoBean spBean : subprodutos ) {
			String key = spBean.produto.getCodProd() + ":" + spBean.produto.getControle() + ":" + spBean.codvol + ":" + spBean.codlocalorig;
			SubprodutoBean spBeanAgrupado = agrupados.get( key );
			if ( spBeanAgrupado == null ) {
				agrupados.put( key, spBean );
			} else
				spBeanAgrupado.qtdmistura = spBeanAgrupado.qtdmistura.add( spBean.qtdmistura );
		}

		return agrupados.values();
	}

	/**
	 * Note line built from a grouped material or subproduct; qtdneg carries the grouped quantity.
	 */
	public static class ItemNotaBean
	{
		public ProdutoControle produto;
		public BigDecimal qtdneg;
		public String codvol;
		public BigDecimal codlocalorig;

		public ItemNotaBean( ProdutoControle produto, String codvol, BigDecimal qtd, BigDecimal codlocalorig )
		{
			this.produto = produto;
			this.codlocalorig = codlocalorig;
			this.qtdneg = qtd;
			this.codvol = codvol;
		}
	}

	/**
	 * Creates one note from the grouped subproducts of all summaries and then records the billed
	 * apontamentos against it; returns null when there are no subproducts.
	 */
	private BigDecimal criarNotaSubproduto( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipmov, Collection<ResumoPA> listaResumoPA ) throws Exception
	{
		Collection<SubprodutoBean> listaSPAgrupados = agruparListaSP( listaResumoPA );
		if ( listaSPAgrupados != null && !listaSPAgrupados.isEmpty() )
		{
			Collection<ItemNotaBean> itensNota = new ArrayList<ItemNotaBean>();
			for ( SubprodutoBean mp : listaSPAgrupados )
			{
				ItemNotaBean itemNota = new ItemNotaBean( mp.produto, mp.codvol, mp.qtdmistura, mp.codlocalorig );
				itensNota.add( itemNota );
			}
			BigDecimal nunota = geradorNotas.criarNota( dadosBarramento, operacaoEstoqueVO, tipmov, itensNota );
			registrarFaturamentoDeApontamento(listaResumoPA, nunota);
			return nunota;
		}
		return null;
	}


	/**
	 * Runs every stock operation configured for this activity and moment, in ORDEM, counting notes
	 * generated. Each operation is sent by TIPOITENS: MB and MT to material lists, PA to the
	 * production note, SP to loss or subproduct notes; any other value throws. The note result is
	 * assembled only when at least one note was created.
	 */
	public void executar() throws Exception
	{
		DynamicVO taskInstanceVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO( "InstanciaAtividade", idiatv );
		Collection<DynamicVO> operacoesEstoque = buscaOperacoesEstoque(taskInstanceVO);

		// No operations means no note generator and no result for the client.
		if ( operacoesEstoque.isEmpty() )
			return;

		DynamicVO ordemVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoInstanciaProcesso", idiproc );
		DynamicVO procVO = ordemVO.asDymamicVO( "ProcessoProdutivo" );
		DynamicVO plantaVO = ordemVO.asDymamicVO( "PlantaManufatura" );
		// The company comes from the plant linked to the order and is used by the note generator.
		BigDecimal codEmp = plantaVO.asBigDecimal( "CODEMP" );

		ServiceContext ctx = ServiceContext.getCurrent();
		// The "params" element of the request supplies the series the user entered; PA and loss
		// notes read their series from it.
		Element paramsElement = XMLUtils.getChild( ctx.getRequestBody(), "params" );
		BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
		geradorNotas = new GeradorNotasOperacoesEstoqueHelper( ctx, codEmp, idiproc, taskInstanceVO, jdbc );
		int quantidadeNotasGeradas = 0;
		JapeSession.getPropertyAsBoolean( "br.com.meldaria.apontamento.producao.ultimo.apontamento", false );
		for ( DynamicVO operacaoEstoqueVO : operacoesEstoque )
		{
			// The movement type is derived per operation, so operations of one activity can create
			// different kinds of note.
			String tipMov = OperacoesEstoqueHelper.getTipMovOperacaoEstoque( operacaoEstoqueVO );
			String tipoItens = operacaoEstoqueVO.asString( "TIPOITENS" );
			if ( "MB".equals( tipoItens ) ) // Só materiais de atividade base
			{
				quantidadeNotasGeradas += gerarNotasListaMateriaisAtividadeBase( dadosBarramento, operacaoEstoqueVO, tipMov, paramsElement );
			}
			else if ( "MT".equals( tipoItens ) ) // Todos os materiais das atividades do processo
			{
				quantidadeNotasGeradas += gerarNotasListaMateriaisTodasAsAtividades( dadosBarramento, operacaoEstoqueVO, tipMov, paramsElement );
			}
			else if ( "PA".equals( tipoItens ) )
			{
				quantidadeNotasGeradas += gerarNotasProdutoAcabadoApontadoAtividade( procVO, dadosBarramento, operacaoEstoqueVO, tipMov, paramsElement );
			}
			else if ( "SP".equals( tipoItens ) )
			{
				// SP with movement "F" produces a loss note only when the operation runs at QUANDO
				// "PA"; at other moments it produces nothing. Other movements generate subproduct
				// notes.
				if("F".equals(tipMov)) {
					// em movimento de producao, gera somente a nota de refugo ao apontar PA
					if("PA".equals( operacaoEstoqueVO.asString("QUANDO"))) {
						quantidadeNotasGeradas += gerarNotasRefugoAtividade( procVO, dadosBarramento, operacaoEstoqueVO, tipMov, paramsElement);
					}
				} else {
					quantidadeNotasGeradas += gerarNotasSubprodutoAtividade(dadosBarramento, operacaoEstoqueVO, tipMov);
				}
			}
			else
				throw new Exception( "Configuração de 'Tipo dos Itens' igual a '" + DataDictionaryUtils.getFieldOptionPorValor( "TPROEST", "TIPOITENS", tipoItens ).getDescription() + "' não implementada para Operações de Estoque." );
		}

		// montaResultado reports the notes collected in dadosBarramento back through the service
		// context.
		if ( quantidadeNotasGeradas > 0 ) {
			CACHelper.montaResultado( dadosBarramento, entityFacade.getDAOInstance( "CabecalhoNota" ), ctx );
		}
	}

	/**
	 * Subproduct notes are allowed only at PA reporting and with movements outside "F" and the
	 * substrings of "T-Q". One note covers all PAs of the apontamento, and an operation record is
	 * written for each PA.
	 */
	private int gerarNotasSubprodutoAtividade( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipMov ) throws Exception
	{
		int quantidadeNotasGeradas = 0;
		BigDecimal seqOper = operacaoEstoqueVO.asBigDecimal( "SEQOPER" );
		String statusExec = operacaoEstoqueVO.asString( "STATUSEXEC" );
		if ( MomentoOperacaoEstoque.APONTAMENTO_PA != quando )
			throw new Exception( I18nServerSideBundle.getString("erroTipoItensSubprodutoQuandoApontarPA", OperacoesEstoqueListener.class) );

		if ( "F".equals( tipMov ) )
			throw new Exception( I18nServerSideBundle.getString("erroNotaProducaoTipoItensSubproduto", OperacoesEstoqueListener.class) );

		if ( "T-Q".indexOf( tipMov ) >= 0 )
			throw new Exception( I18nServerSideBundle.getString("erroNotaTransferenciaRequisicaoTipoItensSubproduto", OperacoesEstoqueListener.class) );

		Collection<ResumoPA> listaResumoPA = getListaResumoPA( idiproc, idefx, nuapo, operacaoEstoqueVO, true );
		BigDecimal nunota = criarNotaSubproduto( dadosBarramento, operacaoEstoqueVO, tipMov, listaResumoPA );
		// A null note means there were no subproducts, so nothing is registered or counted.
		if ( nunota != null ) {
			Collection<PABean> listaPA = new ArrayList<OperacoesEstoqueAtividade.PABean>();
			for ( ResumoPA resumoPA : listaResumoPA )
			{
				listaPA.add( resumoPA.getPABean() );
			}

			registrarOperacaoEstoque(seqOper, listaPA, statusExec, nunota);
			
			quantidadeNotasGeradas++;
		}
		return quantidadeNotasGeradas;
	}

	/**
	 * Production note for the PAs of the apontamento, allowed only at PA reporting and with
	 * movement "F"; any other movement throws. The wildcard lot check runs before the note so a
	 * rejected lot creates nothing.
	 */
	private int gerarNotasProdutoAcabadoApontadoAtividade( DynamicVO procVO, BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipMov, Element elemSeries ) throws Exception
	{
		int quantidadeNotasGeradas = 0;
		BigDecimal nunota = null;
		BigDecimal seqOper = operacaoEstoqueVO.asBigDecimal( "SEQOPER" );
		String statusExec = operacaoEstoqueVO.asString( "STATUSEXEC" );
		if ( MomentoOperacaoEstoque.APONTAMENTO_PA != quando )
			throw new Exception( I18nServerSideBundle.getString("erroTipoItensProdutoApontadoQuandoApontarPA", OperacoesEstoqueListener.class) );

		Collection<PABean> listaPA = null;
		if ( "F".equals( tipMov ) )
		{

				Collection<ResumoPA> listaResumoPA = getListaResumoPA( idiproc, idefx, nuapo, operacaoEstoqueVO, false );
				validarNotaProdutoAcabadoLoteCuringa( procVO, listaResumoPA );
				
				nunota = criarNotasProducao( dadosBarramento, operacaoEstoqueVO, tipMov, listaResumoPA, procVO.asBigDecimal( "IDPROC" ) );
				listaPA = new ArrayList<OperacoesEstoqueAtividade.PABean>();
				for ( ResumoPA resumoPA : listaResumoPA )
				{
					listaPA.add( resumoPA.getPABean() );
					// Series are inserted per PA, filtering loss-linked material series by the
					// materials in that PA's summary.
					inserirSeriesTGFSER(elemSeries, resumoPA.getPABean(), nunota, idiproc, false, resumoPA.getMateriais());
				}
				registrarOperacaoEstoque(seqOper, listaPA, statusExec, nunota);
				quantidadeNotasGeradas++;
			
			return quantidadeNotasGeradas;
		}
		throw new Exception( I18nServerSideBundle.getString("erroProdutoAcabadoMovimentoProducao", OperacoesEstoqueListener.class) );
	}
	
	/**
	 * Loss note: requires movement "F", returns 0 without losses, otherwise creates one production
	 * note flagged as loss, inserts loss series per summary and records the operation.
	 */
	private int gerarNotasRefugoAtividade( DynamicVO procVO, BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipMov, Element elemSeries ) throws Exception {
		BigDecimal nunota = null;
		BigDecimal seqOper = operacaoEstoqueVO.asBigDecimal( "SEQOPER" );
		String statusExec = operacaoEstoqueVO.asString( "STATUSEXEC" );
		
		if ( !"F".equals( tipMov ) )
			throw new Exception( I18nServerSideBundle.getString("erroProdutoAcabadoMovimentoProducao", OperacoesEstoqueListener.class) );
		
		Collection<ResumoPA> listaResumoPA = getListaRefugo(idiproc, idefx, nuapo, operacaoEstoqueVO, false);
		if (listaResumoPA.isEmpty()){
			return 0;
		}
		
		nunota = criarNotasProducao( dadosBarramento, operacaoEstoqueVO, tipMov, listaResumoPA, procVO.asBigDecimal( "IDPROC" ), true );
		if ( nunota != null ) {
			Collection<PABean> listaPA = new ArrayList<OperacoesEstoqueAtividade.PABean>();
			for ( ResumoPA resumoPA : listaResumoPA )
			{
				listaPA.add( resumoPA.getPABean() );
				inserirSeriesTGFSER(elemSeries, resumoPA.getPABean(), nunota, idiproc, true, resumoPA.getMateriais());
			}
			registrarOperacaoEstoque(seqOper, listaPA, statusExec, nunota);
			return 1;
		}
		return 0;
		
	}

	/**
	 * MT: one note with the materials of all process activities, not allowed for movement "F";
	 * each PA bean of the list gets an operation record.
	 */
	private int gerarNotasListaMateriaisTodasAsAtividades( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipMov, Element elemSeries) throws Exception {
		int quantidadeNotasGeradas = 0;
		BigDecimal idefxBase = operacaoEstoqueVO.asBigDecimal( "IDEFXBASE" );
		BigDecimal seqOper = operacaoEstoqueVO.asBigDecimal( "SEQOPER" );
		String statusExec = operacaoEstoqueVO.asString( "STATUSEXEC" );
		if ( "F".equals( tipMov ) )
			throw new Exception( I18nServerSideBundle.getString("erroNotaProducaoTipoItensListaMatTodas", OperacoesEstoqueListener.class) );

		HashMap<PABean, ArrayList<MPBean>> listaMPPorPA = getListaMPsProcessoPorPA( statusExec, idefxBase, seqOper, tipMov );
		BigDecimal nunota = criarNota( dadosBarramento, operacaoEstoqueVO, tipMov, listaMPPorPA );
		if ( nunota != null ) {
			registrarOperacaoEstoque(seqOper, listaMPPorPA.keySet(), statusExec, nunota, elemSeries);
			quantidadeNotasGeradas++;
		}
		return quantidadeNotasGeradas;
	}
	
	/**
	 * MB: like MT, but only the materials of the base activity (IDEFXBASE or this flow element).
	 */
	private int gerarNotasListaMateriaisAtividadeBase( BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipmov, Element elemSeries) throws Exception {
		int quantidadeNotasGeradas = 0;
		BigDecimal idefxBase = operacaoEstoqueVO.asBigDecimal( "IDEFXBASE" );
		BigDecimal seqOper = operacaoEstoqueVO.asBigDecimal( "SEQOPER" );
		String statusExec = operacaoEstoqueVO.asString( "STATUSEXEC" );
		if ( "F".equals( tipmov ) )
			throw new Exception( I18nServerSideBundle.getString("erroNotaProducaoTipoItensListaMat", OperacoesEstoqueListener.class) );

		HashMap<PABean, ArrayList<MPBean>> listaMPPorPA = getListaMPsAtividadePorPA( statusExec, idefxBase, seqOper, tipmov );
		BigDecimal nunota = criarNota( dadosBarramento, operacaoEstoqueVO, tipmov, listaMPPorPA );
		if ( nunota != null ) {
			registrarOperacaoEstoque(seqOper, listaMPPorPA.keySet(), statusExec, nunota, elemSeries);
			quantidadeNotasGeradas++;
		}
		return quantidadeNotasGeradas;
	}

	/**
	 * Use-type codes matched against LMP.TIPOUSOMP; only USADO_EM_OPERACAO_NORMAL is passed within
	 * this class.
	 */
	public interface TipoUsoMP {
		public static final String USADO_EM_OPERACAO_NORMAL = "N";
		public static final String USADO_EM_AJUSTES = "A";
		public static final String REAPROVEITAMENTO_EM_DESMONTE = "R";
	}
	
	/**
	 * Flattens the alternatives of each principal; conjunto members stay nested under their heads
	 * and are not listed separately.
	 */
	public static List<MaterialAlternativo> getListaMPAlternativas( ProdutoControle produtoAcabado, Collection<MPBean> materiasPrimas, JdbcWrapper jdbc, BigDecimal idiproc) throws Exception {
		ArrayList<MaterialAlternativo> result = new ArrayList<>();
		for ( MPBean materiaPrima : materiasPrimas ) {
			List<MaterialAlternativo> materiaisAlternativos = getListaMPAlternativasMpPrincipal(produtoAcabado, materiaPrima, jdbc, idiproc);
			result.addAll(materiaisAlternativos);
		}
		return result;
	}
	
	public interface TipoUsoApontamentoMP
	{
		public static final String MATERIAL_CONSUMIDO = "C";
		public static final String MATERIAL_REAPROVEITADO = "R";
	}
	
	/**
	 * Adds qtd to QTDFATNOTA of the order's alternative row for this principal and alternative,
	 * which later balance calculations with tipMov subtract. A missing row is ignored and nothing
	 * is recorded.
	 */
	private static void registrarQtdFaturadoMpAlternativa( BigDecimal idiproc, ProdutoControle produtoAcabado, ProdutoControle produtoMp, ProdutoControle produtoMpAlternativa, BigDecimal qtd ) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity itemMpAlternativaEntity = null;
		try
		{
			itemMpAlternativaEntity = entityFacade.findEntityByPrimaryKey( "ItemMateriaPrimaAlternativa", new Object[] { idiproc, produtoMp.getCodProd(), produtoMp.getControleOrEmpty(), produtoMpAlternativa.getCodProd(), produtoMpAlternativa.getControleOrEmpty() } );
			DynamicVO itemMpAlternativa = (DynamicVO) itemMpAlternativaEntity.getValueObject();
			itemMpAlternativa.setProperty( "QTDFATNOTA", itemMpAlternativa.asBigDecimalOrZero( "QTDFATNOTA" ).add( qtd ) );
			itemMpAlternativaEntity.setValueObject( (EntityVO) itemMpAlternativa );
		}
		catch ( FinderException finderException )
		{
			// Item inexistente: nao ha quantidade faturada a registrar
		}
	}
	
	/**
	 * With TIPONROLOTE "MN" and a wildcard lot configured, a PA whose control equals that lot
	 * cannot go on a production note.
	 */
	private void validarNotaProdutoAcabadoLoteCuringa( DynamicVO procVO, Collection<ResumoPA> listaResumoPA ) throws Exception
	{
		boolean processoProdutivoUsaLoteCuringa = "MN".equals(procVO.asString("TIPONROLOTE")) && StringUtils.isNotEmpty(procVO.asString("LOTECURINGA"));
		
		if (processoProdutivoUsaLoteCuringa) {
			for ( ResumoPA resumoPA : listaResumoPA ) {
				if (procVO.asString("LOTECURINGA").equals(resumoPA.getPABean().controle)) {
					throw new Exception( I18nServerSideBundle.getString("erroNotaProducaoLoteCuringa", OperacoesEstoqueListener.class) );
				}
			}
		}
	}
	
	/**
	 * Resources of a PA for an apontamento screen at work center codWcp, with the "O"/other rule
	 * on the activity; each row becomes a bean with reported quantity zero and the planned use.
	 */
	public static Collection<RecursosBean> getRecursosPA( ProdutoControle produtoPA, BigDecimal qtdPA, BigDecimal idProc, BigDecimal idefxbase, String tipoApontamentoRecurso, BigDecimal codWcp, String nomeWcp, JdbcWrapper jdbc ) throws Exception {
		BigDecimal idEfx = null;
		
		if ( "O-A".indexOf( tipoApontamentoRecurso ) >= 0 ) {
			idEfx = "O".equals( tipoApontamentoRecurso ) ? BigDecimal.ZERO : idefxbase;
			NativeSql queListaRecursosAtividadeProcesso = new NativeSql( jdbc );
			queListaRecursosAtividadeProcesso.loadSql( OperacoesEstoqueAtividade.class, "ProcessoProdutivo_queListaRecursosAtividadeProcesso.sql" );
			queListaRecursosAtividadeProcesso.setReuseStatements( true );
			queListaRecursosAtividadeProcesso.setIdStatementFromCache("OperacoesEstoqueAtividade_queListaRecursosAtividadeProcesso");
			queListaRecursosAtividadeProcesso.setNamedParameter( "CODWCP", codWcp );
			queListaRecursosAtividadeProcesso.setNamedParameter( "CODPRODPA", produtoPA.getCodProd() );
			queListaRecursosAtividadeProcesso.setNamedParameter( "CONTROLEPA", produtoPA.getControle() );
			queListaRecursosAtividadeProcesso.setNamedParameter( "IDPROC", idProc );
			queListaRecursosAtividadeProcesso.setNamedParameter( "IDEFX", idEfx == null ? 0 : idEfx );


			ResultSet rs = queListaRecursosAtividadeProcesso.executeQuery();
			ArrayList<RecursosBean> listaRecursos = new ArrayList<RecursosBean>();
			while ( rs.next() ) {
				listaRecursos.add( new RecursosBean( rs.getBigDecimal( "CODCRE" ),codWcp, BigDecimal.ZERO, rs.getBigDecimal( "QTDUTILIZACAO" ), rs.getString( "CODVOL" ) ) );
			}
			rs.close();
			
			return listaRecursos;
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Series entry gathered before insertion; atualEstoque is 1 for PA series and -1 for material
	 * series in inserirSeriesTGFSER.
	 */
	public class SerieProduto {
		public BigDecimal nuNota;
		public BigDecimal sequencia; 
		public String serie;
		public BigDecimal codProd;
		public BigDecimal atualEstoque;
		public boolean isSeriePA;
		/**
		 * Marks loss series of a production note: they are released but no SerieProduto row is
		 * inserted for them.
		 */
		public boolean isPerdaNaNotaProducao;
		
		
		public SerieProduto(BigDecimal nuNota, BigDecimal sequencia, String serie, BigDecimal codProd, BigDecimal atualEstoque, boolean isSeriePA) {
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.serie = serie;
			this.codProd = codProd;
			this.atualEstoque = atualEstoque;
			this.isSeriePA = isSeriePA;
		}
		
		public SerieProduto(BigDecimal nuNota, BigDecimal sequencia, String serie, BigDecimal codProd, BigDecimal atualEstoque, boolean isSeriePA, boolean isPerdaNaNotaProducao) {
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.serie = serie;
			this.codProd = codProd;
			this.atualEstoque = atualEstoque;
			this.isSeriePA = isSeriePA;
			this.isPerdaNaNotaProducao = isPerdaNaNotaProducao;
		}
		
	}
	
	/**
	 * Collects series for one PA of a note and then inserts them as SerieProduto rows and marks
	 * them released. Loss notes take unlinked material series from SERIESREFUGO and the PA's
	 * unreleased loss series with their materials; production notes take loss series, PA series
	 * from SERIESPA with their materials, and unlinked material series from SERIESMP, only when
	 * the SERIES element exists.
	 */
	private void inserirSeriesTGFSER(Element elemSeries, 
			PABean paBean, 
			BigDecimal nuNota, 
			BigDecimal idiproc,
			boolean notaRefugo,
			Collection<MPBean> listMpBean) throws Exception {
		
		Collection<SerieProduto> seriesProd = new ArrayList<SerieProduto>();		
		// One counter numbers all entries in order of collection; loss entries of a production
		// note also consume a number, so inserted SEQUENCIA values can skip.
		int seq = 1;
		
		if (notaRefugo) {
			Element elemRefugo = XMLUtils.getChild(elemSeries, "SERIESREFUGO");
			if (elemRefugo != null) {
				Element elemSerieRefugo = XMLUtils.getChild(elemRefugo, "REFUGO");
				Collection<String> seriesRefugoMP = XMLUtils.getChildrenContentAsStringCollection(elemSerieRefugo, "refugoMP", "SERIEMP");				

				// Material series given by the user without a PA link; each matching row adds an
				// outgoing entry.
				for (String serieMP : seriesRefugoMP) {
					Collection<DynamicVO> listMpVO = entityFacade.findByDynamicFinderAsVO( 
							new FinderWrapper("SerieMateriaPrima", 
									" this.IDIPROC = ? AND this.SERIEMP = ? AND this.CODPRODPA IS NULL",
									new Object[] {idiproc, serieMP}));
					for (DynamicVO mpVO : listMpVO) {
						SerieProduto serieProdMP = new SerieProduto(nuNota, new BigDecimal(seq), serieMP, mpVO.asBigDecimal( "CODPRODMP" ), new BigDecimal(-1), false );
						seriesProd.add(serieProdMP);
						seq++;						
					}
				}
			}
						
			//Para pegar todas as series de perda que estamos liberando
			Collection<DynamicVO> seriesPerdaVO = entityFacade.findByDynamicFinderAsVO( 
					new FinderWrapper("SerieProdutoAcabado", 
										" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.PERDA = 'S' AND this.LIBERADO = 'N' ",
										new Object[] {idiproc, paBean.codProdPA}));
			
			// Each unreleased loss series enters the note as incoming PA stock, followed by its
			// linked material series.
			for (DynamicVO seriePerda : seriesPerdaVO) {
				SerieProduto serieProdPA = new SerieProduto(nuNota, new BigDecimal(seq), seriePerda.asString("SERIEPA"), paBean.codProdPA, BigDecimal.ONE, true);
				seriesProd.add(serieProdPA);
				seq++;					
				
				Collection<DynamicVO> listMpVO = entityFacade.findByDynamicFinderAsVO( 
						new FinderWrapper("SerieMateriaPrima", 
								" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.SERIEPA = ? ",
								new Object[] {idiproc, paBean.codProdPA, seriePerda.asString("SERIEPA")}));
			
				for (DynamicVO mpVO : listMpVO) {
					// A linked material series is kept only when its material is in the summary's
					// materials, and once per matching bean.
					for (MPBean mp : listMpBean) {
						if (mp.produto.getCodProd().compareTo(mpVO.asBigDecimal( "CODPRODMP" )) == 0) {
							SerieProduto serieProdMP = new SerieProduto(nuNota, new BigDecimal(seq), mpVO.asString("SERIEMP"), mpVO.asBigDecimal( "CODPRODMP" ), new BigDecimal(-1), false );
							seriesProd.add(serieProdMP);
							seq++;	
						}					
					}
				}
			}
						
		} else {
			Element elemSerie = XMLUtils.getChild(elemSeries, "SERIES");
			if (elemSerie != null) {
			
				//Para pegar todas as series de perda que estamos liberando
				Collection<DynamicVO> seriesPerdaVO = entityFacade.findByDynamicFinderAsVO( 
						new FinderWrapper("SerieProdutoAcabado", 
											" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.PERDA = 'S' AND this.LIBERADO = 'N' ",
											new Object[] {idiproc, paBean.codProdPA}));
				
				for (DynamicVO seriePerda : seriesPerdaVO) {
					// In a production note these loss series are flagged so they are released
					// without a SerieProduto row.
					SerieProduto serieProdPA = new SerieProduto(nuNota, new BigDecimal(seq), seriePerda.asString("SERIEPA"), paBean.codProdPA, BigDecimal.ONE, true, true);
					seriesProd.add(serieProdPA);
					seq++;					
					
					Collection<DynamicVO> listMpVO = entityFacade.findByDynamicFinderAsVO( 
							new FinderWrapper("SerieMateriaPrima", 
									" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.SERIEPA = ? ",
									new Object[] {idiproc, paBean.codProdPA, seriePerda.asString("SERIEPA")}));
				
					for (DynamicVO mpVO : listMpVO) {
						for (MPBean mp : listMpBean) {
							if (mp.produto.getCodProd().compareTo(mpVO.asBigDecimal( "CODPRODMP" )) == 0) {
								SerieProduto serieProdMP = new SerieProduto(nuNota, new BigDecimal(seq), mpVO.asString("SERIEMP"), mpVO.asBigDecimal( "CODPRODMP" ), new BigDecimal(-1), false );
								seriesProd.add(serieProdMP);
								seq++;	
							}					
						}
					}
				}
					
				//Para pegar todas as series de perda do PA, inclusive as ja liberadas
				if (seriesPerdaVO.isEmpty()) {
					Collection<DynamicVO> seriesPerdaPAVO = entityFacade.findByDynamicFinderAsVO( 
							new FinderWrapper("SerieProdutoAcabado", 
												" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.PERDA = 'S' ",
												new Object[] {idiproc, paBean.codProdPA}));
					for (DynamicVO seriePerdaPA : seriesPerdaPAVO) {											
						
						//so inclui as series de MP quando nenhuma delas ja teve saida de estoque na TGFSER
						Collection<DynamicVO> seriesNotaMPVO = entityFacade.findByDynamicFinderAsVO( 
								new FinderWrapper("SerieProduto", "this.ATUALESTOQUE < 0 AND this.SERIE IN (SELECT SERMP.SERIEMP FROM TPRSERMP SERMP WHERE SERMP.IDIPROC = ? AND SERMP.CODPRODPA = ? AND SERMP.SERIEPA = ?) ", new Object[] {idiproc, paBean.codProdPA, seriePerdaPA.asString("SERIEPA")}));
					
						if (seriesNotaMPVO.isEmpty()){
							Collection<DynamicVO> listMpVO = entityFacade.findByDynamicFinderAsVO( 
									new FinderWrapper("SerieMateriaPrima", 
											" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.SERIEPA = ? ",
											new Object[] {idiproc, paBean.codProdPA, seriePerdaPA.asString("SERIEPA")}));													
							
							for (DynamicVO mpVO : listMpVO) {
								SerieProduto serieProdMP = new SerieProduto(nuNota, new BigDecimal(seq), mpVO.asString("SERIEMP"), mpVO.asBigDecimal( "CODPRODMP" ), new BigDecimal(-1), false );
								seriesProd.add(serieProdMP);
								seq++;
								
							}
						}
					}
				}
								
				// The user's PA series and unlinked material series are read from SERIESPA and
				// SERIESMP under SERIES.
				Element elemSeriesPA = XMLUtils.getChild(elemSerie, "SERIESPA");
				Element elemSeriesMP = XMLUtils.getChild(elemSerie, "SERIESMP");
				
				Collection<String> seriesPA = XMLUtils.getChildrenContentAsStringCollection(elemSeriesPA, "seriePA", "SERIEPA");
				Collection<String> seriesMPSemVinculo = XMLUtils.getChildrenContentAsStringCollection(elemSeriesMP, "serieMP", "SERIEMP");
						

				for (String seriePA : seriesPA) {
					SerieProduto serieProdPA = new SerieProduto(nuNota, new BigDecimal(seq), seriePA, paBean.codProdPA, BigDecimal.ONE, true, false);
					seriesProd.add(serieProdPA);
					seq++;					
					
					Collection<DynamicVO> listMpVO = entityFacade.findByDynamicFinderAsVO( 
							new FinderWrapper("SerieMateriaPrima", 
									" this.IDIPROC = ? AND this.CODPRODPA = ? AND this.SERIEPA = ? ",
									new Object[] {idiproc, paBean.codProdPA, seriePA}));
				
					// Here every material series linked to the PA series is added, without
					// filtering by the summary's materials.
					for (DynamicVO mpVO : listMpVO) {
						SerieProduto serieProdMP = new SerieProduto(nuNota, new BigDecimal(seq), mpVO.asString("SERIEMP"), mpVO.asBigDecimal( "CODPRODMP" ), new BigDecimal(-1), false, false);
						seriesProd.add(serieProdMP);
						seq++;						
					}
				}									
			
				
				// Unlinked material series are matched by series only, so one series registered
				// for several materials adds one entry per material.
				for (String serieMP : seriesMPSemVinculo) {
					Collection<DynamicVO> listMpVO = entityFacade.findByDynamicFinderAsVO( 
							new FinderWrapper("SerieMateriaPrima", 
									" this.IDIPROC = ? AND this.SERIEMP = ? AND this.CODPRODPA IS NULL",
									new Object[] {idiproc, serieMP}));
					for (DynamicVO mpVO : listMpVO) {
						SerieProduto serieProdMP = new SerieProduto(nuNota, new BigDecimal(seq), serieMP, mpVO.asBigDecimal( "CODPRODMP" ), new BigDecimal(-1), false, false );
						seriesProd.add(serieProdMP);
						seq++;						
					}
				}
			}
		}				
		
		// Insertion and release run together per entry, so a failure while releasing stops the
		// loop with earlier entries already written.
		for (SerieProduto serieProd : seriesProd) {
			//perdas da nota de producao nao sao inseridas na TGFSER
			if (!serieProd.isPerdaNaNotaProducao) {
				DynamicVO serieProdutoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance(  "SerieProduto" );
				serieProdutoVO.setProperty( "NUNOTA", serieProd.nuNota);
				serieProdutoVO.setProperty( "SEQUENCIA", serieProd.sequencia);
				serieProdutoVO.setProperty( "SERIE", serieProd.serie);
				serieProdutoVO.setProperty( "CODPROD", serieProd.codProd);
				serieProdutoVO.setProperty( "ATUALESTOQUE", serieProd.atualEstoque);
				entityFacade.createEntity( "SerieProduto", (EntityVO) serieProdutoVO );
			}			
			atualizarSeriesParaLiberado(idiproc, serieProd.codProd, serieProd.serie,serieProd.isSeriePA);
		}
	}
	
	/**
	 * Marks a PA or material series of the order as released by its key (order, product, series);
	 * a missing series propagates the finder error.
	 */
	private void atualizarSeriesParaLiberado(BigDecimal idiproc, BigDecimal codProd, String serie, boolean isSeriePA) throws Exception {
		String entityName = null; 
		
		if (isSeriePA) {
			entityName = "SerieProdutoAcabado";
		}else{
			entityName = "SerieMateriaPrima";
		}
		
		PersistentLocalEntity entity =  entityFacade.findEntityByPrimaryKey( entityName, new Object[] {idiproc, codProd, serie});
		DynamicVO serieVO = (DynamicVO) entity.getValueObject();
		serieVO.setProperty( "LIBERADO", "S");
		entity.setValueObject( (EntityVO) serieVO );	
	}

}
