/*
 * Holds one link from a PA product to a PI product, each kept as a ProdutoControle (code plus
 * controle) with its own SEQOP, together with the PI quantities and flags of that link.
 * ProdutoLancamentoOPBean creates these beans, either from stored rows in carregaDependencias or
 * through inserirDependencia, and fills the quantities through the setters. persistir writes the
 * link as a DependenciaLancamentoOP entity. asXMLElement renders it as a "dependencia" element
 * with added Produto columns. Both methods take the PA and order keys as arguments rather than
 * reading the pa and seqoppa fields.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.OrdemProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class DependenciaLancamentoOPBean
{
    private BigDecimal seqoppi;
    private ProdutoControle pi;
    /**
     * PI quantity; persistir replaces it with the value returned by getValorArredondadoPorDecQtd,
     * so it can change after persisting.
     */
    private BigDecimal qtdpi;
    private String tipoNroLote;

    /**
     * Set only by the constructor and read only by getSeqOPPA; persistir writes its seqop argument
     * instead.
     */
    private BigDecimal seqoppa;
    private ProdutoControle pa;
    private BigDecimal qtdNecessarioPI;
    /**
     * Read only by the getter and asXMLElement; persistir does not write it.
     */
    private BigDecimal qtdEstoquePI;
    private BigDecimal necessidadetotal;
    private String tipoSubOP;
    /**
     * Defaults to false until setConsideraEstoque runs; asXMLElement renders it as "Sim" or "Não".
     */
    private boolean consideraEstoque;

    /**
     * qtdpi, tipoNroLote and the other quantities stay null until their setters run.
     */
    public DependenciaLancamentoOPBean(BigDecimal codprodPI, String controlePI, BigDecimal seqopPI, BigDecimal codprodPA, String controlePA, BigDecimal seqopPA)
    {
        this.pi = new ProdutoControle(codprodPI, controlePI);
        this.seqoppi = seqopPI;

        this.pa = new ProdutoControle(codprodPA, controlePA);
        this.seqoppa = seqopPA;

    }

    /**
     * Creates one DependenciaLancamentoOP row keyed by the given nulop, the given seqop and the pa
     * argument, plus this bean's PI code, controle and SEQOP.
     */
    public void persistir(BigDecimal nulop, BigDecimal seqop, ProdutoControle pa) throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // Starts from the facade's default instance for the entity, and only the properties set
        // below are filled here.
        DynamicVO dependenciaVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("DependenciaLancamentoOP");
        dependenciaVO.setProperty("NULOP", nulop);
        dependenciaVO.setProperty("SEQOP", seqop);
        dependenciaVO.setProperty("CODPRODPA", pa.getCodProd());
        dependenciaVO.setProperty("CONTROLEPA", pa.getControle());
        dependenciaVO.setProperty("SEQOPPI", this.seqoppi);
        dependenciaVO.setProperty("CODPRODPI", this.pi.getCodProd());
        dependenciaVO.setProperty("CONTROLEPI", this.pi.getControle());
        // Stored back into the field, so later getQtdpi and asXMLElement calls return the value
        // that was written.
        this.qtdpi = ProducaoUtils.getValorArredondadoPorDecQtd(this.pi.getCodProd(), this.qtdpi);
        dependenciaVO.setProperty("QTDPI", this.qtdpi);
        dependenciaVO.setProperty("TIPONROLOTE", this.tipoNroLote);
        this.qtdNecessarioPI = ProducaoUtils.getValorArredondadoPorDecQtd(this.pi.getCodProd(), this.qtdNecessarioPI);
        dependenciaVO.setProperty("QTDNECESSARIO", this.qtdNecessarioPI);

        entityFacade.createEntity("DependenciaLancamentoOP", (EntityVO)dependenciaVO);
    }

    public BigDecimal getCodprodPI()
    {
        return pi.getCodProd();
    }

    public void setCodprodpi(BigDecimal codprodpi)
    {
        // Changes the PI ProdutoControle created by the constructor in place.
        pi.setCodprod(codprodpi);
    }

    public String getControlePI()
    {
        return pi.getControle();
    }

    public void setControlepi(String controlepi)
    {
        pi.setControle(controlepi);
    }

    public BigDecimal getQtdpi()
    {
        return qtdpi;
    }

    public void setQtdpi(BigDecimal qtdpi)
    {
        this.qtdpi = qtdpi;
    }

    public String getTipoNroLote()
    {
        return tipoNroLote;
    }

    public void setTipoNroLote(String tipoNroLote)
    {
        this.tipoNroLote = tipoNroLote;
    }

    public BigDecimal getSeqopPi()
    {
        return seqoppi;
    }

    public void setSeqoppi(BigDecimal seqoppi)
    {
        this.seqoppi = seqoppi;
    }

    /**
     * Looks up the PI's Produto row by code, and the VO that
     * OrdemProducaoUtils.getProdutoIntermediarioVOMaisEspecifico returns for the given PA, this PI
     * and idprocPA. It then copies bean fields and those columns into attributes. There is no
     * catch here, so any exception from either lookup propagates.
     */
    public Element asXMLElement(BigDecimal idprocPA, BigDecimal codprodPA, String controlePA) throws Exception
    {
        Element dependenciaElement = new Element("dependencia");

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO produtoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]
                {this.pi.getCodProd()});

        DynamicVO produtoIntermediarioVO = OrdemProducaoUtils.getProdutoIntermediarioVOMaisEspecifico(
                new ProdutoControle(codprodPA, controlePA), this.pi, idprocPA, entityFacade);

        XMLUtils.setAttibuteValue(dependenciaElement, "seqoppi", this.seqoppi);
        XMLUtils.setAttibuteValue(dependenciaElement, "codprodpi", this.pi.getCodProd());
        XMLUtils.setAttibuteValue(dependenciaElement, "controlepi", this.pi.getControle());
        XMLUtils.setAttibuteValue(dependenciaElement, "codprodpa", codprodPA);
        XMLUtils.setAttibuteValue(dependenciaElement, "controlepa", controlePA);
        XMLUtils.setAttibuteValue(dependenciaElement, "qtdpi", this.qtdpi);
        XMLUtils.setAttibuteValue(dependenciaElement, "tiponrolote", this.tipoNroLote);
        XMLUtils.setAttibuteValue(dependenciaElement, "descrprod", produtoVO.asString("DESCRPROD"));
        XMLUtils.setAttibuteValue(dependenciaElement, "referencia", produtoVO.asString("REFERENCIA"));
        XMLUtils.setAttibuteValue(dependenciaElement, "complemento", produtoVO.asString("COMPLDESC"));
        XMLUtils.setAttibuteValue(dependenciaElement, "codvol", produtoVO.asString("CODVOL"));

        // This attribute comes from the looked-up VO, not from the tipoSubOP field that
        // carregaDependencias sets.
        XMLUtils.setAttibuteValue(dependenciaElement, "tiposubop", produtoIntermediarioVO.asString("TIPOSUBOP"));
        // The attribute is named DecQtd with a capital D. Unlike the product element, no default
        // of 2 is substituted here for a null DECQTD.
        XMLUtils.setAttibuteValue(dependenciaElement, "DecQtd", produtoVO.asBigDecimal("DECQTD"));
        XMLUtils.setAttibuteValue(dependenciaElement, "qtdnecessario", qtdNecessarioPI);
        XMLUtils.setAttibuteValue(dependenciaElement, "qtdestoque", qtdEstoquePI);
        XMLUtils.setAttibuteValue(dependenciaElement, "necessidadetotal", necessidadetotal);
        XMLUtils.setAttibuteValue(dependenciaElement, "consideraestoque", consideraEstoque ? "Sim" : "Não");

        return dependenciaElement;
    }

    public BigDecimal getSeqOPPA()
    {
        return seqoppa;
    }

    public String getControlePA()
    {
        return pa.getControle();
    }

    public BigDecimal getCodprodPA()
    {
        return pa.getCodProd();
    }

    public BigDecimal getQtdNecessarioPI()
    {
        return qtdNecessarioPI;
    }

    public void setQtdNecessarioPI(BigDecimal qtdNecessarioPI)
    {
        this.qtdNecessarioPI = qtdNecessarioPI;
    }

    public BigDecimal getQtdEstoquePI()
    {
        return qtdEstoquePI;
    }

    public void setQtdEstoquePI(BigDecimal qtdEstoquePI)
    {
        this.qtdEstoquePI = qtdEstoquePI;
    }

    public BigDecimal getNecessidadetotal()
    {
        return necessidadetotal;
    }

    public void setNecessidadetotal(BigDecimal necessidadetotal)
    {
        this.necessidadetotal = necessidadetotal;
    }

    public String getTipoSubOP()
    {
        return tipoSubOP;
    }

    public void setTipoSubOP(String tipoSubOP)
    {
        this.tipoSubOP = tipoSubOP;
    }

    public boolean isConsideraEstoque()
    {
        return consideraEstoque;
    }

    public void setConsideraEstoque(boolean consideraEstoque)
    {
        this.consideraEstoque = consideraEstoque;
    }
}
