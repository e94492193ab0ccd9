/*
 * Holds one product of a launch (NULOP, SEQOP, IDPROC and a ProdutoControle) with its tamlote,
 * nrolote and editado values, a list of DependenciaLancamentoOPBean links to PI products, and a
 * list of alternative-material VOs. carregaDependencias and carregaMaterialAlternativo fill the
 * two lists from stored rows. persistir writes the product row and then the alternative-material
 * VOs; dependencies are written only by a separate persistirDependencias call that supplies the
 * SEQOP. asXMLElement renders the product with Produto and ProdutoAcabado data and nests each
 * dependency's own element.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class ProdutoLancamentoOPBean
{
    private BigDecimal nulop;
    private BigDecimal idproc;
    /**
     * The finders, persistir and getControle all use getControleOrEmpty for CONTROLEPA. toString
     * and the XML controle attribute read the raw getControle value instead.
     */
    private ProdutoControle produto;
    private BigDecimal tamlote;
    private boolean editado;
    private String nrolote;
    private BigDecimal seqop;
    /**
     * Owned list; getDependencias hands out copies, so only the methods of this class add to it or
     * remove from it.
     */
    private ArrayList<DependenciaLancamentoOPBean> dependencias = new ArrayList();
    /**
     * Holds the VOs exactly as carregaMaterialAlternativo loaded them;
     * persistirMaterialAlternativo writes them out again as they are.
     */
    private ArrayList<DynamicVO> materialAlternativo = new ArrayList();

    /**
     * Lists IDPROC, product, tamlote, editado and nrolote, but not NULOP or SEQOP.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("ProdutoLançamentoOP {\n");
        sb.append("\tIDPROC: ").append(this.idproc).append(",\n");
        sb.append("\tCODPROD: ").append(this.produto.getCodProd()).append(",\n");
        sb.append("\tCONTROLE: ").append(this.produto.getControle()).append(",\n");
        sb.append("\tTAMLOTE: ").append(this.tamlote).append(",\n");
        sb.append("\tEDITADO: ").append(this.editado).append(",\n");
        sb.append("\tNROLOTE: ").append(this.nrolote).append(",\n");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Returns a shallow copy. Adding to or removing from it leaves this bean's list alone, but
     * changes to the beans inside it are shared.
     */
    public final ArrayList<DependenciaLancamentoOPBean> getDependencias()
    {
        return new ArrayList(this.dependencias);
    }

    public void removerDependencias()
    {
        // Only the in-memory list changes; no stored row is deleted.
        this.dependencias = new ArrayList();
    }

    public void inserirDependencia(DependenciaLancamentoOPBean dependencia)
    {
        // No duplicate check: the same link added twice is persisted and rendered twice.
        this.dependencias.add(dependencia);
    }

    /**
     * tamlote, nrolote and editado start as null, null and false until their setters run.
     */
    public ProdutoLancamentoOPBean(BigDecimal nulop, BigDecimal seqop, BigDecimal idproc, BigDecimal codprod, String controle)
    {
        this.produto = new ProdutoControle(codprod, controle);
        this.nulop = nulop;
        this.idproc = idproc;
        this.seqop = seqop;
    }

    /**
     * Writes one ProdutoLancamentoDeOP row, then creates every held alternative-material VO.
     * Dependencies need a separate persistirDependencias call.
     */
    public void persistir()
            throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO produtoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("ProdutoLancamentoDeOP");
        produtoVO.setProperty("NULOP", this.nulop);
        produtoVO.setProperty("SEQOP", this.seqop);
        produtoVO.setProperty("CODPRODPA", this.produto.getCodProd());
        produtoVO.setProperty("CONTROLEPA", this.produto.getControleOrEmpty());
        // Passed through getValorArredondadoPorDecQtd for this product and stored back, so
        // getTamlote afterwards returns the written value.
        this.tamlote = ProducaoUtils.getValorArredondadoPorDecQtd(this.produto.getCodProd(), this.tamlote);
        produtoVO.setProperty("TAMLOTE", this.tamlote);
        produtoVO.setProperty("NROLOTE", this.nrolote);
        // The boolean is stored as the flag character S or N.
        produtoVO.setProperty("EDITADO", this.editado ? "S" : "N");
        produtoVO = (DynamicVO)entityFacade.createEntity("ProdutoLancamentoDeOP", (EntityVO)produtoVO).getValueObject();


        persistirMaterialAlternativo();
    }

    public void persistirDependencias(BigDecimal seqop)
            throws Exception
    {
        // Each dependency is written with this bean's NULOP and product as PA, and with the given
        // seqop rather than this.seqop, so the caller chooses the SEQOP key.
        for (DependenciaLancamentoOPBean dependencia : this.dependencias)
        {
            dependencia.persistir(this.nulop, seqop, this.produto);
        }
    }

    /**
     * Discards the current list, then reads every DependenciaLancamentoOP row matching NULOP, the
     * given seqop and this product. It rebuilds one bean per row, with this product as PA and
     * seqop as its PA SEQOP.
     */
    public void carregaDependencias(BigDecimal seqop, EntityFacade entityFacade, BigDecimal codplp) throws Exception
    {
        this.dependencias.clear();

        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
        Collection<DynamicVO> dependenciasVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("DependenciaLancamentoOP", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ?", new Object[]
                {this.nulop, seqop, this.produto.getCodProd(),
                        this.produto.getControleOrEmpty()}));
        for (DynamicVO dependenciaVO : dependenciasVO)
        {
            BigDecimal codprodpi = dependenciaVO.asBigDecimal("CODPRODPI");
            String controlepi = dependenciaVO.asString("CONTROLEPI");
            BigDecimal seqoppi = dependenciaVO.asBigDecimal("SEQOPPI");
            DependenciaLancamentoOPBean dependencia = new DependenciaLancamentoOPBean(codprodpi, controlepi, seqoppi, this.produto.getCodProd(), this.produto.getControle(), seqop);

            dependencia.setQtdpi(dependenciaVO.asBigDecimal("QTDPI"));
            dependencia.setTipoNroLote(dependenciaVO.asString("TIPONROLOTE"));

            // When CONSIDERAESTOQUE is false, the three quantities are forced to zero whatever the
            // row holds. Otherwise the needed and total quantities come from the row, and stock is
            // queried live, one stock query per such row.
            if (!dependenciaVO.asBoolean("CONSIDERAESTOQUE"))
            {
                dependencia.setNecessidadetotal(BigDecimal.ZERO);
                dependencia.setQtdEstoquePI(BigDecimal.ZERO);
                dependencia.setQtdNecessarioPI(BigDecimal.ZERO);
            }
            else
            {
                dependencia.setQtdNecessarioPI(dependenciaVO.asBigDecimal("QTDNECESSARIO"));
                // The caller's codplp is used for every row's stock query.
                dependencia.setQtdEstoquePI(getQtdEstoquePI(codplp, codprodpi, jdbc));
                dependencia.setNecessidadetotal(dependenciaVO.asBigDecimal("NECESSIDADETOTAL"));
            }

            dependencia.setTipoSubOP(dependenciaVO.asString("TIPOSUBOP"));
            dependencia.setConsideraEstoque(dependenciaVO.asBoolean("CONSIDERAESTOQUE"));

            this.dependencias.add(dependencia);

        }


    }

    /**
     * Takes DISPONIVEL from the first row of the stock query that ConfiguracoesEstoque builds for
     * this NULOP, codPlpPI and product. With no rows it returns zero; a SQL NULL DISPONIVEL comes
     * back as null, as JDBC's getBigDecimal does.
     */
    private BigDecimal getQtdEstoquePI(BigDecimal codPlpPI, BigDecimal codProdPI, JdbcWrapper jdbc)
            throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql queryEstoque = ConfiguracoesEstoque.load(BigDecimalUtil.ZERO_VALUE, entityFacade).getEstoquePAQuery(jdbc, this.nulop, BigDecimalUtil.ZERO_VALUE, codPlpPI, true, codProdPI);
        ResultSet rs = queryEstoque.executeQuery();
        BigDecimal qtdEst = BigDecimal.ZERO;
        if (rs.next())
        {
            qtdEst = rs.getBigDecimal("DISPONIVEL");
        }
        rs.close();
        return qtdEst;
    }

    public BigDecimal getIdproc()
    {
        return this.idproc;
    }

    protected void setIdproc(BigDecimal idproc)
    {
        this.idproc = idproc;
    }

    public BigDecimal getCodprod()
    {
        return this.produto.getCodProd();
    }

    public String getControle()
    {
        return this.produto.getControleOrEmpty();
    }

    public BigDecimal getTamlote()
    {
        return this.tamlote;
    }

    public void setTamlote(BigDecimal tamlote)
    {
        this.tamlote = tamlote;
    }

    public boolean getEditado()
    {
        return this.editado;
    }

    protected void setEditado(boolean editado)
    {
        this.editado = editado;
    }

    public String getNrolote()
    {
        return this.nrolote;
    }

    public void setNrolote(String nrolote)
    {
        this.nrolote = nrolote;
    }

    /**
     * Reads Produto by code and ProdutoAcabado by IDPROC, code and controle. If that key is not
     * found, or the lookup raises PersistenceException, it retries once with a single space as
     * controle, and a failure of that retry propagates.
     */
    public Element asXMLElement() throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO produtoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]
                {this.produto.getCodProd()});
        DynamicVO produtoAcabadoVO = null;
        try
        {
            produtoAcabadoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]
                    {this.idproc, this.produto.getCodProd(), this.produto.getControleOrEmpty()});
        }
        catch (ObjectNotFoundException ex)
        {
            produtoAcabadoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]
                    {this.idproc, this.produto.getCodProd(), " "});
        }
        catch (PersistenceException loe)
        {
            produtoAcabadoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]
                    {this.idproc, this.produto.getCodProd(), " "});
        }
        Element produtoElement = new Element("produto");
        XMLUtils.setAttibuteValue(produtoElement, "codprod", this.produto.getCodProd());
        XMLUtils.setAttibuteValue(produtoElement, "controle", this.produto.getControle());
        XMLUtils.setAttibuteValue(produtoElement, "tamlote", this.tamlote);
        XMLUtils.setAttibuteValue(produtoElement, "editado", Boolean.valueOf(this.editado));
        XMLUtils.setAttibuteValue(produtoElement, "nrolote", this.nrolote);
        XMLUtils.setAttibuteValue(produtoElement, "descricao", produtoVO.asString("DESCRPROD"));
        XMLUtils.setAttibuteValue(produtoElement, "referencia", produtoVO.asString("REFERENCIA"));
        XMLUtils.setAttibuteValue(produtoElement, "complemento", produtoVO.asString("COMPLDESC"));
        XMLUtils.setAttibuteValue(produtoElement, "tamlotepad", produtoAcabadoVO.asBigDecimalOrZero("TAMLOTEPAD"));
        XMLUtils.setAttibuteValue(produtoElement, "multideal", produtoAcabadoVO.asBigDecimalOrZero("MULTIDEAL"));
        XMLUtils.setAttibuteValue(produtoElement, "qtdprodmin", produtoAcabadoVO.asBigDecimalOrZero("QTDPRODMIN"));
        XMLUtils.setAttibuteValue(produtoElement, "codvol", produtoVO.asString("CODVOL"));
        // A null DECQTD is rendered as 2.
        XMLUtils.setAttibuteValue(produtoElement, "decQtd", produtoVO.asBigDecimal("DECQTD") == null ? Integer.valueOf(2) : produtoVO.asBigDecimal("DECQTD"));
        XMLUtils.setAttibuteValue(produtoElement, "tipoGeraSerie", produtoAcabadoVO.asString("TIPOGERASERIE"));

        Element dependenciasElement = new Element("dependencias");
        // Each dependency renders itself with this bean's IDPROC, code and raw controle and runs
        // its own lookups, so the number of queries grows with the dependency count.
        for (DependenciaLancamentoOPBean dependencia : this.dependencias)
        {
            dependenciasElement.addContent(dependencia.asXMLElement(this.idproc, this.produto.getCodProd(), this.produto.getControle()));
        }
        produtoElement.addContent(dependenciasElement);
        return produtoElement;
    }

    /**
     * Removes every dependency whose PI SEQOP equals seqop. BigDecimal.equals also compares scale,
     * so 1 and 1.00 do not match, and each dependency needs a non-null PI SEQOP.
     */
    public void removerDependenciasDeProcesso(BigDecimal seqop)
    {
        for (int i = 0; i < this.dependencias.size(); i++)
        {
            if (this.dependencias.get(i).getSeqopPi().equals(seqop))
            {
                // Decrementing i after a removal re-checks the element that shifted into slot i.
                // With PI SEQOPs [1, 1, 2] and seqop 1, index 0 is removed twice and only 2
                // remains.
                this.dependencias.remove(i--);
            }
        }
    }

    /**
     * Removes the dependencies whose PI SEQOP, code and controle all match, and returns true if at
     * least one was removed. The controle is compared with String.equals against the PI's stored
     * controle, so each dependency needs a non-null SEQOP, code and controle.
     */
    public boolean removerDependenciasDeProduto(BigDecimal seqop, BigDecimal codprod, String controle)
    {
        boolean removeuAlguma = false;

        for (int i = 0; i < this.dependencias.size(); i++)
        {
            DependenciaLancamentoOPBean dependencia = this.dependencias.get(i);

            if ((dependencia.getSeqopPi().equals(seqop)) && (dependencia.getCodprodPI().equals(codprod)) && (dependencia.getControlePI().equals(controle)))
            {
                this.dependencias.remove(i--);
                removeuAlguma = true;
            }
        }

        return removeuAlguma;
    }

    public BigDecimal getSeqop()
    {
        return this.seqop;
    }

    protected void setSeqop(BigDecimal seqop)
    {
        this.seqop = seqop;
    }

    /**
     * Replaces the list with every MateriaPrimaAltLancamento row for NULOP, the given seqop and
     * this product, kept as VOs for persistirMaterialAlternativo.
     */
    public void carregaMaterialAlternativo(BigDecimal seqop, EntityFacade entityFacade)
            throws Exception
    {
        this.materialAlternativo.clear();
        this.materialAlternativo.addAll(entityFacade.findByDynamicFinderAsVO(new FinderWrapper("MateriaPrimaAltLancamento", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ?", new Object[]
                {this.nulop, seqop, this.produto.getCodProd(),
                        this.produto.getControleOrEmpty()})));
    }

    /**
     * Calls createEntity for each held VO as it is, so the NULOP and SEQOP it writes are whatever
     * those loaded VOs hold.
     */
    public void persistirMaterialAlternativo()
            throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        for (DynamicVO materialAlternativoVO : this.materialAlternativo)
        {
            entityFacade.createEntity("MateriaPrimaAltLancamento", (EntityVO)materialAlternativoVO);
        }
    }
}
