package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.ServicoRWCBean;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Agrupa os serviços de um determinado recurso de acordo com o serviço, controle, unidade e local de origem.
 */
public class AgrupadorServicosRWCPorUnidade {

	/**
	 * The list is not copied. Its beans are changed in place (codvol, qtd) and reused as the
	 * grouped entries.
	 */
	Collection<ServicoRWCBean> listaServicosAgrupadas = null;

	public AgrupadorServicosRWCPorUnidade(Collection<ServicoRWCBean> listaServicos) {
		listaServicosAgrupadas = listaServicos;
	}
	
	/**
	 * Agrupa a lista dos serviços
	 * @throws Exception
	 */
	public Collection<ServicoRWCBean> agruparListaServicoCodVol() throws Exception {
		// First pass maps each service codprod to every unit it appears with in the whole list, so
		// the second pass knows which services need conversion.
		Map<BigDecimal, Set<String>> unidadesPorServ = new HashMap<BigDecimal, Set<String>>();
		Map<String, ServicoRWCBean> agrupados = new HashMap<String, ServicoRWCBean>(); 
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		for (ServicoRWCBean servicoBeanPA : listaServicosAgrupadas) {
			// Monta o conjunto de unidades usadas por cada serviço
			Set<String> unidades = unidadesPorServ.get(servicoBeanPA.produto.getCodProd());
			// Se ja existir coloca no conjunto, senao adiciona no map para a proxima ocorrencia ser colocada no conjunto
			if (unidades == null) {
				unidades = new HashSet<String>();
				unidadesPorServ.put(servicoBeanPA.produto.getCodProd(), unidades);
			}
			unidades.add(servicoBeanPA.codvol);
		}
		for (ServicoRWCBean servicoBeanPA : listaServicosAgrupadas) {
			// Se existir mais de uma unidade para o serviço
			if (unidadesPorServ.get(servicoBeanPA.produto.getCodProd()).size() > 1) {
				DynamicVO servicoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { servicoBeanPA.produto.getCodProd() });					
				// Verifica se o agrupador já contém um serviço com mesmo codprod, controle e codlocal em outra unidade. Caso contenha devem ser agrupados.
				// Por exemplo, AUR.1KG e AUR.1L, mas o serviço é por AUR.1KG, então deve agrupar estes 2 também
				verificaServicoAgrupado(agrupados, unidadesPorServ, servicoBeanPA, servicoVO);
				// Se a unidade do serviço adicionado for diferente da unidade principal
				if (!servicoBeanPA.codvol.equals(servicoVO.asString("CODVOL"))) {
					// Converte para a unidade principal
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(servicoVO, servicoBeanPA.qtd, servicoBeanPA.produto.getControle(), servicoBeanPA.codvol, servicoVO.asString("CODVOL"));	
					servicoBeanPA.codvol = servicoVO.asString("CODVOL");
					servicoBeanPA.qtd = quantidade;
				}
			}
			// Grouping key is codprod:controle:codvol:codlocalorig, for example "20:L1:H:3". Items
			// differing in any part stay separate.
			String key = servicoBeanPA.produto.getCodProd() + ":" + servicoBeanPA.produto.getControle() + ":" + servicoBeanPA.codvol + ":" + servicoBeanPA.codlocalorig;
			ServicoRWCBean servicoBeanAgrupado = agrupados.get(key);
			if (servicoBeanAgrupado == null) {
				// Se nao existir 
				agrupados.put(key, servicoBeanPA);
			} else {
				// Se já existir um com o mesmo serviço, controle, unidade e codlocal soma
				servicoBeanAgrupado.qtd = servicoBeanAgrupado.qtd.add(servicoBeanPA.qtd);
			}				
		}
		// Values view of a HashMap, so the order does not follow the input list.
		return agrupados.values();
	}
	
	/**
	 * Verifica se o agrupador já contém um serviço com mesmo codprod, controle e codlocal em outra unidade. Caso contenha devem ser agrupados.
	 * Por exemplo, AUR.1KG e AUR.1L, mas o serviço é por AUR.1KG, então deve agrupar estes 2 também
	 * @param agrupados - Map<String, ServicoRWCBean>
	 * @param unidadesPorServico - Map<BigDecimal, Set<String>>
	 * @param servicoBeanPA - ServicoRWCBean
	 * @param servicoVO - DynamicVO
	 * @throws Exception
	 */
	private void verificaServicoAgrupado(Map<String, ServicoRWCBean> agrupados, Map<BigDecimal, Set<String>> unidadesPorServico, ServicoRWCBean servicoBeanPA, DynamicVO servicoVO) throws Exception {
		Set<String> unidades = unidadesPorServico.get(servicoBeanPA.produto.getCodProd());
		Iterator<String> iterator = unidades.iterator();
		while (iterator.hasNext()) {
			String unidade = iterator.next();
			// Procura outras unidades, que nao a unidade do serviço
			if (unidade.equals(servicoBeanPA.codvol)) {
				// The bean's own unit is skipped; only entries grouped earlier under another unit
				// are moved.
				continue;
			}
			String key = servicoBeanPA.produto.getCodProd() + ":" + servicoBeanPA.produto.getControle() + ":" + unidade + ":" + servicoBeanPA.codlocalorig;
			// Se já existir um serviço com a mesma chave
			ServicoRWCBean servicoBeanJaAgrupado = agrupados.get(key);
			if (servicoBeanJaAgrupado != null) {
				// Compara com a unidade principal
				if (!servicoBeanJaAgrupado.codvol.equals(servicoVO.asString("CODVOL"))) {
					// Converte para a unidade principal
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(servicoVO, servicoBeanJaAgrupado.qtd, servicoBeanJaAgrupado.produto.getControle(), servicoBeanJaAgrupado.codvol, servicoVO.asString("CODVOL"));	
					servicoBeanJaAgrupado.codvol = servicoVO.asString("CODVOL");
					servicoBeanJaAgrupado.qtd = quantidade;
					// The old key is dropped and the entry is re-keyed under the main unit, so the
					// current bean, once converted, is summed into it.
					agrupados.remove(key);
					// Cria a key baseada na unidade convertida
					key = servicoBeanJaAgrupado.produto.getCodProd() + ":" + servicoBeanJaAgrupado.produto.getControle() + ":" + servicoBeanJaAgrupado.codvol + ":" + servicoBeanJaAgrupado.codlocalorig;
					// Removing from unidades is followed at once by break, so the iterator is
					// never advanced after the change. The smaller set is also what the size() > 1
					// test reads for later services of this product.
					agrupados.put(key, servicoBeanJaAgrupado);
					// Remove a unidade que foi convertida
					unidades.remove(unidade);
					// Sai da funcao
					break;
				}					
			}				
		}
	}			
	
}
