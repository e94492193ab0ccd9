/*
 * Exposes planning and production operations as EJB session-bean methods that each read a required
 * "params" element from the request body, do their work through AcompanhamentoProducaoHelper or
 * directly on PlanejamentoProducaoQuibasa entities, and append any result elements to the response
 * body. Every public method opens a JapeSession, takes a JdbcWrapper from the DWF EntityFacade and
 * closes both in its finally block, so nothing carries over between calls except the
 * SessionContext. Lookup methods rethrow failures through MGEModelException.throwMe, while methods
 * that change data pass the SessionContext to SPBeanUtils.throwExceptionRollingBack. Only
 * salvarAcompanhamento calls the private refazerPlanejamentoProducao, and only when the quantity
 * changes.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.AcompanhamentoProducaoHelper;
import br.com.meldaria.mgeprod.model.helper.PlanejamentoProducaoComprasHelper;
import br.com.meldaria.mgeprod.model.helper.PlanejamentoProducaoQuibasa;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Keeps no per-request data in fields; the container reaches this class through the
 * AcompanhamentoProducaoSPSession subclass, which forwards its lifecycle callbacks here.
 */
public class AcompanhamentoProducaoSPBean implements SessionBean {
    /**
     * Set only by setSessionContext and read only in the catch blocks of the writing methods,
     * which hand it to SPBeanUtils.throwExceptionRollingBack.
     */
    private SessionContext context;

    public void buscaPlanejamentos(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(element, "codEmp");
            BigDecimal grupoProd = XMLUtils.getAttributeAsBigDecimal(element, "grupoProd");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(element, "codProd");
            boolean mostrarConcluidos = XMLUtils.getAttributeAsBoolean(element, "mostrarConcluidos");
            // personalFilter is optional: JDOM getChild returns null when the child is missing,
            // and that null is passed to the helper unchanged.
            Element filter = element.getChild("personalFilter");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            ctxacomp.getBodyElement().addContent(helper.getPlanejamentos(codEmp, grupoProd, codProd, filter, mostrarConcluidos));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC wrapper is closed before the JapeSession it was obtained under, the reverse
            // of the order in which they were opened; every method repeats this pattern.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void buscaEtapasPlanejamentos(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            // Only numPlan is read; the helper builds the whole returned element from it.
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");
            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            ctxacomp.getBodyElement().addContent(helper.getEtapasPlanejamento(numPlan));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void finalizarEtapa(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");
            Timestamp dtFechamento = XMLUtils.getAttributeAsTimestamp(element, "dtFechamento");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            Element el = helper.finalizarEtapa(numPlan, dtFechamento);

            // finalizarEtapa may return null, and in that case nothing is appended, so the caller
            // gets an empty body rather than a null child.
            if (el != null) ctxacomp.getBodyElement().addContent(el);

        } catch (Exception e) {
            // Unlike the lookup methods, a failure here goes through
            // SPBeanUtils.throwExceptionRollingBack with the bean's SessionContext, as in every
            // method that writes data.
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void reabrirEtapa(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            // Nothing is returned to the caller; success is signalled only by the absence of an
            // exception.
            helper.reabrirEtapa(numPlan);

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void concluirPlanejamento(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");

            // Looks the record up by its single-column key; the CONCLUIDO change made on its value
            // object is pushed back to the entity through setValueObject.
            PersistentLocalEntity planejamentoEntity = entityFacade.findEntityByPrimaryKey(
                    "PlanejamentoProducaoQuibasa",
                    new Object[]{numPlan});

            DynamicVO planejamentoVO = (DynamicVO) planejamentoEntity.getValueObject();
            planejamentoVO.setProperty("CONCLUIDO", "S");

            planejamentoEntity.setValueObject((EntityVO) planejamentoVO);

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void gerarProducoes(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(element, "codEmp");
            // The base date comes from the "dtFaturDtNegNota" attribute and becomes the third
            // argument of gerarProducoes.
            Timestamp dtBase = XMLUtils.getAttributeAsTimestamp(element, "dtFaturDtNegNota");
            Timestamp dtValidade = XMLUtils.getAttributeAsTimestamp(element, "dtValidade");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            // The validity date is stored on the plan before the productions are generated, so
            // gerarProducoes runs after that update within the same session.
            helper.alteraDataValidadePlanejamento(entityFacade, dtValidade, numPlan);
            helper.gerarProducoes(numPlan, codEmp, dtBase, dtValidade);

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void buscaInsumos(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(element, "codProd");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(element, "codEmp");
            // The request attribute is "qtdProd"; it goes, together with numPlan, codProd and
            // codEmp, to getInsumosProducao.
            BigDecimal qtdProducao = XMLUtils.getAttributeAsBigDecimal(element, "qtdProd");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            ctxacomp.getBodyElement().addContent(helper.getInsumosProducao(numPlan, codProd, codEmp, qtdProducao));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void buscaPedidosInsumoProducao(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            // Only codMp is read here; no plan number takes part in this lookup.
            BigDecimal codMp = XMLUtils.getAttributeAsBigDecimal(element, "codMp");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            ctxacomp.getBodyElement().addContent(helper.getPedidoInsumoProducao(codMp));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


    public void cancelarProducao(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            boolean possuiItemCancelar = helper.cancelarProducao(numPlan);

            // A false result is not an error: the call completes normally and a "msg" element with
            // the text "Nenhuma produção encontrada para ser cancelada." is added to the response
            // body.
            if (!possuiItemCancelar) {
                XMLUtils.addContentElement(ctxacomp.getBodyElement(), "msg", "Nenhuma produção encontrada para ser cancelada.");
            }

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void cancelarPlanejamento(ServiceContext ctxacomp) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctxacomp.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");

            AcompanhamentoProducaoHelper helper = new AcompanhamentoProducaoHelper(jdbc);
            helper.cancelarPlanejamento(numPlan);

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves the observation and, when the sent quantity differs from the stored one, the new
     * quantity plus regenerated purchase requisitions. Both checks (non-zero quantity, stage
     * before production) run before anything is altered, so a rejected change throws before the
     * requisitions are touched.
     */
    public void salvarAcompanhamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numPlan = XMLUtils.getAttributeAsBigDecimal(element, "numPlan");
            BigDecimal qtdProd = XMLUtils.getAttributeAsBigDecimal(element, "qtdProd");
            // The observation comes from the content of the "observacao" child and replaces the
            // stored OBSERVACAO on every call, whether or not the quantity changes.
            String obs = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(element, "observacao"));

            PersistentLocalEntity planejamentoEntity = entityFacade.findEntityByPrimaryKey(
                    "PlanejamentoProducaoQuibasa",
                    new Object[]{numPlan});

            DynamicVO planejamentoVO = (DynamicVO) planejamentoEntity.getValueObject();

            // BigDecimal.equals also compares scale, so a stored 100 and a sent 100.00 count as
            // different and take the change path, including the requisition rebuild.
            if (!planejamentoVO.asBigDecimal("QTDPROD").equals(qtdProd)) {
                if (BigDecimalUtil.getValueOrZero(qtdProd).signum() == 0) {
                    throw new Exception("A quantidade do planejamento não pode ser zero.");
                }

                PlanejamentoProducaoQuibasa planProd = new PlanejamentoProducaoQuibasa(numPlan, jdbc);
                PlanejamentoProducaoQuibasa.EtapaProducao etapaAtual = planProd.getEtapaAtual();

                // The quantity may change only while the plan's current stage reports
                // isAntesGerarProducao; otherwise the exception aborts the call and goes through
                // the rollback path.
                if (!etapaAtual.isAntesGerarProducao()) {
                    throw new Exception("Produção já iniciada não pode ter quantidade alterada");
                }

                if (!StringUtils.isEmpty(obs)) {
                    // The newline separates the user's text from the appended audit line; an empty
                    // observation gets no leading newline.
                    obs += '\n';
                }

                AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

                // The number written is the sent quantity minus the stored one, as doubles: stored
                // 100 and sent 150 gives "50.0", stored 100 and sent 80 gives "-20.0". The user id
                // and name come from the request's AuthenticationInfo.
                obs += "Qtde. Alterada - Qtde. Anterior:  " + (qtdProd.doubleValue() - planejamentoVO.asDouble("QTDPROD")) + " | Usuário: " + auth.getUserID() + " - " + auth.getName();

                planejamentoVO.setProperty("QTDPROD", qtdProd);

                // The entity is written back only at the end of the method, so
                // refazerPlanejamentoProducao reloads the stored record and takes the new quantity
                // as a parameter instead of reading it from there.
                refazerPlanejamentoProducao(numPlan, qtdProd, entityFacade, jdbc);
            }

            planejamentoVO.setProperty("OBSERVACAO", obs);

            // One setValueObject writes OBSERVACAO and, when it changed, QTDPROD together.
            planejamentoEntity.setValueObject((EntityVO) planejamentoVO);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs excluirRequisicaoCompra for numPlan, then builds the list for the new quantity:
     * buscaMateriaPrimaProduto starts from the record's CODPROD, agrupaItens merges the entries,
     * and agrupaItensPorFornecedor regroups them into PedidoCompra objects. Each PedidoCompra
     * becomes one gerarRequisicaoCompra call that carries the record's NUMLOTE, CODEMP and
     * CODPROD.
     */
    private void refazerPlanejamentoProducao(BigDecimal numPlan, BigDecimal quantidade, EntityFacade entityFacade, JdbcWrapper jdbc) throws Exception {
        DynamicVO planejamentoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanejamentoProducaoQuibasa", numPlan);

        PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();
        // loadNativeSql is called first, ahead of the deletion and the generation steps.
        helper.loadNativeSql(jdbc);
        helper.excluirRequisicaoCompra(numPlan, entityFacade, jdbc);


        // The session property is set after the deletion and before the generation steps, so it
        // applies to buscaMateriaPrimaProduto and gerarRequisicaoCompra but not to
        // excluirRequisicaoCompra; this method does not clear it.
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

        ArrayList<PlanejamentoProducaoComprasHelper.ComponenteFormulaProduto> listaMP = helper.buscaMateriaPrimaProduto(planejamentoVO.asBigDecimal("CODPROD"), quantidade, true);
        Collection<PlanejamentoProducaoComprasHelper.ComponenteFormulaProduto> listaMpAgrupada = helper.agrupaItens(listaMP);
        Collection<PlanejamentoProducaoComprasHelper.PedidoCompra> pedidos = helper.agrupaItensPorFornecedor(listaMpAgrupada);

        // An empty pedidos collection generates no requisition, so after the deletion the plan is
        // left with no new requisitions.
        for (PlanejamentoProducaoComprasHelper.PedidoCompra pedido : pedidos) {
            helper.gerarRequisicaoCompra(pedido, planejamentoVO.asBigDecimal("NUMLOTE"), planejamentoVO.asBigDecimal("CODEMP"), planejamentoVO.asBigDecimal("CODPROD"), numPlan);
        }
    }

    /**
     * The lifecycle callbacks are empty because each business method opens and closes its own
     * session and JDBC wrapper.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
