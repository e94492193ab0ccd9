// Stand-in for the host's commercial core: the sales/purchase centre that saves notes. A header is
// written to TGFCAB (new NUNOTA never one handed out before; the current version DHTIPOPER of its operation type
// from TGFTOP; TIPMOV, STATUSNOTA 'P', dates, user and NUMNOTA 0 when not given) and items to TGFITE
// (NUNOTA, SEQUENCIA; missing SEQUENCIA the next one of the note). Item quantities (QTDNEG, QTDCONFERIDA) given
// in another unit than the product's are kept in the standard unit and VLRUNIT per standard unit;
// missing CODEMP, CODVOL, USOPROD, CONTROLE (' '), CODLOCALORIG (0), STATUSNOTA, PENDENTE come from the
// header, product and operation type, and ATUALESTOQUE/RESERVA from the operation type's ATUALEST
// ('E' 1, 'B' -1, 'R' 1 reserving, 'N' 0); VLRTOT = QTDNEG x VLRUNIT - VLRDESC. An existing item
// (same NUNOTA, SEQUENCIA) is only updated with the fields given, as they are. Pricing, taxes, finance and the host's
// rules are left out; fields that are no TGFCAB/TGFITE column are ignored.
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialDB;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CACHelper {
	private final Collection<LoteAutomaticoHelper> listeners = new ArrayList<LoteAutomaticoHelper>();
	private ItemNotaCallBack itemNotaCallBack;

	/** Called after each item is saved, with the saved item's state. */
	public interface ItemNotaCallBack {
		void afterSave(PrePersistEntityState itemState) throws Exception;
	}

	public void addIncluirAlterarListener(LoteAutomaticoHelper listener) {
		listeners.add(listener);
	}

	public void setItemNotaCallBack(ItemNotaCallBack itemNotaCallBack) {
		this.itemNotaCallBack = itemNotaCallBack;
	}

	/** Saves the header the state holds; its VO gets the new NUNOTA and the values filled in. */
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, PrePersistEntityState state) throws Exception {
		DynamicVO vo = state.getNewVO();
		Map<String, Object> valores = new LinkedHashMap<String, Object>();
		for (String coluna : ComercialDB.columns("TGFCAB").keySet()) {
			if (vo.containsProperty(coluna)) {
				valores.put(coluna, vo.getProperty(coluna));
			}
		}
		Map<String, Object> preenchidos = salvarCabecalho(valores);
		for (Map.Entry<String, Object> e : preenchidos.entrySet()) {
			vo.setProperty(e.getKey(), e.getValue());
		}
		return new BarramentoRegra(state);
	}

	/** Saves a header given as <cabecalho><FIELD>value</FIELD>...</cabecalho> (dates dd/MM/yyyy). */
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, Element cabecalho) throws Exception {
		Map<String, Object> valores = lerCampos(cabecalho, ComercialDB.columns("TGFCAB"));
		BigDecimal nuNota = (BigDecimal) salvarCabecalho(valores).get("NUNOTA");
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		return new BarramentoRegra(PrePersistEntityState.build(facade, "CabecalhoNota", vo, null, null));
	}

	/**
	 * Saves the items (<itens><item><FIELD>value</FIELD>...</item>...</itens>) of note nuNota, in
	 * order; with recalcular the header's VLRNOTA becomes the sum of its items' VLRTOT.
	 */
	public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Element itens, boolean recalcular) throws Exception {
		Map<String, Object> cab = ComercialDB.row("SELECT * FROM TGFCAB WHERE NUNOTA = ?", nuNota);
		if (cab == null) {
			throw new Exception("Nota " + ComercialDB.str(nuNota) + " não existe.");
		}
		Map<String, Object> top = tipoOperacao(ComercialDB.big(cab.get("CODTIPOPER")));
		Map<String, Integer> colunas = ComercialDB.columns("TGFITE");
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		for (Object o : itens.getChildren("item")) {
			Map<String, Object> item = lerCampos((Element) o, colunas);
			item.put("NUNOTA", nuNota);
			BigDecimal seq = ComercialDB.big(item.get("SEQUENCIA"));
			if (seq != null && ComercialDB.row("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA = ?", nuNota, seq) != null) {
				alterarItem(item, colunas);
			} else {
				completarItem(item, cab, top);
				for (LoteAutomaticoHelper l : listeners) {
					l.beforeIncluirAlterarItem(item, cab);
				}
				if (seq == null) {
					seq = EntityDAO.nextValue("TGFITE", "SEQUENCIA", " WHERE NUNOTA = ?", List.of(nuNota));
					item.put("SEQUENCIA", seq);
				}
				ComercialDB.insert("TGFITE", item);
			}
			if (itemNotaCallBack != null) {
				DynamicVO itemVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, seq });
				itemNotaCallBack.afterSave(PrePersistEntityState.build(facade, "ItemNota", itemVO, null, null));
			}
		}
		if (recalcular) {
			ComercialDB.update("UPDATE TGFCAB SET VLRNOTA = (SELECT COALESCE(SUM(VLRTOT), 0) FROM TGFITE WHERE NUNOTA = ?) WHERE NUNOTA = ?", nuNota, nuNota);
		}
		return new BarramentoRegra.DadosBarramento();
	}

	public void confirmarNota(BigDecimal nuNota, BarramentoRegra barramento, boolean silenciosa) throws Exception {
		ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento, silenciosa);
	}

	/**
	 * Puts in the answer the notes (<nota NUNOTA NUMNOTA TIPMOV STATUSNOTA/>), messages, releases and
	 * print requests the operations gathered. dao is the header entity's (CabecalhoNota).
	 */
	public static void montaResultado(BarramentoRegra.DadosBarramento dados, EntityDAO dao, ServiceContext ctx) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		Element body = ctx.getBodyElement();
		Element notas = new Element("notas");
		for (EntityPrimaryKey pk : dados.getPKsEnvolvidas()) {
			DynamicVO cabVO = (DynamicVO) facade.findEntityByPrimaryKey("CabecalhoNota", pk).getValueObject();
			Element nota = new Element("nota");
			for (String campo : new String[] { "NUNOTA", "NUMNOTA", "TIPMOV", "STATUSNOTA" }) {
				Object v = cabVO.getProperty(campo);
				nota.setAttribute(campo, v == null ? "" : ComercialDB.str(v));
			}
			notas.addContent(nota);
		}
		body.addContent(notas);
		Element mensagens = new Element("mensagens");
		for (String m : dados.getMensagens()) {
			mensagens.addContent(new Element("mensagem").setText(m));
		}
		body.addContent(mensagens);
		Element liberacoes = new Element("liberacoes");
		for (LiberacaoSolicitada l : dados.getLiberacoesSolicitadas()) {
			Element lib = new Element("liberacao").setText(l.getObservacao());
			lib.setAttribute("NUNOTA", ComercialDB.str(l.getNuNota()));
			lib.setAttribute("SEQUENCIA", ComercialDB.str(l.getSequencia()));
			lib.setAttribute("EVENTO", l.getEvento());
			liberacoes.addContent(lib);
		}
		body.addContent(liberacoes);
		Element impressoes = new Element("impressoes");
		for (Element imp : dados.getImpressoesSolicitadas()) {
			impressoes.addContent((Element) imp.clone());
		}
		body.addContent(impressoes);
	}

	/** Fills the header's missing values, inserts it and answers the values it filled in. */
	private Map<String, Object> salvarCabecalho(Map<String, Object> cab) throws Exception {
		Map<String, Object> preenchidos = new LinkedHashMap<String, Object>();
		BigDecimal codTipOper = ComercialDB.big(cab.get("CODTIPOPER"));
		Map<String, Object> top = tipoOperacao(codTipOper);
		preenchidos.put("DHTIPOPER", top.get("DHALTER"));
		if (cab.get("NUNOTA") == null) {
			preenchidos.put("NUNOTA", EntityDAO.nextValue("TGFCAB", "NUNOTA", "", new ArrayList<Object>()));
		}
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		Object[][] padroes = { { "TIPMOV", top.get("TIPMOV") }, { "STATUSNOTA", "P" }, { "NUMNOTA", BigDecimal.ZERO }, { "DTNEG", hoje }, { "DTMOV", hoje },
				{ "HRMOV", new BigDecimal(TimeUtils.getNow("HHmmss")) }, { "PENDENTE", top.get("PENDENTE") == null ? "S" : top.get("PENDENTE") },
				{ "CODUSU", auth == null ? null : auth.getUserID() } };
		for (Object[] p : padroes) {
			if (cab.get(p[0]) == null && p[1] != null) {
				preenchidos.put((String) p[0], p[1]);
			}
		}
		preenchidos.put("DTALTER", TimeUtils.getNow());
		cab.putAll(preenchidos);
		ComercialDB.insert("TGFCAB", cab);
		preenchidos.put("NUNOTA", cab.get("NUNOTA"));
		return preenchidos;
	}

	/** The current version of the operation type; fails when there is none. */
	private static Map<String, Object> tipoOperacao(BigDecimal codTipOper) throws Exception {
		Map<String, Object> top = ComercialDB.row("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC", codTipOper);
		if (top == null) {
			throw new Exception("Tipo de operação " + ComercialDB.str(codTipOper) + " não existe.");
		}
		return top;
	}

	private static void completarItem(Map<String, Object> item, Map<String, Object> cab, Map<String, Object> top) throws Exception {
		BigDecimal codProd = ComercialDB.big(item.get("CODPROD"));
		Map<String, Object> pro = ComercialDB.row("SELECT CODVOL, USOPROD FROM TGFPRO WHERE CODPROD = ?", codProd);
		if (pro == null) {
			throw new Exception("Produto " + ComercialDB.str(codProd) + " não existe.");
		}
		String atualEst = ComercialDB.str(top.get("ATUALEST"));
		Object[][] padroes = { { "CODEMP", cab.get("CODEMP") }, { "CODVOL", pro.get("CODVOL") }, { "USOPROD", pro.get("USOPROD") }, { "CODLOCALORIG", BigDecimal.ZERO },
				{ "STATUSNOTA", cab.get("STATUSNOTA") }, { "PENDENTE", top.get("PENDENTE") == null ? "S" : top.get("PENDENTE") },
				{ "ATUALESTOQUE", BigDecimal.valueOf("B".equals(atualEst) ? -1 : "E".equals(atualEst) || "R".equals(atualEst) ? 1 : 0) },
				{ "RESERVA", "R".equals(atualEst) ? "S" : "N" }, { "QTDNEG", BigDecimal.ZERO }, { "QTDENTREGUE", BigDecimal.ZERO }, { "VLRUNIT", BigDecimal.ZERO },
				{ "VLRDESC", BigDecimal.ZERO } };
		for (Object[] p : padroes) {
			if (item.get(p[0]) == null) {
				item.put((String) p[0], p[1]);
			}
		}
		String controle = ComercialUtils.trimControleEstoque(ComercialDB.str(item.get("CONTROLE")));
		item.put("CONTROLE", controle);
		String codVol = ComercialDB.str(item.get("CODVOL"));
		if (!codVol.equals(pro.get("CODVOL"))) {
			BigDecimal fator = ConversorUnidadeProduto.getVolumePadrao(codProd, controle, codVol, BigDecimal.ONE);
			for (String campo : new String[] { "QTDNEG", "QTDCONFERIDA" }) {
				if (item.get(campo) != null) {
					item.put(campo, ConversorUnidadeProduto.getVolumePadrao(codProd, controle, codVol, ComercialDB.big(item.get(campo))));
				}
			}
			item.put("VLRUNIT", ComercialDB.big(item.get("VLRUNIT")).divide(fator, MathContext.DECIMAL64));
		}
		if (item.get("VLRTOT") == null) {
			item.put("VLRTOT", ComercialDB.big(item.get("QTDNEG")).multiply(ComercialDB.big(item.get("VLRUNIT"))).subtract(ComercialDB.big(item.get("VLRDESC"))));
		}
	}

	private static void alterarItem(Map<String, Object> item, Map<String, Integer> colunas) throws Exception {
		StringBuilder sets = new StringBuilder();
		Collection<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : item.entrySet()) {
			if (colunas.containsKey(e.getKey()) && !"NUNOTA".equals(e.getKey()) && !"SEQUENCIA".equals(e.getKey())) {
				sets.append(sets.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
				params.add(e.getValue());
			}
		}
		params.add(item.get("NUNOTA"));
		params.add(item.get("SEQUENCIA"));
		ComercialDB.update("UPDATE TGFITE SET " + sets + " WHERE NUNOTA = ? AND SEQUENCIA = ?", params.toArray());
	}

	/** The element's children that are columns, typed by the column (the last of repeated fields wins; blank or "null" is null). */
	private static Map<String, Object> lerCampos(Element elem, Map<String, Integer> colunas) {
		Map<String, Object> valores = new LinkedHashMap<String, Object>();
		for (Object o : elem.getChildren()) {
			Element campo = (Element) o;
			String nome = campo.getName().toUpperCase();
			Integer tipo = colunas.get(nome);
			if (tipo == null) {
				continue;
			}
			String texto = campo.getText();
			Object valor = null;
			if (texto != null && !texto.trim().isEmpty() && !"null".equals(texto.trim())) {
				switch (tipo) {
				case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
					valor = new BigDecimal(texto.trim());
					break;
				case Types.DATE: case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE:
					valor = TimeUtils.toTimestamp(texto);
					break;
				default:
					valor = texto;
				}
			}
			valores.put(nome, valor);
		}
		return valores;
	}
}
