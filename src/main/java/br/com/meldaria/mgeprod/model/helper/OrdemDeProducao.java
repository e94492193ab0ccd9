/*
 * Builds a production order from an XML element: the process id, codplp, the list of products to
 * make and a map of work-center allocations. idproc, codplp, the produtos child and each product's
 * codprod and tamlote are required, while controle, numlote and the work_centers block are
 * optional.
 */
package br.com.meldaria.mgeprod.model.helper;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jdom.Element;

public class OrdemDeProducao {
	private BigDecimal codplp;
	private BigDecimal idproc;
	private ArrayList<ProdutoOP> produtos;
	/**
	 * Keyed by idawc with codwcp as the value; a repeated idawc keeps the last work center read.
	 */
	private HashMap<BigDecimal, BigDecimal> alocacoesWorkCenter;

	public static class ProdutoOP {
		BigDecimal codprod;
		String controle;
		String numlote;
		BigDecimal tamlote;

		private ProdutoOP(BigDecimal codprod, String controle, String numlote, BigDecimal tamlote) {
			this.codprod = codprod;
			this.controle = controle;
			this.numlote = numlote;
			this.tamlote = tamlote;
		}
	}

	public OrdemDeProducao(Element element) throws Exception {
		idproc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "idproc");
		codplp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codplp");

		// A produtos element with no produto children yields an empty list rather than an error.
		Collection<Element> produtosElements = XMLUtils.getRequiredChild(element, "produtos").getChildren("produto");
		produtos = new ArrayList<OrdemDeProducao.ProdutoOP>();
		for (Element produtoElem : produtosElements) {
			BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "codprod");
			String controle = XMLUtils.getAttributeAsString(produtoElem, "controle");
			BigDecimal tamlote = XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "tamlote");
			String numlote = XMLUtils.getAttributeAsString(produtoElem, "numlote");
			produtos.add(new ProdutoOP(codprod, controle, numlote, tamlote));
		}

		alocacoesWorkCenter = new HashMap<BigDecimal, BigDecimal>();
		// Without a work_centers element the map stays empty.
		if (element.getChild("work_centers") != null) {
			Collection<Element> workCenters = element.getChild("work_centers").getChildren("work_center");
			for (Element workCenter : workCenters) {
				BigDecimal codwcp = XMLUtils.getRequiredAttributeAsBigDecimal(workCenter, "codwcp");
				BigDecimal idawc = XMLUtils.getRequiredAttributeAsBigDecimal(workCenter, "idawc");
				alocacoesWorkCenter.put(idawc, codwcp);
			}
		}
	}

	/**
	 * Appends to the parsed list without checking for duplicates.
	 */
	public void addProduto(ProdutoOP produto) {
		this.produtos.add(produto);
	}
}
