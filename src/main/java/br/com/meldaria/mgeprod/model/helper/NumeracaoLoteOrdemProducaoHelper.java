/*
 * Produces lot numbers for production order processes. In manual mode the number typed on the
 * product is returned as is. Otherwise a counter row in ControleNumeracao is found or created, its
 * ULTCOD is incremented, and the new value is formatted with the process mask. The counter's key
 * (ARQUIVO plus CODEMP) comes from the numbering type and the fragmentation, so year or year/month
 * fragmentation gives each period its own sequence. Helpers should be obtained through
 * getInstance, which sets the facade that novoNumero uses.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Helper para controlar o fluxo de geração de lotes de uma OP - Numeração de
 * Lote, Fragmentação, Hash.
 */
public class NumeracaoLoteOrdemProducaoHelper {

	/**
	 * Manual numbering: gerarNumeracao returns the product's own lot number and never touches the
	 * counter table.
	 */
	public static final String NUMERACAO_MANUAL = "MN";

	/**
	 * Automatic numbering types; they differ only in the counter key that novoNumero builds from
	 * them.
	 */
	private static final String NUMERACAO_AUTOMATICO_GLOBAL = "AG";
	private static final String NUMERACAO_AUTOMATICO_EMPRESA = "AE";
	private static final String NUMERACAO_AUTOMATICO_EMPRESA_PRODUTO = "AX";
	private static final String NUMERACAO_AUTOMATICO_PRODUTO = "AP";

	/**
	 * Fragmentation codes; A and M append the year or year/month to the counter key and select a
	 * default mask when the process has none.
	 */
	private static final String FRAGMENTACAO_NENHUM = "N";
	private static final String FRAGMENTACAO_SEQUENCIAL_ANO = "A";
	private static final String FRAGMENTACAO_SEQUENCIA_ANO_MES = "M";

	/**
	 * Default masks. Each 'Y' and 'M' is replaced with a date digit in aplicaMascaraLote, and
	 * StringFormat interprets the rest of the mask.
	 */
	private static final String MASCARAO_PADRAO_ANO = "#####/YYYY";
	private static final String MASCARAO_PADRAO_ANO_MES = "####/YYYYMM";

	private static final String DIVISOR_PADRAO_MASCARA = "/";

	private EntityFacade dwfFacade;

	Map<BigDecimal, String> lotesUnicos = new HashMap<BigDecimal, String>();

	/**
	 * Each call returns a new helper wired to the DWF facade.
	 */
	public static NumeracaoLoteOrdemProducaoHelper getInstance() throws Exception {
		NumeracaoLoteOrdemProducaoHelper helper = new NumeracaoLoteOrdemProducaoHelper();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	/*
	 * Obtém (ou cria) o controle de numeração correspondente ao tipo de numeração
	 * e incrementa o último código.
	 */
	private DynamicVO novoNumero(BigDecimal codEmp, String tipoNroLoteProcesso, String tipoFragNroLoteProcesso,
			BigDecimal codProd, Timestamp dhInstancia) throws Exception {
		// Counter key selection: global and per-company types use fixed names, while both product
		// types use "TPR" plus the product code (e.g. codProd 123 gives "TPR123").
		String arquivo = null;
		if (NUMERACAO_AUTOMATICO_GLOBAL.equals(tipoNroLoteProcesso)) {
			arquivo = "TPRIPROC_GLOBAL";
			// Forcing company 1 makes all companies share one global counter row.
			codEmp = BigDecimal.ONE;
		} else if (NUMERACAO_AUTOMATICO_EMPRESA.equals(tipoNroLoteProcesso))
			arquivo = "TPRIPROC_EMP";
		else if (NUMERACAO_AUTOMATICO_PRODUTO.equals(tipoNroLoteProcesso)) {
			// Unlike AX, AP forces company 1, so a product has one sequence across companies; AX
			// keeps a separate sequence per company.
			arquivo = "TPR" + codProd;
			codEmp = BigDecimal.ONE;
		} else if (NUMERACAO_AUTOMATICO_EMPRESA_PRODUTO.equals(tipoNroLoteProcesso))
			arquivo = "TPR" + codProd;
		else {
			// Any other value, including null, stops numbering here.
			throw new IllegalStateException("Tipo de numeração de lote não suportada: " + tipoNroLoteProcesso);
		}

		// With fragmentation A, "TPRIPROC_EMP" becomes "TPRIPROC_EMP:" followed by the four-digit
		// year of dhInstancia, so each year's counter starts again at 1.
		arquivo = geraFragmentacaoArquivo(arquivo, tipoFragNroLoteProcesso, dhInstancia);

		FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao",
				"this.ARQUIVO = ? AND this.CODEMP = ? AND this.SERIE = '.' AND this.CODMODDOC = 0");
		finderControleNumeracao.setFinderArguments(new Object[] { arquivo, codEmp });
		// The row is read for update, so concurrent numbering on the same key waits instead of
		// reading the same ULTCOD.
		finderControleNumeracao.setForUpdate(true);
		finderControleNumeracao.setMaxResults(-1);

		DynamicVO numeracaoVO = null;

		Collection numeracoes = dwfFacade.findByDynamicFinderAsVO(finderControleNumeracao);

		// The first request for a key creates the row with ULTCOD 1, so the first lot of each key
		// or period is number 1.
		if (numeracoes.isEmpty()) {
			numeracaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleNumeracao");
			numeracaoVO.setProperty("ARQUIVO", arquivo);
			numeracaoVO.setProperty("CODEMP", codEmp);
			numeracaoVO.setProperty("SERIE", ".");
			numeracaoVO.setProperty("CODMODDOC", BigDecimal.ZERO);
			numeracaoVO.setProperty("TIPOIMPRESSORA", "1");
			numeracaoVO.setProperty("AUTOMATICO", "S");
			numeracaoVO.setProperty("ULTCOD", BigDecimal.ONE);
			PersistentLocalEntity numeracaoEntity = dwfFacade.createEntity("ControleNumeracao",
					(EntityVO) numeracaoVO);
			numeracaoVO = (DynamicVO) numeracaoEntity.getValueObject();
		} else {
			// Only the first matching row is used; its ULTCOD is incremented and written back
			// through the entity.
			numeracaoVO = ((DynamicVO) numeracoes.iterator().next());
			numeracaoVO.setProperty("ULTCOD", numeracaoVO.asBigDecimal("ULTCOD").add(BigDecimal.ONE));

			PersistentLocalEntity numeracaoEntity = dwfFacade.findEntityByPrimaryKey("ControleNumeracao",
					(EntityPrimaryKey) numeracaoVO.getPrimaryKey());
			numeracaoEntity.setValueObject((EntityVO) numeracaoVO);
		}

		// The returned VO's ULTCOD is the number just reserved for this lot.
		return numeracaoVO;
	}

	/*
	 * Acrescenta ao nome do arquivo de numeração o ano ou o ano/mês, conforme a
	 * fragmentação do lote.
	 */
	private String geraFragmentacaoArquivo(String arquivo, String fragmentacaoLote, Timestamp dataOrdem) {
		// With fragmentation N or any other value, the key is left unchanged.
		if (FRAGMENTACAO_SEQUENCIAL_ANO.equals(fragmentacaoLote)) {
			arquivo = arquivo + ":" + StringUtils.formatTimestamp(dataOrdem, "yyyy");
		} else if (FRAGMENTACAO_SEQUENCIA_ANO_MES.equals(fragmentacaoLote)) {
			arquivo = arquivo + ":" + StringUtils.formatTimestamp(dataOrdem, "yyyyMM");
		}
		return arquivo;
	}

	/**
	 * Wrapper para {@link #gerarNumeracao(String, String, BigDecimal, String, BigDecimal, BigDecimal, BigDecimal, String, String, Timestamp)}
	 * baseado em processo e produto a ser fabricado informados.
	 *
	 * @return Número do lote segundo regras parametrizadas no processo.
	 * @throws Exception
	 */
	public String gerarNumeracao(ItemLancamentoOPBean processo, ProdutoLancamentoOPBean produto, Timestamp dhInstancia)
			throws Exception {
		// Pulls the numbering settings from the process and the lot data from the product.
		return gerarNumeracao(processo.getTipoNroLote(), processo.getTipoFragNroLote(), processo.getSeqop(),
				processo.getMascNroLote(), processo.getCodEmp(), processo.getIdproc(), produto.getCodprod(),
				produto.getControle(), produto.getNrolote(), dhInstancia);
	}

	/**
	 * Se a numeração do lote for manual, usa o número informado no produto; senão
	 * gera um novo número pelo controle de numeração e aplica a máscara do
	 * processo.
	 *
	 * @param seqOpProcesso
	 *            Este parâmetro não é relevante no momento da numeração, ele está
	 *            aqui apenas para facilitar a exibição de mensagens.
	 * @return Número do lote segundo regras parametrizadas no processo.
	 * @throws Exception
	 */
	public String gerarNumeracao(String tipoNroLoteProcesso, String tipoFragNroLoteProcesso, BigDecimal seqOpProcesso,
			String mascNroLoteProcesso, BigDecimal codEmp, BigDecimal idProc, BigDecimal codProd, String controleProd,
			String nroLoteProd, Timestamp dhInstancia) throws Exception {

		if (NUMERACAO_MANUAL.equals(tipoNroLoteProcesso)) {
			// An empty lot number counts as missing, so blank input raises an error rather than
			// producing an empty lot.
			String numeroLote = StringUtils.getEmptyAsNull(nroLoteProd);
			if (numeroLote == null) {
				String msg = "É necessário informar o número do lote para o produto Cód.Produto = " + codProd;
				// A single space as controle means no control, so it is left out of the message.
				if(controleProd != null && !" ".equals(controleProd)) {
					msg += " controle \"" + controleProd + "\"";
				}
				// A null or zero sequence is omitted from the message.
				if(BigDecimalUtil.getValueOrZero(seqOpProcesso).intValue() != 0) {
					msg += " no processo de sequência " + seqOpProcesso;
				}
				msg += ".";
				throw new InvalidParameterException(msg);
			}
			return numeroLote;
		}

		String numLote = null;

		DynamicVO numeracaoVO = novoNumero(codEmp, tipoNroLoteProcesso, tipoFragNroLoteProcesso, codProd, dhInstancia);

		// The counter value is passed as plain digits, e.g. ULTCOD 42 becomes "42", before the
		// mask is applied.
		numLote = aplicaMascaraLote(mascNroLoteProcesso, tipoFragNroLoteProcesso, dhInstancia,
				numeracaoVO.asBigDecimal("ULTCOD").toString());

		return numLote;
	}

	private static String formataHash(String value, String pattern) {
		if ((StringUtils.isNotEmpty(value)) && (StringUtils.isNotEmpty(pattern))) {
			pattern = pattern + "%rev%";
			StringFormat sf = new StringFormat();
			sf.setPattern(pattern);
			sf.setDefaultChar('0');
			return sf.format(value);
		}
		return "";
	}

	private String aplicaMascaraLote(String mascNroLoteProcesso, String tipoFragNroLoteProcesso,
			Timestamp dhInstancia, String numeroLote) {
		// An explicit process mask wins; otherwise a default mask is chosen from the
		// fragmentation.
		String mascara = geraMascaraLotePadronizada(mascNroLoteProcesso, tipoFragNroLoteProcesso);

		// Without a mask the raw counter string is returned, e.g. "42" when fragmentation is N and
		// no mask is set.
		if (!StringUtils.isEmpty(mascara)) {
			String anoOrdem = StringUtils.formatTimestamp(dhInstancia, "yyyy");
			String mesOrdem = StringUtils.formatTimestamp(dhInstancia, "MM");

			// Digits are pushed left to right, so popping yields them from last to first, matching
			// the right-to-left walk below.
			Stack<Character> anoStack = new Stack<Character>();
			for (char digitoAno : anoOrdem.toCharArray()) {
				anoStack.push(Character.valueOf(digitoAno));
			}
			Stack<Character> mesStack = new Stack<Character>();
			for (char digitoMes : mesOrdem.toCharArray()) {
				mesStack.push(Character.valueOf(digitoMes));
			}

			// The first digit fills any extra Y or M positions once the stack is exhausted, e.g. a
			// fifth Y receives the year's leading digit.
			char primeiroDigitoAno = anoStack.firstElement().charValue();
			char primeiroDigitoMes = mesStack.firstElement().charValue();

			char[] vmask = mascara.toCharArray();
			// Walking from the right puts the last year digit in the rightmost Y, so "YY" receives
			// the final two digits of the year and "MM" the two-digit month.
			for (int i = vmask.length - 1; i >= 0; i--) {
				char item = vmask[i];
				if (item == 'Y') {
					vmask[i] = anoStack.empty() ? primeiroDigitoAno : anoStack.pop();
				} else if (item == 'M') {
					vmask[i] = mesStack.empty() ? primeiroDigitoMes : mesStack.pop();
				}
			}

			// The mask now holds literal date digits. StringFormat applies it, with the "%rev%"
			// suffix and '0' as the default character, to the counter string.
			StringFormat sf = new StringFormat();
			sf.setPattern(new String(vmask) + "%rev%");
			sf.setDefaultChar('0');

			numeroLote = sf.format(numeroLote);
		}
		return numeroLote;
	}

	/*
	 * Sem máscara informada, usa a máscara padrão da fragmentação por ano ou por
	 * ano/mês.
	 */
	private String geraMascaraLotePadronizada(String mascaraLote, String fragmentacaoLote) {
		// A mask set on the process is always returned untouched.
		if (StringUtils.isEmpty(mascaraLote)) {
			// With fragmentation N or an unknown code, an empty mask stays empty, so
			// aplicaMascaraLote returns the bare counter.
			if (!(FRAGMENTACAO_NENHUM.equals(fragmentacaoLote))) {
				if (FRAGMENTACAO_SEQUENCIAL_ANO.equals(fragmentacaoLote)) {
					mascaraLote = MASCARAO_PADRAO_ANO;
				} else if (FRAGMENTACAO_SEQUENCIA_ANO_MES.equals(fragmentacaoLote)) {
					mascaraLote = MASCARAO_PADRAO_ANO_MES;
				}
			}
		}
		return mascaraLote;
	}
}
