/*
 * Reads, validates and stores a per-user XML stock configuration, then turns it into native SQL
 * that sums available stock for finished products (PA) and raw materials (MP). load fetches the
 * XML from the ConfiguracaoRecurso entity and caches one instance per user in the JapeSession, and
 * save validates and writes a new XML back. The two query builders parse the XML into PA or MP
 * fields on demand and assemble the SELECT, FROM, WHERE and GROUP BY clauses in a fixed order.
 * When no XML is stored, built-in defaults are used. The instance also holds a
 * BigDecimal-to-BigDecimal cache for callers.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One instance wraps one configuration element; the PA and MP fields stay unset until the matching
 * query method parses them.
 */
public class ConfiguracoesEstoque {

	/**
	 * Part of the ConfiguracaoRecurso primary key, with type "T" and the user code, for both
	 * reading and writing this configuration.
	 */
	private static String CHAVE_CONFIG_ESTOQUE_LANCAMENTO_OP = "br.com.meldaria.producao.OrdensdeProducao_estoqueLancamento";

	/**
	 * A null element means the user has no stored configuration, so both parsers fall back to
	 * defaults.
	 */
	private Element configuracoesEstoqueElement = null;

	private boolean parsed = false;
	private EmpresaParaEstoque empresaParaEstoquePA;
	private TipoLocal tipoLocalPA;
	/**
	 * Location codes for PA, filled only from lista_locais_pa; the PA query uses them only when
	 * tipoLocalPA is LISTA.
	 */
	private ArrayList<Integer> listaLocais;
	private String filtroPersonalizadoPA;
	private boolean subtrairReservaPA;

	// variavies MP
	private EmpresaParaEstoque empresaParaEstoqueMP;
	private TipoLocal tipoLocalMP;
	/**
	 * Location codes for MP, used only when tipoLocalMP is LISTA; an empty list then makes the MP
	 * query throw.
	 */
	private ArrayList<Integer> listaLocaisMP;
	private String filtroPersonalizadoMP;
	private boolean subtrairReservaMP;
	
	/**
	 * Survives for as long as the instance stays in the session, because load hands back the same
	 * object on later calls.
	 */
	private Map<BigDecimal,BigDecimal> cachePIResult = new HashMap<>();

	/**
	 * Codes "T", "P" and "G", matching the values save accepts for emp_estoque_pa and
	 * emp_estoque_mp.
	 */
	private static enum EmpresaParaEstoque {
		TODAS("T"), EMPRESA_DA_PLANTA("P"), GRUPO_DA_EMPRESA_DA_PLANTA("G");

		private final String value;

		private EmpresaParaEstoque(String val) {
			this.value = val;
		}

		/**
		 * Matches case-insensitively, so "p" gives EMPRESA_DA_PLANTA; null or an unknown code
		 * gives null.
		 */
		public static EmpresaParaEstoque fromString(String text) {
			if (text != null) {
				for (EmpresaParaEstoque e : EmpresaParaEstoque.values()) {
					if (text.equalsIgnoreCase(e.value))
						return e;
				}
			}
			return null;
		}
	}

	/**
	 * Codes "T", "E" and "L", matching the values save accepts for locais_pa and locais_mp.
	 */
	private static enum TipoLocal {
		TODOS("T"), TOODOS_EXCETO_COM_CONTROLE_ESPECIFICO("E"), LISTA("L");

		private final String value;

		private TipoLocal(String val) {
			this.value = val;
		}

		/**
		 * Same lookup as EmpresaParaEstoque.fromString: case-insensitive, and null when nothing
		 * matches.
		 */
		public static TipoLocal fromString(String text) {
			if (text != null) {
				for (TipoLocal tipoLocal : TipoLocal.values()) {
					if (text.equalsIgnoreCase(tipoLocal.value))
						return tipoLocal;
				}
			}
			return null;
		}
	}

	/**
	 * Private, so instances come only from load; parsing waits until a query method needs it.
	 */
	private ConfiguracoesEstoque(Element configElement) throws Exception {
		this.configuracoesEstoqueElement = configElement;
		this.parsed = false;
	}

	public static ConfiguracoesEstoque load(BigDecimal userID, EntityFacade entityFacade) throws Exception {
		// The session key carries the user code, so each user gets a separate cached instance
		// within the same JapeSession.
		String idConfigEstoqueSession = "br.com.meldaria.mgeprod.configuracaoestoque:" + userID;
		// A cached instance is returned as is, including its parsed state and the contents of
		// cachePIResult.
		if (JapeSession.getProperty(idConfigEstoqueSession) != null) {
			return (ConfiguracoesEstoque) JapeSession.getProperty(idConfigEstoqueSession);
		}
		Element configElement = null;
		try {
			// Looks up the row by key, type "T" and the user; when there is none,
			// ObjectNotFoundException is caught below and the element stays null.
			DynamicVO configVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[] { CHAVE_CONFIG_ESTOQUE_LANCAMENTO_OP, "T", userID });
			// CONFIG holds the XML as a char array, which is the same form save writes.
			Document configXML = XMLUtils
					.buildDocumentFromString(new String((char[]) (char[]) configVO.getProperty("CONFIG")));
			// Detaching the root element lets it live on without its Document.
			configElement = configXML.detachRootElement();
		} catch (ObjectNotFoundException objectNotFoundException) {
		}
		// Cached even when configElement is null, so later calls skip the lookup and keep using
		// the defaults.
		ConfiguracoesEstoque configuracoesEstoque = new ConfiguracoesEstoque(configElement);
		JapeSession.putProperty(idConfigEstoqueSession, configuracoesEstoque);
		return configuracoesEstoque;
	}

	/**
	 * Has no parsed guard, so it rebuilds the MP fields from the current element on every
	 * getEstoqueMPQuery call.
	 */
	private void parseConfigsMp() throws Exception {
		// Defaults: all locations except those flagged VALESTINDEP = 'S', the plant's company, no
		// custom filter, and reservations subtracted.
		if (this.configuracoesEstoqueElement == null) {
			this.tipoLocalMP = TipoLocal.TOODOS_EXCETO_COM_CONTROLE_ESPECIFICO;
			this.listaLocaisMP = new ArrayList<Integer>();
			this.empresaParaEstoqueMP = EmpresaParaEstoque.EMPRESA_DA_PLANTA;
			this.filtroPersonalizadoMP = "";
			this.subtrairReservaMP = true;
			return;
		} else {
			// A missing attribute makes the getRequired calls fail; an unrecognised code turns
			// into null from fromString.
			this.empresaParaEstoqueMP = EmpresaParaEstoque.fromString(
					XMLUtils.getRequiredAttributeAsString(this.configuracoesEstoqueElement, "emp_estoque_mp"));
			this.tipoLocalMP = TipoLocal
					.fromString(XMLUtils.getRequiredAttributeAsString(this.configuracoesEstoqueElement, "locais_mp"));
			// lista_locais_mp is optional; an absent or empty value yields an empty list.
			this.listaLocaisMP = listLocais(
					XMLUtils.getAttributeAsString(this.configuracoesEstoqueElement, "lista_locais_mp"));
			// A filter element with null text becomes "", which the query treats as no custom
			// filter.
			this.filtroPersonalizadoMP = StringUtils.getNullAsEmpty(
					XMLUtils.getRequiredChild(this.configuracoesEstoqueElement, "filtro_estoque_mp").getText());
			this.subtrairReservaMP = "S".equals(XMLUtils.getRequiredAttributeAsString(this.configuracoesEstoqueElement,
					"subtrair_reserva_mp"));
		}
	}

	/**
	 * Fills the PA fields with the same defaults and attribute rules as parseConfigsMp, reading
	 * the _pa attributes instead.
	 */
	private void parseConfigs() throws Exception {
		// The PA fields are read only once per element. setConfiguracoesEstoqueElement resets this
		// flag.
		if (parsed)

			return;
		if (this.configuracoesEstoqueElement == null) {
			this.tipoLocalPA = TipoLocal.TOODOS_EXCETO_COM_CONTROLE_ESPECIFICO;
			this.listaLocais = new ArrayList<Integer>();
			this.empresaParaEstoquePA = EmpresaParaEstoque.EMPRESA_DA_PLANTA;
			this.filtroPersonalizadoPA = "";
			this.subtrairReservaPA = true;
		} else {
			this.empresaParaEstoquePA = EmpresaParaEstoque.fromString(
					XMLUtils.getRequiredAttributeAsString(this.configuracoesEstoqueElement, "emp_estoque_pa"));
			this.tipoLocalPA = TipoLocal
					.fromString(XMLUtils.getRequiredAttributeAsString(this.configuracoesEstoqueElement, "locais_pa"));
			this.listaLocais = listLocais(
					XMLUtils.getAttributeAsString(this.configuracoesEstoqueElement, "lista_locais_pa"));
			this.filtroPersonalizadoPA = XMLUtils
					.getRequiredChild(this.configuracoesEstoqueElement, "filtro_estoque_pa").getText();
			this.subtrairReservaPA = "S".equals(XMLUtils.getRequiredAttributeAsString(this.configuracoesEstoqueElement,
					"subtrair_reserva_pa"));
		}
		this.parsed = true;
	}

	/**
	 * Checks every attribute and both filter children before writing anything, so invalid input
	 * throws InvalidParameterException and leaves the stored row unchanged.
	 */
	public static void save(BigDecimal userID, Element configXMLElement, EntityFacade entityFacade) throws Exception {
		String empEstoquePA = XMLUtils.getRequiredAttributeAsString(configXMLElement, "emp_estoque_pa");
		String locaisPA = XMLUtils.getRequiredAttributeAsString(configXMLElement, "locais_pa");
		String listaLocaisPA = XMLUtils.getAttributeAsString(configXMLElement, "lista_locais_pa");
		String subtrairReservaPA = XMLUtils.getRequiredAttributeAsString(configXMLElement, "subtrair_reserva_pa");
		String empEstoqueMP = XMLUtils.getRequiredAttributeAsString(configXMLElement, "emp_estoque_mp");
		String locaisMP = XMLUtils.getRequiredAttributeAsString(configXMLElement, "locais_mp");
		String listaLocaisMP = XMLUtils.getAttributeAsString(configXMLElement, "lista_locais_mp");
		String subtrairReservaMP = XMLUtils.getRequiredAttributeAsString(configXMLElement, "subtrair_reserva_mp");
		String apenasLotesAprovadosMP = XMLUtils.getRequiredAttributeAsString(configXMLElement,
				"apenas_lotes_aprovados_mp");
		// apenas valida a presenca dos filtros
		XMLUtils.getRequiredChild(configXMLElement, "filtro_estoque_pa");
		XMLUtils.getRequiredChild(configXMLElement, "filtro_estoque_mp");
		// Only the exact upper-case codes pass here, though fromString would accept either case
		// when reading.
		if (!"T".equals(empEstoquePA) && !"P".equals(empEstoquePA) && !"G".equals(empEstoquePA))
			throw new InvalidParameterException("Empresa para estoque de PA inválido.");
		if (!"T".equals(locaisPA) && !"E".equals(locaisPA) && !"L".equals(locaisPA))
			throw new InvalidParameterException("Local de estoque de PA inválido.");
		if (!"S".equals(subtrairReservaPA) && !"N".equals(subtrairReservaPA))
			throw new InvalidParameterException("Subtrair reserva de PA inválido.");
		// Each comma-separated part must parse as an int: "3,7" passes, while "3, 7" fails because
		// " 7" is not trimmed.
		if (listaLocaisPA != null && !"".equals(listaLocaisPA)) {
			try {
				String[] locais = listaLocaisPA.split(",");
				for (int i = 0; i < locais.length; i++)
					Integer.parseInt(locais[i]);
			} catch (NumberFormatException nfe) {
				throw new InvalidParameterException("Lista de locais para PA inválida.");
			}
		}
		if (!"T".equals(empEstoqueMP) && !"P".equals(empEstoqueMP) && !"G".equals(empEstoqueMP))
			throw new InvalidParameterException("Empresa para estoque de MP inválido.");
		if (!"T".equals(locaisMP) && !"E".equals(locaisMP) && !"L".equals(locaisMP))
			throw new InvalidParameterException("Local de estoque de MP inválido.");
		if (listaLocaisMP != null && !"".equals(listaLocaisMP)) {
			try {
				String[] locais = listaLocaisMP.split(",");
				for (int i = 0; i < locais.length; i++)
					Integer.parseInt(locais[i]);
			} catch (NumberFormatException nfe) {
				throw new InvalidParameterException("Lista de locais para MP inválida.");
			}
		}
		if (!"S".equals(subtrairReservaMP) && !"N".equals(subtrairReservaMP))
			throw new InvalidParameterException("Subtrair reserva de MP inválido.");
		// apenas_lotes_aprovados_mp must be "S" or "N"; it is stored as part of the XML.
		if (!"S".equals(apenasLotesAprovadosMP) && !"N".equals(apenasLotesAprovadosMP))
			throw new InvalidParameterException("Campo \"Apenas lotes aprovados\" para MP inválido.");
		PersistentLocalEntity config = null;
		DynamicVO configVO = null;
		// The whole element is serialised, filters included, and copied into a char array because
		// CONFIG is read back as char[].
		String stringConfig = XMLUtils.elementToString(configXMLElement);
		char[] configDoc = new char[stringConfig.length()];
		stringConfig.getChars(0, stringConfig.length(), configDoc, 0);
		// Updates the existing row for this user when there is one; otherwise the catch block
		// creates it with the same three key values.
		try {
			config = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso",
					new Object[] { CHAVE_CONFIG_ESTOQUE_LANCAMENTO_OP, "T", userID });
			configVO = (DynamicVO) config.getValueObject();
			configVO.setProperty("CONFIG", configDoc);
			config.setValueObject((EntityVO) configVO);
		} catch (ObjectNotFoundException e) {
			// A new row starts from the entity's default value object; only the key fields and
			// CONFIG are set here.
			configVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
			configVO.setProperty("CHAVE", CHAVE_CONFIG_ESTOQUE_LANCAMENTO_OP);
			configVO.setProperty("TIPO", "T");
			configVO.setProperty("CODUSU", userID);
			configVO.setProperty("CONFIG", configDoc);
			entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configVO);
		}
	}

	/**
	 * Returns SQL with :CODPLP, :CODPRODMP and :CONTROLEMP left for the caller to bind, grouped by
	 * product and control.
	 */
	public NativeSql getEstoqueMPQuery(JdbcWrapper jdbc) throws Exception {
		parseConfigsMp();
		NativeSql sql = new NativeSql(jdbc);
		// With reservations subtracted, each row adds ESTOQUE - RESERVADO, and nullValue turns an
		// empty sum into 0.
		if (this.subtrairReservaMP) {
			sql.appendSql(
					"SELECT TGFEST.CODPROD, (CASE WHEN PRO.TIPCONTEST = 'S' THEN TGFEST.CONTROLE ELSE ' ' END) AS CONTROLE, "
							+ " nullValue(SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO),0) AS DISPONIVEL FROM TGFEST INNER JOIN TGFPRO PRO ON (TGFEST.CODPROD = PRO.CODPROD)  ");
		} else {
			sql.appendSql(
					"SELECT TGFEST.CODPROD, (CASE WHEN PRO.TIPCONTEST = 'S' THEN TGFEST.CONTROLE ELSE ' ' END) AS CONTROLE, "
							+ "SUM(TGFEST.ESTOQUE) AS DISPONIVEL FROM TGFEST INNER JOIN TGFPRO PRO ON (TGFEST.CODPROD = PRO.CODPROD)  ");
		}
		if (this.tipoLocalMP == TipoLocal.TODOS)
			sql.appendSql("INNER JOIN TGFLOC L ON (L.CODLOCAL = TGFEST.CODLOCAL) ");
		EntityDAO.CompiledCriteria compiledCriteria = null;
		// The custom filter is compiled against the Estoque DAO; its FROM part goes right after
		// the fixed joins and its WHERE part near the end.
		if (this.filtroPersonalizadoMP.length() > 0)
			compiledCriteria = EntityFacadeFactory.getDWFFacade().getDAOInstance("Estoque")
					.buildCompiledCriteria(this.filtroPersonalizadoMP, null, null, true);
		if (compiledCriteria != null) {
			String compFrom = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
			if (compFrom != null)
				sql.appendSql(compFrom);
		}
		// Every branch starts the WHERE clause, so later fragments can simply begin with AND; "
		// WHERE 1=1 " exists only to allow that.
		switch (this.tipoLocalMP) {
		case TODOS:
			sql.appendSql(" WHERE 1=1 ");
			break;
		case TOODOS_EXCETO_COM_CONTROLE_ESPECIFICO:
			sql.appendSql(
					" WHERE EXISTS(SELECT 1 FROM TGFLOC LOC WHERE LOC.CODLOCAL = TGFEST.CODLOCAL AND LOC.VALESTINDEP <> 'S') ");
			break;
		case LISTA:
			// A LISTA setting with no codes is rejected rather than producing an empty IN clause.
			if (this.listaLocaisMP.isEmpty())
				throw new IllegalArgumentException(
						"Lista de Locais não informada no filtro de configurações de estoque!");
			sql.appendSql(" WHERE ").appendSql(SQLUtils.buildINClauseByValues("TGFEST.CODLOCAL", this.listaLocaisMP));
			break;
		}
		// TODAS matches no case, so no company condition is added and stock from every company is
		// counted.
		switch (this.empresaParaEstoqueMP) {
		case EMPRESA_DA_PLANTA:
			sql.appendSql("AND CODEMP = (SELECT CODEMP FROM TPRPLP WHERE CODPLP = :CODPLP) ");
			break;
		case GRUPO_DA_EMPRESA_DA_PLANTA:
			sql.appendSql(
					"AND CODEMP = (SELECT EMP.EMPSOMA FROM TPRPLP PLP JOIN TGFEMP EMP ON (EMP.CODEMP = PLP.CODEMP) WHERE PLP.CODPLP = :CODPLP) ");
			break;
		}
		// The filter is applied after the company clause, so one product is queried per call.
		sql.appendSql(" AND TGFEST.CODPROD = :CODPRODMP");
		// For products with TIPCONTEST 'S' or 'I', only rows whose CONTROLE is null or equals
		// :CONTROLEMP are counted; other products take every row.
		sql.appendSql("\tAND ((PRO.TIPCONTEST <> 'S' AND PRO.TIPCONTEST <> 'I') OR (TGFEST.CONTROLE IS NULL OR TGFEST.CONTROLE = :CONTROLEMP)) ");
		if (compiledCriteria != null) {
			String compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
			if (compWhere != null)
				sql.appendSql(" AND (").appendSql(compWhere).appendSql(")");
		}
		// Grouping uses the same CASE as the SELECT, so non-'S' products collapse into a single
		// row with control ' '.
		sql.appendSql(
				" GROUP BY TGFEST.CODPROD, (CASE WHEN PRO.TIPCONTEST = 'S' THEN TGFEST.CONTROLE ELSE ' ' END) ");
		return sql;
	}

	/**
	 * Binds codProd, nulop, seqop and codplp before returning. When considerarQtdEst is true, only
	 * :CODPROD narrows the rows; otherwise the products and controls come from the TPRPLOP rows of
	 * the given NULOP and SEQOP.
	 */
	public NativeSql getEstoquePAQuery(JdbcWrapper jdbc, BigDecimal nulop, BigDecimal seqop, BigDecimal codplp,
			boolean considerarQtdEst, BigDecimal codProd) throws Exception {
		parseConfigs();
		NativeSql sql = new NativeSql(jdbc);
		// Statement reuse is keyed by keyStatmentCache, whose text changes only with
		// considerarQtdEst.
		sql.setReuseStatements(true);
		String keyStatmentCache = "ConfiguracoesEstoque_getEstoquePAQuery" + (considerarQtdEst ? "_comEst" : "_semEst");
		 sql.setIdStatementFromCache(keyStatmentCache);
		
		
		// Unlike the MP query, the reservation sum has no nullValue wrapper, and CONTROLE is kept
		// for every TIPCONTEST except 'L'.
		if (this.subtrairReservaPA) {
			
			sql.appendSql(
					"SELECT TGFEST.CODPROD, (CASE WHEN PRO.TIPCONTEST <> 'L' THEN TGFEST.CONTROLE ELSE ' ' END) AS CONTROLE, "
							+ "SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO) AS DISPONIVEL FROM TGFEST INNER JOIN TGFPRO PRO ON (TGFEST.CODPROD = PRO.CODPROD)  ");
		} else {
			sql.appendSql(
					"SELECT TGFEST.CODPROD, (CASE WHEN PRO.TIPCONTEST <> 'L' THEN TGFEST.CONTROLE ELSE ' ' END) AS CONTROLE, "
							+ "SUM(TGFEST.ESTOQUE) AS DISPONIVEL FROM TGFEST INNER JOIN TGFPRO PRO ON (TGFEST.CODPROD = PRO.CODPROD)  ");
		}
		if (this.tipoLocalPA == TipoLocal.TODOS)
			sql.appendSql("INNER JOIN TGFLOC L ON (L.CODLOCAL = TGFEST.CODLOCAL) ");
		EntityDAO.CompiledCriteria compiledCriteria = null;
		ArrayList<Object> pendingParams = new ArrayList<>();
		if (this.filtroPersonalizadoPA.length() > 0)
			compiledCriteria = EntityFacadeFactory.getDWFFacade().getDAOInstance("Estoque")
					.buildCompiledCriteria(this.filtroPersonalizadoPA, null, null, true);
		if (compiledCriteria != null) {
			String compFrom = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
			if (compFrom != null)
				sql.appendSql(compFrom);
		}
		switch (this.tipoLocalPA) {
		case TODOS:
			sql.appendSql(" WHERE 1=1 ");
			break;
		case TOODOS_EXCETO_COM_CONTROLE_ESPECIFICO:
			sql.appendSql(
					" WHERE EXISTS(SELECT 1 FROM TGFLOC LOC WHERE LOC.CODLOCAL = TGFEST.CODLOCAL AND LOC.VALESTINDEP <> 'S') ");
			break;
		case LISTA:
			if (this.listaLocais.isEmpty())
				throw new IllegalArgumentException(
						"Lista de Locais não informada no filtro de configurações de estoque!");
			sql.appendSql(" WHERE ").appendSql(SQLUtils.buildINClauseByValues("TGFEST.CODLOCAL", this.listaLocais));
			break;
		}
		switch (this.empresaParaEstoquePA) {
		case EMPRESA_DA_PLANTA:
			sql.appendSql("AND CODEMP = (SELECT CODEMP FROM TPRPLP WHERE CODPLP = :CODPLP) ");
			break;
		case GRUPO_DA_EMPRESA_DA_PLANTA:
			sql.appendSql(
					"AND CODEMP = (SELECT EMP.EMPSOMA FROM TPRPLP PLP JOIN TGFEMP EMP ON (EMP.CODEMP = PLP.CODEMP) WHERE PLP.CODPLP = :CODPLP) ");
			break;
		}
		
		if (considerarQtdEst) {
			sql.appendSql("AND ( TGFEST.CODPROD = :CODPROD ) ");
		} else {
		// A PA row is counted when it is a product of the operation line and either the product
		// has TIPCONTEST 'L' or its control matches CONTROLEPA.
		sql.appendSql("\t\t AND EXISTS ( SELECT 1 ");
		sql.appendSql("FROM TPRPLOP PLOP ");
		sql.appendSql("WHERE PLOP.NULOP = :NULOP ");
		sql.appendSql("AND PLOP.SEQOP = :SEQOP ");
		sql.appendSql("AND PLOP.CODPRODPA = TGFEST.CODPROD ");
		sql.appendSql("\t\t\t\t\t\t\t\tAND (PRO.TIPCONTEST = 'L' OR PLOP.CONTROLEPA = TGFEST.CONTROLE )  ");
		sql.appendSql("\t   \t\t\t\t   )");
		}
		
		if (compiledCriteria != null) {
			String compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
			if (compWhere != null)
				sql.appendSql(" AND (").appendSql(compWhere).appendSql(")");
		}
		// Groups by the same CASE as the SELECT, so 'L' products sum into one row with control '
		// '.
		sql.appendSql(
				" GROUP BY TGFEST.CODPROD, (CASE WHEN PRO.TIPCONTEST <> 'L' THEN TGFEST.CONTROLE ELSE ' ' END) ");
		sql.setNamedParameter("CONSIDERAR_QTD_EST", considerarQtdEst ? "S" : "N"); 
		// All parameters are bound whichever branch was taken, so a value can be null when its
		// placeholder is absent from the text.
		sql.setNamedParameter("CODPROD", codProd);
		sql.setNamedParameter("NULOP", nulop);
		sql.setNamedParameter("SEQOP", seqop);
		sql.setNamedParameter("CODPLP", codplp);
		return sql;
	}

	/**
	 * Returns the element as stored, which is null when the user has no configuration.
	 */
	public Element getXMLElement() {
		return configuracoesEstoqueElement;
	}

	/**
	 * Replaces the element and resets parsed, so both PA and MP settings follow the new element on
	 * the next query.
	 */
	public void setConfiguracoesEstoqueElement(Element configuracoesEstoqueElement) {
		this.configuracoesEstoqueElement = configuracoesEstoqueElement;
		this.parsed = false;
	}

	/**
	 * Turns "3,7" into [3, 7] and null or "" into an empty list; any part that is not an int
	 * throws NumberFormatException with a fixed message.
	 */
	private ArrayList<Integer> listLocais(String listaLocais) {
		ArrayList<Integer> lista = new ArrayList<Integer>();

		if (listaLocais != null && !listaLocais.isEmpty()) {
			String[] arrayLocais = listaLocais.split(",");
			for (String pa : arrayLocais) {
				try {
					lista.add(Integer.parseInt(pa));
				} catch (NumberFormatException e) {
					throw new NumberFormatException("Erro ao converter lista de PA");
				}
			}

		}

		return lista;
	}
	
	/**
	 * Adding a key that is already present replaces its value.
	 */
	public void putCachePi(BigDecimal key,BigDecimal value) {
		cachePIResult.put(key, value);
	}
	/**
	 * Returns null for an absent key, and also for a key stored with a null value.
	 */
	public BigDecimal getCachePi(BigDecimal key) {
		if(!cachePIResult.containsKey(key)) return null;
		return cachePIResult.get(key);
	}

}
