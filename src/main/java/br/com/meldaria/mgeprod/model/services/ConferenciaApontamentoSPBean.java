/*
 * Exposes the conference operations as EJB service methods. Each public service method opens a
 * JapeSession, reads its inputs from the "params" child of the request body, hands the work to
 * ConferenciaHelper, and writes result elements into the response body. The finish operation also
 * uses ValidadorConferencia. Every failure is passed to SPBeanUtils.throwExceptionRollingBack with
 * the stored SessionContext, and the session handle is closed in finally. The two barcode methods
 * resolve a product the same way, but only the scan method records a count.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ConferenciaHelper;
import br.com.meldaria.mgeprod.model.helper.StatusConferencia;
import br.com.meldaria.mgeprod.model.helper.ValidadorConferencia;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class ConferenciaApontamentoSPBean implements SessionBean {
    /**
     * Set only by setSessionContext and read in every catch block, so the container has to call
     * setSessionContext before any service method runs.
     */
    private SessionContext context;
    private Logger logger = LogManager.getLogger(ConferenciaApontamentoSPBean.class.getName());

    /**
     * Reports two things for an idiatv as attributes of one result element: a label for its
     * conference status and how many conferences are concluded.
     */
    public void getStatusConferencia(ServiceContext ctx) throws MGEModelException {
        // Starts null so the finally block closes whatever handle open returned, even when a later
        // step throws; the other service methods follow the same pattern.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = (Element)XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idiatv");

            ConferenciaHelper conferenciaHelper = new ConferenciaHelper(dwfEntityFacade);
            Integer qtdConferenciasConcluidas = conferenciaHelper.getQtdConferenciasConcluidas(idiatv);
            StatusConferencia status = conferenciaHelper.getStatusConferencia(idiatv);
            String statusConferenciaMsg = null;

            // Only NAO_INICIADA gets its own label; every other StatusConferencia value is
            // reported with the labelEmAndamento text.
            if (status == StatusConferencia.NAO_INICIADA) {
                statusConferenciaMsg = I18nServerSideBundle.getString("labelNaoIniciada", ConferenciaHelper.class);
            } else {
                statusConferenciaMsg = I18nServerSideBundle.getString("labelEmAndamento", ConferenciaHelper.class);
            }

            Element element = new Element("result");
            element.setAttribute("status", statusConferenciaMsg);
            element.setAttribute("qtd_conferencias_concluidas", qtdConferenciasConcluidas.toString());
            ctx.getBodyElement().addContent(element);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Finalizes the current conference of an idiatv for the logged-in user. An apontamento is
     * created from it only when validator.validar() returns true, and the response tells the
     * caller whether more counting is still needed.
     */
    public void finalizarConferencia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = (Element)XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params,"idiatv");
            BigDecimal codExec = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            ConferenciaHelper conferenciaHelper = new ConferenciaHelper(dwfEntityFacade);
            // The conference is finalized before the validator is built, and the returned nuconf
            // is the value criarApontamento receives.
            BigDecimal nuconf = conferenciaHelper.finalizarConferenciaAtual(idiatv, codExec);
            ValidadorConferencia validador = new ValidadorConferencia(dwfEntityFacade, idiatv);
            // Stays null when validation fails, and that null is what turns the response flag to
            // S.
            BigDecimal nuapo = null;
            if (validador.validar()) {
                nuapo = conferenciaHelper.criarApontamento(nuconf, codExec);
            }

            Element element = new Element("result");

            // The attribute name depends on the validator's mode, but both names carry S when no
            // apontamento was created. Example: validar() false with validandoTipoConferencia()
            // true gives necessita_conferencias_iguais="S"; validar() true gives N under whichever
            // name applies.
            if (validador.validandoTipoConferencia()) {
                element.setAttribute("necessita_conferencias_iguais", nuapo == null ? "S" : "N");
            } else {
                element.setAttribute("necessita_recontagens", nuapo == null ? "S" : "N");
            }

            ctx.getBodyElement().addContent(element);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Records a typed-in quantity of a product for an idiatv on behalf of the authenticated user;
     * nothing is added to the response body.
     */
    public void registrarProdutoConferenciaManual(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = (Element)XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codprod");
            // controle and codbarras use the non-required getter, unlike codprod, quantidade and
            // idiatv, so a request may omit them.
            String controle = XMLUtils.getAttributeAsString(params,"controle");
            BigDecimal quantidade = XMLUtils.getRequiredAttributeAsBigDecimal(params,"quantidade");
            BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params,"idiatv");
            String codbarras = XMLUtils.getAttributeAsString(params,"codbarras");
            // The executor code comes from the authenticated user, never from a request parameter.
            BigDecimal codExec = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            ProdutoControle produto = new ProdutoControle(codprod, controle);
            ConferenciaHelper conferenciaHelper = new ConferenciaHelper(dwfEntityFacade);
            conferenciaHelper.registrarProduto(produto, codbarras, quantidade, idiatv, codExec);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Resolves a scanned barcode to a product and returns its details. It registers one unit only
     * when a controle was resolved or TIPCONTEST is not S.
     */
    public void registrarProdutoConferenciaCodBarras(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = (Element)XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params,"idiatv");
            String codBarras = XMLUtils.getAttributeAsString(params,"codbarras");
            BigDecimal codExec = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            ConferenciaHelper conferenciaHelper = new ConferenciaHelper(dwfEntityFacade);

            // Passes true here, while getProdutoConferencia passes false for the same lookup.
            ProdutoControle produto = conferenciaHelper.buscarProdutoConferencia(codBarras, idiatv, true);

            Element produtoElement = new Element("produto");
            produtoElement.setAttribute("codprod", produto.getCodProd().toString());
            produtoElement.setAttribute("controle", produto.getControle());

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{produto.getCodProd()});

            produtoElement.setAttribute("descrprod", produtoVO.asString("DESCRPROD"));
            produtoElement.setAttribute("codvol", produtoVO.asString("CODVOL"));
            produtoElement.setAttribute("codbarras", codBarras);
            produtoElement.setAttribute("tipcontest", produtoVO.asString("TIPCONTEST"));

            boolean produtoControleDefinidos = true;

            // Produto que exige controle sem controle informado: devolve a lista de controles e não registra
            if(StringUtils.getEmptyAsNull(produto.getControle()) == null && "S".equals(produtoVO.asString("TIPCONTEST"))){
                produtoControleDefinidos = false;
                produtoElement.setAttribute("liscontest", produtoVO.asString("LISCONTEST"));
            }

            if(produtoControleDefinidos){
                // Each scan counts as exactly BigDecimal.ONE. Example: a product with TIPCONTEST S
                // and an empty controle gives conferido=N with liscontest, and nothing is
                // registered. The same product with a controle registers one unit and gives
                // conferido=S.
                conferenciaHelper.registrarProduto(produto, codBarras, BigDecimal.ONE, idiatv, codExec);
            }

            // conferido goes on the body element itself, not on produtoElement.
            ctx.getBodyElement().setAttribute("conferido", produtoControleDefinidos ? "S" : "N");

            ctx.getBodyElement().addContent(produtoElement);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Describes the product behind a barcode without registering anything, so a client can show it
     * before counting.
     */
    public void getProdutoConferencia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;


        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = (Element)XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String produtoCodBarras = XMLUtils.getRequiredAttributeAsString(params,"produto");
            // Unlike every other method, idiatv uses the non-required getter here, so the request
            // may omit it.
            BigDecimal idiatv = XMLUtils.getAttributeAsBigDecimal(params,"idiatv");

            ConferenciaHelper conferenciaHelper = new ConferenciaHelper(dwfEntityFacade);

            ProdutoControle produto = conferenciaHelper.buscarProdutoConferencia(produtoCodBarras, idiatv, false);

            Element element = new Element("produto");
            element.setAttribute("codprod", produto.getCodProd().toString());
            element.setAttribute("controle", produto.getControle());

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{produto.getCodProd()});

            element.setAttribute("descrprod", produtoVO.asString("DESCRPROD"));
            element.setAttribute("codvol", produtoVO.asString("CODVOL"));
            element.setAttribute("codbarras", produtoCodBarras);
            element.setAttribute("tipcontest", produtoVO.asString("TIPCONTEST"));

            // This follows the scan method's rule: liscontest is added only when TIPCONTEST is S
            // and no controle was resolved. An empty controle counts as missing through
            // getEmptyAsNull. No conferido attribute is written here.
            if(StringUtils.getEmptyAsNull(produto.getControle()) == null && "S".equals(produtoVO.asString("TIPCONTEST"))){
                element.setAttribute("liscontest", produtoVO.asString("LISCONTEST"));
            }

            ctx.getBodyElement().addContent(element);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * The lifecycle callbacks do no work; the bean holds nothing beyond the logger and the
     * SessionContext.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Keeps the container's context for the exception path in each service method's catch block.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
