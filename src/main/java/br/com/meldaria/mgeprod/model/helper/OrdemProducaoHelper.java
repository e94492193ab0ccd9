package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Regras das ordens de produção: prioridades e campos calculados da tela de ordens.
 */
public class OrdemProducaoHelper {
	private static OrdemProducaoHelper instance;

	public static synchronized OrdemProducaoHelper getInstance() {
		if (instance == null) {
			instance = new OrdemProducaoHelper();
		}
		return instance;
	}

	/**
	 * Regrava a PRIORIDADE das ordens de &lt;ordens&gt;&lt;ordem INDEX IDIPROC/&gt;. As prioridades que as ordens já
	 * têm são redistribuídas na ordem pedida por INDEX: a de menor INDEX recebe a menor prioridade. Prioridade nula
	 * ou zero conta como a posição da ordem na lista atual.
	 */
	public void reordenarPrioridades(Element ordensElem) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Map<BigDecimal, BigDecimal> ordensPorIndex = new TreeMap<BigDecimal, BigDecimal>();
		for (Object obj : ordensElem.getChildren("ordem")) {
			Element ordemElem = (Element) obj;
			ordensPorIndex.put(XMLUtils.getRequiredAttributeAsBigDecimal(ordemElem, "INDEX"), XMLUtils.getRequiredAttributeAsBigDecimal(ordemElem, "IDIPROC"));
		}
		if (ordensPorIndex.isEmpty()) {
			return;
		}

		List<PersistentLocalEntity> ordensEntity = new ArrayList<PersistentLocalEntity>();
		for (BigDecimal idiproc : ordensPorIndex.values()) {
			ordensEntity.add(dwfFacade.findEntityByPrimaryKey("CabecalhoInstanciaProcesso", idiproc));
		}

		FinderWrapper finder = new FinderWrapper("CabecalhoInstanciaProcesso", "this.IDIPROC inCollection[0]", new Object[] { new ArrayList<BigDecimal>(ordensPorIndex.values()) });
		finder.setOrderBy("this.PRIORIDADE, this.IDIPROC");
		Collection<DynamicVO> ordensAtuais = dwfFacade.findByDynamicFinderAsVO(finder);
		List<BigDecimal> prioridades = new ArrayList<BigDecimal>();
		for (DynamicVO ordemVO : ordensAtuais) {
			BigDecimal prioridade = ordemVO.asBigDecimalOrZero("PRIORIDADE");
			prioridades.add(prioridade.signum() == 0 ? new BigDecimal(prioridades.size()) : prioridade);
		}
		Collections.sort(prioridades);

		int i = 0;
		for (PersistentLocalEntity ordemEntity : ordensEntity) {
			DynamicVO ordemVO = (DynamicVO) ordemEntity.getValueObject();
			ordemVO.setProperty("PRIORIDADE", prioridades.get(i++));
			ordemEntity.setValueObject((EntityVO) ordemVO);
		}
	}

	/** Campos calculados de cada ordem, por IDIPROC. */
	public Map<BigDecimal, ProducaoHelper.CamposCalculadosProducao> buildCamposCalculadosOP(List<BigDecimal> listOrdens) throws Exception {
		return ProducaoHelper.getInstance().buildCamposCalculadosProducao(listOrdens);
	}
}
