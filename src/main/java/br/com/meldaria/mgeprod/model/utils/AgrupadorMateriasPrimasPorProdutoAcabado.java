package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueAtividade.MPBean;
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
 * Agrupa as matérias primas de um dado produto acabado
 * pelo seu codigo, controle, unidade e local de origem.
 */
public class AgrupadorMateriasPrimasPorProdutoAcabado {

	/**
	 * The list is not copied. Its beans are changed in place (codvol, qtdmistura) and reused as
	 * the grouped entries.
	 */
	Collection<MPBean> listaMPsAgrupadas = null;

	public AgrupadorMateriasPrimasPorProdutoAcabado(Collection<MPBean> listaMPs) {
		listaMPsAgrupadas = listaMPs;
	}
	
	/**
	 * Agrupa a lista das MPs
	 * @throws Exception
	 */
	public Collection<MPBean> agruparListaMPCodVol() throws Exception {
		// First pass maps each codprod to every unit it appears with in the whole list, so the
		// second pass knows which products need conversion.
		Map<BigDecimal, Set<String>> unidadesPorMP = new HashMap<BigDecimal, Set<String>>();
		Map<String, MPBean> agrupados = new HashMap<String, MPBean>(); 
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		for (MPBean mpBeanPA : listaMPsAgrupadas) {
			// Monta o conjunto de unidades usadas por cada MP
			Set<String> unidades = unidadesPorMP.get(mpBeanPA.produto.getCodProd());
			// Se ja existir coloca no conjunto, senao adiciona no map para a proxima ocorrencia ser colocada no conjunto
			if (unidades == null) {
				unidades = new HashSet<String>();
				unidadesPorMP.put(mpBeanPA.produto.getCodProd(), unidades);
			}
			unidades.add(mpBeanPA.codvol);
		}
		for (MPBean mpBeanPA : listaMPsAgrupadas) {
			// Se existir mais de uma unidade para a mp
			if (unidadesPorMP.get(mpBeanPA.produto.getCodProd()).size() > 1) {
				DynamicVO matPrimaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { mpBeanPA.produto.getCodProd() });					
				// Verifica se o agrupador já contém uma mp com mesmo codprod, controle e codlocal em outra unidade. Caso contenha devem ser agrupados.
				// Por exemplo, AUR.1KG e AUR.1L, mas a MP é por AUR.1KG, então deve agrupar estes 2 também
				verificaMpAgrupada(agrupados, unidadesPorMP, mpBeanPA, matPrimaVO);
				// Se a unidade da mp adicionada for diferente da unidade principal
				if (!mpBeanPA.codvol.equals(matPrimaVO.asString("CODVOL"))) {
					// Converte para a unidade principal
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(matPrimaVO, mpBeanPA.qtdmistura, mpBeanPA.produto.getControle(), mpBeanPA.codvol, matPrimaVO.asString("CODVOL"));	
					mpBeanPA.codvol = matPrimaVO.asString("CODVOL");
					mpBeanPA.qtdmistura = quantidade;
				}
			}
			// Grouping key is codprod:controle:codvol:codlocalorig, for example "10:L1:KG:5".
			String key = mpBeanPA.produto.getCodProd() + ":" + mpBeanPA.produto.getControle() + ":" + mpBeanPA.codvol + ":" + mpBeanPA.codlocalorig;
			MPBean mpBeanAgrupado = agrupados.get(key);
			if (mpBeanAgrupado == null) {
				// Se nao existir 
				agrupados.put(key, mpBeanPA);
			} else {
				// Se já existir uma com o mesmo codprod, controle, codvol e codlocal soma
				mpBeanAgrupado.qtdmistura = mpBeanAgrupado.qtdmistura.add(mpBeanPA.qtdmistura);
			}				
		}
		// Values view of a HashMap, so the order does not follow the input list.
		return agrupados.values();
	}
	
	/**
	 * Verifica se o agrupador já contém uma mp com mesmo codprod, controle e codlocal em outra unidade. Caso contenha devem ser agrupados.
	 * Por exemplo, AUR.1KG e AUR.1L, mas a MP é por AUR.1KG, então deve agrupar estes 2 também
	 * @param agrupados - Map<String, MPBean>
	 * @param unidadesPorMP - Map<BigDecimal, Set<String>>
	 * @param mpBeanPA - MPBean
	 * @param matPrimaVO - DynamicVO
	 * @throws Exception
	 */
	private void verificaMpAgrupada(Map<String, MPBean> agrupados, Map<BigDecimal, Set<String>> unidadesPorMP, MPBean mpBeanPA, DynamicVO matPrimaVO) throws Exception {
		Set<String> unidades = unidadesPorMP.get(mpBeanPA.produto.getCodProd());
		Iterator<String> iterator = unidades.iterator();
		while (iterator.hasNext()) {
			String unidade = iterator.next();
			// Procura outras unidades, que nao a unidade da mp
			if (unidade.equals(mpBeanPA.codvol)) {
				// The bean's own unit is skipped; only entries grouped earlier under another unit
				// are moved.
				continue;
			}
			String key = mpBeanPA.produto.getCodProd() + ":" + mpBeanPA.produto.getControle() + ":" + unidade + ":" + mpBeanPA.codlocalorig;
			// Se já existir uma mp com a mesma chave
			MPBean mpBeanJaAgrupado = agrupados.get(key);
			if (mpBeanJaAgrupado != null) {
				// Compara com a unidade principal
				if (!mpBeanJaAgrupado.codvol.equals(matPrimaVO.asString("CODVOL"))) {
					// Converte para a unidade principal
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(matPrimaVO, mpBeanJaAgrupado.qtdmistura, mpBeanJaAgrupado.produto.getControle(), mpBeanJaAgrupado.codvol, matPrimaVO.asString("CODVOL"));	
					mpBeanJaAgrupado.codvol = matPrimaVO.asString("CODVOL");
					mpBeanJaAgrupado.qtdmistura = quantidade;
					// The entry is re-keyed under the main unit so the current bean, once
					// converted, lands on the same key and is summed.
					agrupados.remove(key);
					// Cria a key baseada na unidade convertida
					key = mpBeanJaAgrupado.produto.getCodProd() + ":" + mpBeanJaAgrupado.produto.getControle() + ":" + mpBeanJaAgrupado.codvol + ":" + mpBeanJaAgrupado.codlocalorig;
					// Removing from unidades is followed at once by break, so the iterator is
					// never advanced after the change. The smaller set is also what the size() > 1
					// test reads for later beans of this product.
					agrupados.put(key, mpBeanJaAgrupado);
					// Remove a unidade que foi convertida
					unidades.remove(unidade);
					// Sai da funcao
					break;
				}					
			}				
		}
	}		

}
