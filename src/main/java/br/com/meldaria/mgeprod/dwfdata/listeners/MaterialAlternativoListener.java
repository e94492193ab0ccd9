/*
 * Validates material alternative rows before insert, update and delete, and throws to stop the
 * operation. Updates and deletes always go through validaVersionamento. There a core parameter can
 * turn off the version checks, but the process change date is updated either way. Inserts and
 * updates also check the CONJUNTO and QTDMISTURA pair. They also check that the same alternative
 * is not already linked in the same process with another unit, set or quantity. Inserts skip all
 * of this while the session flag for duplicating a production process is set.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class MaterialAlternativoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    /**
     * Obtained once per listener instance and used only by validaVersionamento.
     */
    VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

    public MaterialAlternativoListener() throws Exception {
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        // Returning here skips every check and the change-date update for rows copied during
        // duplication.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE)) {
            return;
        }

        DynamicVO materialAlternativoVO = (DynamicVO) event.getVo();

        validaVersionamento(materialAlternativoVO);
        validaConjuntoQtdMistura(materialAlternativoVO);
        validaMaterialJaExistente(materialAlternativoVO);
    }

    /**
     * Runs only when CONJUNTO is filled. Its integer part must be above zero, so 0.5 fails because
     * it reads as 0. QTDMISTURA, with null read as zero, must then be above zero too. These two
     * checks throw IllegalArgumentException, unlike the other checks.
     */
    private void validaConjuntoQtdMistura(DynamicVO materialAlternativoVO) throws Exception {
        if (materialAlternativoVO.asBigDecimal("CONJUNTO") != null) {

            if (materialAlternativoVO.asBigDecimal("CONJUNTO").intValue() <= 0) {
                throw new IllegalArgumentException("Valor do conjunto deve ser maior que '0'.");
            }

            if (BigDecimalUtil.getValueOrZero(materialAlternativoVO.asBigDecimal("QTDMISTURA")).compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Valor da quantidade deve ser maior que '0'.");
            }
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO materialVO = (DynamicVO) event.getVo();
        validaVersionamento(materialVO);
        validaConjuntoQtdMistura(materialVO);
        validaMaterialJaExistente(materialVO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validaVersionamento(vo);
    }

    /**
     * Searches the whole production process, not just this element. The flow element found by
     * IDEFX supplies IDPROC, and the EXISTS clause keeps rows whose element belongs to that
     * process.
     */
    private void validaMaterialJaExistente(DynamicVO vo) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO elementoFluxoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[]{vo.asBigDecimal("IDEFX")});

        BigDecimal materiaPrima = vo.asBigDecimal("CODPRODMP");
        BigDecimal materialAlternativo = vo.asBigDecimal("CODPRODMPALT");
        BigDecimal codProdPA = vo.asBigDecimal("CODPRODPA");
        String controlePA = ComercialUtils.trimControleEstoque(vo.asString("CONTROLEPA"));
        BigDecimal idProc = elementoFluxoVO.asBigDecimal("IDPROC");

        StringBuilder where = new StringBuilder();
        where.append(" this.CODPRODMP = ? ");
        where.append(" AND this.CODPRODMPALT = ? ");
        where.append(" AND this.CODPRODPA = ? ");
        where.append(" AND (? = ' ' AND CONTROLEPA IS NOT NULL OR ? <> ' ' AND CONTROLEPA = ? OR CONTROLEPA IS NULL) ");
        where.append(" AND EXISTS (SELECT 1 FROM TPREFX EFX WHERE EFX.IDEFX = this.IDEFX AND EFX.IDPROC = ?) ");

        Collection<DynamicVO> listaSubProdutos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("MaterialAlternativo",
                where.toString(), new Object[]{materiaPrima, materialAlternativo, codProdPA, controlePA, controlePA, controlePA, idProc}));
        for (DynamicVO mpAltVO : listaSubProdutos) {
            // Conflita apenas se não for o próprio registro e a configuração (unidade, conjunto, quantidade) diferir
            if (!(vo.asBigDecimal("IDEFX").intValue() == mpAltVO.asBigDecimal("IDEFX").intValue() && vo.asBigDecimal("SEQMPA").intValue() == mpAltVO.asBigDecimal("SEQMPA").intValue()) && !(StringUtils.getNullAsEmpty(mpAltVO.asString("CODVOL")).equals(StringUtils.getNullAsEmpty(vo.asString("CODVOL"))) && mpAltVO.asInt("CONJUNTO") == vo.asInt("CONJUNTO") && BigDecimalUtil.getValueOrZero(vo.asBigDecimal("QTDMISTURA")).doubleValue() == BigDecimalUtil.getValueOrZero(mpAltVO.asBigDecimal("QTDMISTURA")).doubleValue())) {
                // Both products are looked up only for the text of the message.
                DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdPA});
                DynamicVO produtoMPVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{materiaPrima});
                throw new Exception("O Material já está vinculado na 'Lista de Materiais Alternativos' do Produto (PA) '" + codProdPA + " " + produtoVO.asString("DESCRPROD") + " " + controlePA + "' e Matéria-prima '" + materiaPrima + " " + produtoMPVO.asString("DESCRPROD") + "' com uma configuração diferente da atual (Unidade, Conjunto e Quantidade).");
            }
        }
    }

    private void validaVersionamento(DynamicVO vo) throws Exception {
        // When prod.permit.edit.list.mps.producao is true, both version checks are skipped.
        boolean permitEditarListMPsEmProducao = MGECoreParameter.getParameterAsBoolean("prod.permit.edit.list.mps.producao");
        if (!permitEditarListMPsEmProducao) {
            procProdHelper.validaUltimaVersaoProcesso(vo);
            procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
        }
        ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
    }

}
