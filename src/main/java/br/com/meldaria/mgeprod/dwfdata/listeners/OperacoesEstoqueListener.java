package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.MomentoOperacaoEstoque;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueHelper;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Este listener tem a função de garantir que as operações de estoque inseridas
 * atendam aos 'critérios' para o correto funcionamento do módulo de produção. 
 * 
 * <b>Observações :</b>
 * <ul>
 *   <li>
 *     Validar Usar Parc. Terceiro: Preenche o campo Parceiro como 'null' quando é
 *     antes de inserir informado ele como 'não'.
 *   </li>
 *   <li>
 *     Validações de Nota de Transferências:
 *     <ul>
 *       <li>
 *         Se Tipo Operação 'Não trazer' então trazer do Modelo de Nota, caso Tipo Movimento
 *         do Tipo Operação do Modelo de Nota for 'T' (Transferência entre Estoques), Local de
 *         Destino não pode estar zerado, a menos que o processo tenha Local de Manufatura.
 *       </li>
 *       <li>
 *         Senão trazer Tipo Operação, caso Tipo Movimento do Tipo Operação for 'T'
 *         (Transferência entre Estoques), Local de Destino não pode estar zerado, a menos
 *         que o processo tenha Local de Manufatura.
 *       </li>
 *    </ul>
 *   </li>
 *   <li>
 *     Quando Apontar "Ao Apontar a Ordem de Produção" e Tipo de Itens for 'Produto Acabado
 *     Apontado' ou 'Subproduto' senão lançar Exceção.
 *   </li>
 *   <li>
 *     Caso tipo movimento seja F, ou seja, é nota de produção e apontado no item MP ou Todas
 *     as Matérias-Primas, ao salvar deve emitir mensagem de erro para não vincular mais MP a
 *     nota de Produção.
 *   </li>
 * </ul>
 */
public class OperacoesEstoqueListener extends PersistenceEventAdapter {
    VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

    public OperacoesEstoqueListener() throws Exception {
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // While the session flags a productive-process duplication, an insert skips every check
        // below, the versioning check and the CODPARC clearing.
        Boolean isDuplicandoProcesso = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE);

        if(isDuplicandoProcesso)
            return;

        DynamicVO opVO = (DynamicVO) event.getVo();
        validaVersionamento(opVO);
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("OperacoesEstoque");
        // The checks below read CabecalhoNota, TipoOperacao and ElementoFluxo through this VO, so
        // it is populated before any of them runs.
        dao.populateDeattachedValueObject(opVO, null, true);

        // A null ORDEM skips the uniqueness check, so several operations in one activity may have
        // no order.
        if(opVO.asBigDecimal("ORDEM") != null)
            validarOrdemOperacaoEstoque(opVO);
        validacaoNotaTransferencia(opVO);
        validaTipoItensTipoMov(opVO);
        // On insert, CODPARC is cleared whenever USARPARCTERC is 'N'. On update, it is cleared
        // only when that flag itself changes.
        if ("N".equals(opVO.asString("USARPARCTERC"))) {
            opVO.setProperty("CODPARC", null);
        }
        // This runs last, after CODPARC is adjusted, so a combined-types error is reported only
        // after the other checks pass.
        validaTipoOperacao(opVO);
    }

    private void validarOrdemOperacaoEstoque(DynamicVO opVO) throws Exception {
        // Any stored row with the same IDEFX and ORDEM rejects the save. The query does not
        // exclude the record itself. On update this is safe only because it runs when ORDEM
        // changes, and the stored row still holds the old order then.
        Collection<DynamicVO> operacoesOrdemRepetidas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("OperacoesEstoque", "this.IDEFX = ? AND this.ORDEM = ?", new Object[] { opVO.asBigDecimal("IDEFX"), opVO.asBigDecimal("ORDEM") }));
        if(!operacoesOrdemRepetidas.isEmpty()) {
            throw new Exception("Ordem já cadastrada para uma operação de estoque desta atividade");
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO opVO = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();
        validaVersionamento(opVO);
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("OperacoesEstoque");
        dao.populateDeattachedValueObject(opVO, null, true);

        // Checking only a changed ORDEM keeps the record from colliding with its own stored row.
        if(modFields.isModifing("ORDEM"))
            validarOrdemOperacaoEstoque(opVO);

        validacaoNotaTransferencia(opVO);
        if(modFields.isModifing("USARPARCTERC") && "N".equals(opVO.asString("USARPARCTERC"))) {
            opVO.setProperty("CODPARC", null);
        }
        // These fields are the ones the item-type check reads or that determine the movement type,
        // so only they re-run it.
        if(modFields.isModifingAny("TIPOITENS,QUANDO,CODTIPOPER,NUNOTAMODELO")) {
            validaTipoItensTipoMov(opVO);
        }
        if(modFields.isModifingAny("CODTIPOPER,CODTIPOPERPERDA")) {
            validaTipoOperacao(opVO);
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validaVersionamento(vo);
    }

    /**
     * Rules by TIPOITENS: 'MB' and 'MT' are refused on production notes (tipmov 'F'). 'PA' needs
     * QUANDO at finished-product pointing and tipmov 'F'. 'SP' needs the same QUANDO and a tipmov
     * other than 'T' or 'Q'. Other values pass.
     */
    private void validaTipoItensTipoMov(DynamicVO operacaoEstoqueVO) throws Exception {
        String tipmov = OperacoesEstoqueHelper.getTipMovOperacaoEstoque(operacaoEstoqueVO);
        String tipoitens = operacaoEstoqueVO.asString("TIPOITENS");
        String quando = operacaoEstoqueVO.asString("QUANDO");

        if("MB".equals(tipoitens)) {
            if("F".equals(tipmov))
                throw new Exception(I18nServerSideBundle.getString("erroNotaProducaoTipoItensListaMat", OperacoesEstoqueListener.class));
        }
        else if("MT".equals(tipoitens)) {
            if("F".equals(tipmov))
                throw new Exception(I18nServerSideBundle.getString("erroNotaProducaoTipoItensListaMatTodas", OperacoesEstoqueListener.class));
        }
        else if("PA".equals(tipoitens)) {
            if(!MomentoOperacaoEstoque.APONTAMENTO_PA.getValor().equals(quando))
                throw new Exception(I18nServerSideBundle.getString("erroTipoItensProdutoApontadoQuandoApontarPA", OperacoesEstoqueListener.class));

            if(!"F".equals(tipmov))
                throw new Exception(I18nServerSideBundle.getString("erroProdutoAcabadoMovimentoProducao", OperacoesEstoqueListener.class));
        }
        else if("SP".equals(tipoitens)) {
            if(!MomentoOperacaoEstoque.APONTAMENTO_PA.getValor().equals(quando))
                throw new Exception(I18nServerSideBundle.getString("erroTipoItensSubprodutoQuandoApontarPA", OperacoesEstoqueListener.class));

            // This is a substring test, so tipmov 'T' and 'Q' are both rejected.
            if("T-Q".indexOf(tipmov) >= 0)
                throw new Exception(I18nServerSideBundle.getString("erroNotaTransferenciaRequisicaoTipoItensSubproduto", OperacoesEstoqueListener.class));
        }
    }

    private void validacaoNotaTransferencia(DynamicVO opVO) throws Exception {
        // A null or zero CODTIPOPER takes the operation type from the note model. A missing model
        // or missing model type fails before the transfer check.
        if(opVO.asBigDecimalOrZero("CODTIPOPER").intValue() == 0) {
            DynamicVO notaModeloVO = opVO.asDymamicVO("CabecalhoNota");
            if(notaModeloVO == null) {
                throw new Exception("Não foi encontrado o Modelo de Nota " + opVO.asBigDecimal("NUNOTAMODELO") + ".");
            }

            DynamicVO topNotaVO = notaModeloVO.asDymamicVO("TipoOperacao");
            if(topNotaVO == null) {
                throw new Exception("Não foi encontrado o Tipo Operação " + notaModeloVO.asBigDecimal("CODTIPOPER") + " para o Modelo de Nota " + opVO.asBigDecimal("NUNOTAMODELO") + ".");
            }
            validaMovimentoTransferencia(opVO, topNotaVO);
        }
        else {
            DynamicVO topVO = opVO.asDymamicVO("TipoOperacao");
            if(topVO == null) {
                throw new Exception("Não foi encontrado o Tipo Operação " + opVO.asBigDecimal("CODTIPOPER") + ".");
            }
            validaMovimentoTransferencia(opVO, topVO);
        }
    }

    private void validaMovimentoTransferencia(DynamicVO opVO, DynamicVO topVO) throws Exception {
        if("T".equals(topVO.asString("TIPMOV"))) {
            // A null destination counts as zero. For a 'T' movement it is accepted only when the
            // process has CODLOCALMANUFATURA.
            BigDecimal codLocalDestino = opVO.asBigDecimalOrZero("CODLOCALDEST");
            if(codLocalDestino.compareTo(BigDecimal.ZERO) == 0) {
                DynamicVO processoProdutivoVO = opVO.asDymamicVO("ElementoFluxo").asDymamicVO("ProcessoProdutivo");
                if(processoProdutivoVO.asBigDecimal("CODLOCALMANUFATURA") == null) {
                    throw new Exception("É necessário informar o Local de Destino da operação ou Local de Manufatura do processo.");
                }
            }
        }
    }


    /**
     * Não permite informar Tipo de Operação e Tipo de Operação para Perda ao mesmo tempo.
     */
    public void validaTipoOperacao(DynamicVO vo) throws Exception {
        // Either field alone, or neither, passes. Only both set together is refused.
        if(vo.asBigDecimal("CODTIPOPER") != null && vo.asBigDecimal("CODTIPOPERPERDA") != null) {
            throw new Exception("Tipo de Operação e Tipo de Operação para Perda não pode ser utilizado em conjunto.");
        }
    }

    /**
     * Se o versionamento estiver habilitado e os campos "ultima versao" e/ou "Versao que vc está vendo"
     * do processo não estiverem válidos disparar mensagem de erro ao usuário.
     *
     * @param vo Objeto de valor com os campos iniciais
     * @throws Exception Lançada em vários casos de erro que impedem a execução da ação
     */
    private void validaVersionamento(DynamicVO vo) throws Exception {
        // This runs on insert, update and delete, before the VO is populated. The process change
        // timestamp is updated here even if a later check throws.
        procProdHelper.validaUltimaVersaoProcesso(vo);
        procProdHelper.validaVersionamentoProcesso(vo);
        ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
    }
}
