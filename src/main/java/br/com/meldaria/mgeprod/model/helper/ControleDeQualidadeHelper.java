/*
 * Runs the quality-control cycle of a production process instance. It opens a cycle instance for
 * an activity, registers samples for it, approves or rejects samples and their reports, and closes
 * the cycle by grouping its reports under a new parent report. Input comes as JDOM parameter
 * elements or as ids, writes go through the EntityFacade, and native SQL handles the multi-table
 * lookups. Two methods stop midway by sending a client event and throwing
 * ServiceCanceledException, so the client has to call again with an answer in the parameters. The
 * field idIccq is shared state: finalizarGeracaoAmostras falls back to the cycle that
 * finalizarInicioFluxoControleQualidade created on the same object when the parameters carry no
 * idiccq.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.jdom.Element;

public class ControleDeQualidadeHelper {
    /**
     * Used only by the native query in finalizarInicioFluxoControleQualidade; the other methods
     * build NativeSql from the facade's own JdbcWrapper.
     */
    private JdbcWrapper jdbc;
    /**
     * Id of the cycle instance most recently created by finalizarInicioFluxoControleQualidade on
     * this object; null until that method has created one.
     */
    private BigDecimal idIccq;

    public ControleDeQualidadeHelper(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Closes the single open cycle instance for the given process instance and cycle, builds the
     * parent report from its reports, and stores that result on the instance. No open instance and
     * more than one open instance are both rejected with an IllegalArgumentException.
     */
    public void finalizarCiclo(BigDecimal idiproc, BigDecimal idccq) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // Status "A" marks an open cycle instance, the same value
        // finalizarInicioFluxoControleQualidade gives the instances it creates.
        Collection<PersistentLocalEntity> ciclos = entityFacade.findByDynamicFinder(new FinderWrapper("ItemCicloControleQualidade", "this.IDIPROC = ? AND this.IDCCQ = ? AND this.STATUSCICLO = ?", new Object[]{idiproc, idccq, "A"}));
        if (ciclos.size() > 0) {
            if (ciclos.size() > 1) {
                throw I18nServerSideBundle.buildIllegalArgumentException("msgValidaCicloEmAndamento", ControleDeQualidadeHelper.class, new Object[]{idccq, idiproc});
            } else {
                PersistentLocalEntity itemCicloPLE = (PersistentLocalEntity) ciclos.iterator().next();
                DynamicVO itemCicloVO = (DynamicVO) itemCicloPLE.getValueObject();
                // The instance is marked "C" with its end time and saved before gerarLaudoPai
                // runs, so an exception from gerarLaudoPai is thrown after this write.
                itemCicloVO.setProperty("STATUSCICLO", "C");
                itemCicloVO.setProperty("DHFINAL", TimeUtils.getNow());
                itemCicloPLE.setValueObject((EntityVO) itemCicloVO);
                // gera laudo pai com base no id do ciclo
                String resultadoCiclo = gerarLaudoPai(idiproc, itemCicloVO.asBigDecimal("IDICCQ"), entityFacade);
                // insere o resultado na instancia do ciclo
                insereResultadoInstanciaCicloControleQualidade(resultadoCiclo, entityFacade, itemCicloVO.asBigDecimal("IDICCQ"));

            }
        } else {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgCicloNaoEncontrado", ControleDeQualidadeHelper.class, new Object[]{idccq, idiproc});
        }
    }

    /**
     * Reloads the instance by primary key rather than reusing the VO held by the caller, then
     * writes the cycle result string (R, E, A or null, as returned by gerarLaudoPai) into
     * RESULTADO.
     */
    private void insereResultadoInstanciaCicloControleQualidade(String resultadoCiclo, EntityFacade entityFacade, BigDecimal idIccq) throws Exception {
        PersistentLocalEntity cicloInstanciaEntity = entityFacade.findEntityByPrimaryKey("ItemCicloControleQualidade", idIccq);
        DynamicVO instanciaCicloContQualidadeVO = (DynamicVO) cicloInstanciaEntity.getValueObject();
        instanciaCicloContQualidadeVO.setProperty("RESULTADO", resultadoCiclo);
        cicloInstanciaEntity.setValueObject((EntityVO) instanciaCicloContQualidadeVO);
    }

    /**
     * Sets the sample given by nuRam to the status from the parameters, stamping collection and
     * conference times, and also the protocol time when the new status is "A".
     */
    public void finalizarAprovacaoReprovacaoAmostra(Element params, EntityFacade dwfFacade) throws Exception {

        BigDecimal nuRam = XMLUtils.getContentChildAsBigDecimal(params, "nuRam");
        String statusAmostra = XMLUtils.getContentChildAsString(params, "status");
        PersistentLocalEntity amostraEntity = dwfFacade.findEntityByPrimaryKey("RegistroAmostras", nuRam);
        DynamicVO amostraVO = (DynamicVO) amostraEntity.getValueObject();


        // A sample whose current status is "T" is refused before any field changes; getNullAsEmpty
        // keeps a null status from reaching indexOf.
        if ("T".indexOf(StringUtils.getNullAsEmpty((Object) amostraVO.getProperty("STATUS"))) > -1) {
            throw I18nServerSideBundle.buildIllegalArgumentException(
                    "msgAmostraProtocolada", ControleDeQualidadeHelper.class);
        }

        amostraVO.setProperty("DHCOLETA", TimeUtils.getNow());
        // Each setValueObject pushes the whole current VO to the entity, so this first save
        // carries only the collection time and the next one adds conference time and status.
        amostraEntity.setValueObject((EntityVO) amostraVO);
        amostraVO.setProperty("DHCONFERENCIA", TimeUtils.getNow());
        amostraVO.setProperty("STATUS", statusAmostra);
        amostraEntity.setValueObject((EntityVO) amostraVO);

        // The protocol timestamp is written only for status "A"; other statuses keep their
        // previous DHPROTOCOL.
        if ("A".equals(statusAmostra)) {
            amostraVO.setProperty("DHPROTOCOL", TimeUtils.getNow());
            amostraEntity.setValueObject((EntityVO) amostraVO);
        }
    }

    /**
     * Opens a new cycle instance for the process instance, using the cycle configured on activity
     * idEfx. Before that it may ask the client for confirmation, fire the attached cycle event and
     * create samples. A process instance that already has an open cycle is rejected before
     * anything is written.
     */
    public void finalizarInicioFluxoControleQualidade(Element params, EntityFacade dwfFacade) throws Exception {
        BigDecimal idIproc = XMLUtils.getContentChildAsBigDecimal(params, "idIproc");
        BigDecimal idIatv = XMLUtils.getContentChildAsBigDecimal(params, "idIatv");
        BigDecimal idEfx = XMLUtils.getContentChildAsBigDecimal(params, "idEfx");
        BigDecimal idProc = XMLUtils.getContentChildAsBigDecimal(params, "idproc");
        Boolean resposta = XMLUtils.getContentChildAsBoolean(params, "resposta");
        Boolean existeTipoAmostra = XMLUtils.getContentChildAsBoolean(params, "isTipoAmostra");
        // Unlike finalizarCiclo, this check ignores IDCCQ, so an open instance of any cycle blocks
        // a new one.
        Collection<DynamicVO> instanciasCicloVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemCicloControleQualidade", "this.IDIPROC = ? AND this.STATUSCICLO = 'A'", new Object[]{idIproc}));

        if (instanciasCicloVO.size() > 0) {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgCicloEmAndamento", ControleDeQualidadeHelper.class);
        }

        String tipoOperControlQuald = null;

        // When resposta is false, the activity's OPERCQ is read first. For "A" or "T" the client
        // receives the validation event and the call ends with ServiceCanceledException, so
        // nothing below runs until the client calls again with resposta true.
        if (!resposta) {
            NativeSql sqlBuscaOperAtividadeVinc = new NativeSql(jdbc);
            sqlBuscaOperAtividadeVinc.appendSql(" SELECT ATV.OPERCQ ");
            sqlBuscaOperAtividadeVinc.appendSql(" \tFROM TPRATV ATV, ");
            sqlBuscaOperAtividadeVinc.appendSql("   \t TPRIATV IATV ");
            sqlBuscaOperAtividadeVinc.appendSql(" WHERE ATV.IDEFX = IATV.IDEFX ");
            sqlBuscaOperAtividadeVinc.appendSql("\tAND ATV.IDEFX = :IDEFX ");
            sqlBuscaOperAtividadeVinc.appendSql("\tAND IATV.IDIPROC = :IDIPROC ");
            sqlBuscaOperAtividadeVinc.setNamedParameter("IDEFX", idEfx);
            sqlBuscaOperAtividadeVinc.setNamedParameter("IDIPROC", idIproc);

            ResultSet result = sqlBuscaOperAtividadeVinc.executeQuery();

            // Only the first row is read; with no row tipoOperControlQuald stays null and the flow
            // continues.
            if (result.next()) {
                tipoOperControlQuald = result.getString("OPERCQ");
            }

            result.close();

            if ("A".equals(tipoOperControlQuald) || "T".equals(tipoOperControlQuald)) {
                Element eventElement = new Element("event");
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeProd.valida.tipo.oper.controle.qualidade", eventElement);
                throw new ServiceCanceledException();
            }
        }


        // Looks up flow events of type 3312 in process idProc that are attached to activity idEfx.
        Collection<DynamicVO> eventosFluxo = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoFluxo", "this.IDEFXANEXADO = ? AND this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND TIPO = ?)", new Object[]{idEfx, idProc, 3312}));

        // Exactly one attached event fires the cycle signal for activity instance idIatv, more
        // than one aborts with an exception, and none continues silently to the instance creation.
        if (eventosFluxo.size() == 1) {
            ControleAtividadeHelper controle = new ControleAtividadeHelper(dwfFacade.getJdbcWrapper());
            controle.disparaSinalCicloControleQualidade(idIatv);
        } else if (eventosFluxo.size() > 1) {
            throw new Exception("Existem " + eventosFluxo.size() + " eventos de ciclo de controle de qualidade anexados a atividade " + idEfx + " no processo " + idProc + ". \u00c9 permitido apenas 1.");
        }

        DynamicVO ativividadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Atividade", idEfx);

        // The new instance starts from the facade's default VO and gets the activity's IDCCQ, the
        // current time and open status "A"; its IDICCQ is read back from the created entity.
        DynamicVO instanciaCicloVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemCicloControleQualidade");
        instanciaCicloVO.setProperty("IDIPROC", idIproc);
        instanciaCicloVO.setProperty("IDCCQ", ativividadeVO.asBigDecimal("IDCCQ"));
        instanciaCicloVO.setProperty("DHINICIO", TimeUtils.getNow());
        instanciaCicloVO.setProperty("STATUSCICLO", "A");

        PersistentLocalEntity instanciaCicloEntity = dwfFacade.createEntity("ItemCicloControleQualidade", (EntityVO) instanciaCicloVO);

        // Kept in the field so finalizarGeracaoAmostras, called just below or later on this
        // object, can link samples to this cycle when its parameters have no idiccq.
        idIccq = ((DynamicVO) instanciaCicloEntity.getValueObject()).asBigDecimal("IDICCQ");
        // cria amostra caso a atividade possua tipo amostra ...
        if (resposta && existeTipoAmostra) {
            finalizarGeracaoAmostras(params, dwfFacade);
        }
    }

    /**
     * Creates one pending sample record, plus a link row to the cycle instance, for each
     * tipoAmostras child of the parameters. A call with no such child is refused before any record
     * is created.
     */
    public void finalizarGeracaoAmostras(Element params, EntityFacade dwfFacade) throws Exception {
        BigDecimal idiccq = XMLUtils.getContentChildAsBigDecimal(params, "idiccq");
        BigDecimal idefx = XMLUtils.getContentChildAsBigDecimal(params, "idEfx");
        if (params.getChildren("tipoAmostras").size() == 0) {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgValidaTipoAmostrasSelecionadas", ControleDeQualidadeHelper.class);
        }
        for (Object o : params.getChildren("tipoAmostras")) {
            Element tipoAmostras = (Element) o;
            // Each of these attributes is read with getRequiredAttribute, so a child missing any
            // of them fails partway, after the samples of the earlier children were created.
            BigDecimal codTipoAmostra = XMLUtils.getRequiredAttributeAsBigDecimal(tipoAmostras, "CODTIPOAMOSTRA");
            String nroLote = XMLUtils.getRequiredAttributeAsString(tipoAmostras, "NROLOTE");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(tipoAmostras, "CODPROD");
            BigDecimal idIproc = XMLUtils.getRequiredAttributeAsBigDecimal(tipoAmostras, "IDIPROC");

            // The lot number is cut to its first 11 characters, e.g. "LOTE2024-0001" (13 chars)
            // becomes "LOTE2024-00"; the cut value is stored both as CONTROLE on the sample and as
            // CONTROLEPA on the link.
            if (nroLote.length() > 11) {
                nroLote = nroLote.substring(0, 11);
            }
            DynamicVO amostraVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RegistroAmostras");
            // New samples start in status "P" with NUNOTA and SEQUENCIA zero, one volume and
            // DESMEMBRAMENTO "N", owned by the authenticated user.
            amostraVO.setProperty("STATUS", "P");
            amostraVO.setProperty("CONTROLE", nroLote);
            amostraVO.setProperty("CODPROD", codProd);
            amostraVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            amostraVO.setProperty("IDIPROC", idIproc);
            amostraVO.setProperty("NUNOTA", BigDecimal.ZERO);
            amostraVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
            amostraVO.setProperty("CODTIPAMOSTRA", codTipoAmostra);
            amostraVO.setProperty("QTDTOTVOL", BigDecimal.ONE);
            amostraVO.setProperty("DESMEMBRAMENTO", "N");

            PersistentLocalEntity amostraEntity = dwfFacade.createEntity("RegistroAmostras", (EntityVO) amostraVO);

            // NURAM is read from the created entity's VO and becomes the key that ties the link
            // row to this sample.
            BigDecimal nuram = ((DynamicVO) amostraEntity.getValueObject()).asBigDecimal("NURAM");

            DynamicVO amostraCicloControleQualidadeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AmostrasCicloControleQualidade");

            amostraCicloControleQualidadeVO.setProperty("NURAM", nuram);
            // The cycle id from the parameters wins; if it is absent, the idIccq field set by
            // finalizarInicioFluxoControleQualidade is used.
            amostraCicloControleQualidadeVO.setProperty("IDICCQ", idiccq == null ? idIccq : idiccq);
            amostraCicloControleQualidadeVO.setProperty("CONTROLEPA", nroLote);
            amostraCicloControleQualidadeVO.setProperty("CODPRODPA", codProd);
            amostraCicloControleQualidadeVO.setProperty("IDEFX", idefx);
            dwfFacade.createEntity("AmostrasCicloControleQualidade", (EntityVO) amostraCicloControleQualidadeVO);
        }
    }

    /**
     * Approves or rejects every active report ("A") of sample nuRam. Rejected reports are first
     * shown to the client, and the call only takes effect once it is repeated with a resposta
     * value.
     */
    public void finalizarLaudo(Element params, EntityFacade dwfFacade) throws Exception {
        BigDecimal nuRam = XMLUtils.getContentChildAsBigDecimal(params, "nuRam");
        BigDecimal idCCQ = XMLUtils.getContentChildAsBigDecimal(params, "idCCQ");
        String resposta = XMLUtils.getContentChildAsString(params, "resposta");
        BigDecimal codigoProd = XMLUtils.getContentChildAsBigDecimal(params, "codProd");
        String lote = XMLUtils.getContentChildAsString(params, "lote");
        ArrayList<BigDecimal> laudosLote = new ArrayList<>();

        // Collects the NUCLL of each report with status 'A' for the sample; none found raises an
        // error naming the lot and product.
        NativeSql sqlBuscaLaudosLote = new NativeSql(dwfFacade.getJdbcWrapper());
        sqlBuscaLaudosLote.appendSql(" SELECT * ");
        sqlBuscaLaudosLote.appendSql(" \tFROM TGACLL CLL ");
        sqlBuscaLaudosLote.appendSql(" WHERE CLL.STATUS = 'A' ");
        sqlBuscaLaudosLote.appendSql("\tAND CLL.NURAM = :NURAM ");
        sqlBuscaLaudosLote.setNamedParameter("NURAM", nuRam);

        ResultSet rsetBuscaLaudosLotes = sqlBuscaLaudosLote.executeQuery();

        while (rsetBuscaLaudosLotes.next()) {
            laudosLote.add(rsetBuscaLaudosLotes.getBigDecimal("NUCLL"));
        }
        rsetBuscaLaudosLotes.close();

        if (laudosLote.size() == 0) {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgLaudosNaoEncontradosParaFinalizar", ControleDeQualidadeHelper.class, new Object[]{lote, codigoProd});
        }

        ContoleLaudoAmostraHelper helper = new ContoleLaudoAmostraHelper();

        // Runs checarCaracteristicasSemResultado on the collected reports before they are
        // evaluated; avaliacaoLaudosLotes then returns the reports it rejects for this lot.
        ContoleLaudoAmostraHelper.checarCaracteristicasSemResultado(dwfFacade, laudosLote);

        Collection<BigDecimal> laudosReprovados = helper.avaliacaoLaudosLotes(dwfFacade, laudosLote, lote);

        // With rejections and no answer yet, the client gets an event with product, lot, the
        // rejected ids as the collection's string form (e.g. "[101, 104]") and the cycle's
        // APROVARCOMRESSALVAS flag, and the service is cancelled.
        if (!laudosReprovados.isEmpty() && resposta == null) {
            DynamicVO cicloContQual = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CicloControleQualidade", idCCQ);
            Element eventElement = new Element("event");
            eventElement.setAttribute("produto", String.valueOf(codigoProd));
            eventElement.setAttribute("lote", lote);
            eventElement.setAttribute("laudos", String.valueOf(laudosReprovados));
            eventElement.setAttribute("permiteApLaudoComRessalvas", String.valueOf(cicloContQual.asString("APROVARCOMRESSALVAS")));
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeProd.valida.laudosReprovados", eventElement);
            throw new ServiceCanceledException();
        }

        // The answer "aprovando" empties the rejected list, so every report in the loop below is
        // approved.
        if ("aprovando".equals(resposta)) {
            laudosReprovados.clear();
        }

        for (BigDecimal numLaudo : laudosLote) {
            PersistentLocalEntity cabLaudoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoLaudo", numLaudo);
            DynamicVO cabLaudoVO = (DynamicVO) cabLaudoEntity.getValueObject();

            // Reports in the rejected list get APROVADO "N", all others "S"; approved ones then
            // move to status "L".
            if (!laudosReprovados.isEmpty() && laudosReprovados.contains(numLaudo)) {
                cabLaudoVO.setProperty("APROVADO", "N");
            } else {
                cabLaudoVO.setProperty("APROVADO", "S");
            }

            // atualiza o campo de status conforme a aprovacao
            if ("S".equals(cabLaudoVO.asString("APROVADO"))) {
                cabLaudoVO.setProperty("STATUS", "L");
            } else {
                // This branch is reached only when the rejected list is non-empty, which above
                // implies resposta is not null. An answer ending in "reprovando" gives "R", any
                // other answer gives "E".
                cabLaudoVO.setProperty("STATUS", resposta.endsWith("reprovando") ? "R" : "E");
            }

            // The parent-report link is cleared and the analysis time reset, so gerarLaudoPai will
            // pick these reports up again, since it selects reports with NULAUDOPAI null.
            cabLaudoVO.setProperty("NULAUDOPAI", null);
            cabLaudoVO.setProperty("DHANALISE", TimeUtils.getNow());
            cabLaudoEntity.setValueObject((EntityVO) cabLaudoVO);
        }
    }

    /**
     * Groups every report of the process instance that has no parent under a new parent report and
     * returns the cycle result. The result is "R" or "E" for the first latest-per-sample report
     * found with that status, "A" when none has either, and null when the cycle has no linked
     * sample reports.
     */
    public String gerarLaudoPai(BigDecimal idIproc, BigDecimal idIccq, EntityFacade dwfFacede) throws Exception {
        ArrayList<BigDecimal> idLaudos = new ArrayList<>();
        BigDecimal laudoPaiId = BigDecimal.ZERO;
        BigDecimal padraoClassificacao = BigDecimal.ZERO;

        // busca os laudos do processo ainda sem laudo pai
        NativeSql sqlBuscaLaudos = new NativeSql(dwfFacede.getJdbcWrapper());
        // Reports are selected through their sample's IDIPROC, ordered by NUCLL; no report at all
        // raises msgLaudosNaoEncontrados.
        sqlBuscaLaudos.appendSql(" SELECT CLL.NUCLL, CLL.STATUS, CLL.CODCLT ");
        sqlBuscaLaudos.appendSql(" \tFROM TGACLL CLL ");
        sqlBuscaLaudos.appendSql(" WHERE CLL.NULAUDOPAI IS NULL ");
        sqlBuscaLaudos.appendSql("\tAND EXISTS ( ");
        sqlBuscaLaudos.appendSql("\t\t\t\t\tSELECT 1 ");
        sqlBuscaLaudos.appendSql("\t\t\t\t\t\tFROM TGFRAM RAM ");
        sqlBuscaLaudos.appendSql("\t\t\t\t\tWHERE RAM.NURAM = CLL.NURAM ");
        sqlBuscaLaudos.appendSql("                      AND RAM.IDIPROC = :IDIPROC ");
        sqlBuscaLaudos.appendSql("              ) ");
        sqlBuscaLaudos.appendSql(" ORDER BY CLL.NUCLL ASC");
        sqlBuscaLaudos.setNamedParameter("IDIPROC", idIproc);
        ResultSet rset = sqlBuscaLaudos.executeQuery();

        while (rset.next()) {
            // The classification standard comes from CODCLT of the first row and is replaced by a
            // later row only while the value held is zero.
            padraoClassificacao = padraoClassificacao.intValue() == 0 ? rset.getBigDecimal("CODCLT") : padraoClassificacao;
            idLaudos.add(rset.getBigDecimal("NUCLL")); // retorna todos os laudos vinculados
        }
        rset.close();

        if (idLaudos.size() == 0) {
            throw I18nServerSideBundle.buildIllegalArgumentException("msgLaudosNaoEncontrados", ControleDeQualidadeHelper.class);
        }

        String resultadoAntigo = null;
        // busca os laudos mais recentes de cada amostra vinculadas ao ciclo
        NativeSql sqlBuscaLaudosAmostras = new NativeSql(dwfFacede.getJdbcWrapper());
        // For each sample of the process instance linked to cycle idIccq, takes its highest NUCLL
        // among reports linked to the same cycle, i.e. that sample's latest report.
        sqlBuscaLaudosAmostras.appendSql(" SELECT MAX(CLL.NUCLL) AS NUCLL, CLL.NURAM ");
        sqlBuscaLaudosAmostras.appendSql(" \tFROM TGFRAM RAM, ");
        sqlBuscaLaudosAmostras.appendSql("  \t TGACLL CLL ");
        sqlBuscaLaudosAmostras.appendSql(" WHERE RAM.NURAM = CLL.NURAM ");
        sqlBuscaLaudosAmostras.appendSql(" \tAND RAM.IDIPROC = :IDIPROC ");
        sqlBuscaLaudosAmostras.appendSql(" \tAND EXISTS (SELECT 1 ");
        sqlBuscaLaudosAmostras.appendSql(" \t\t\t\t\tFROM TPRLCCQ LCQ, ");
        sqlBuscaLaudosAmostras.appendSql(" \t\t\t\t\t\t TPRACCQ ACQ ");
        sqlBuscaLaudosAmostras.appendSql(" \t\t\t\tWHERE LCQ.IDICCQ = ACQ.IDICCQ ");
        sqlBuscaLaudosAmostras.appendSql(" \t\t\t\t\tAND LCQ.NUCLL = CLL.NUCLL ");
        sqlBuscaLaudosAmostras.appendSql("\t\t\t\t\tAND ACQ.NURAM = RAM.NURAM ");
        sqlBuscaLaudosAmostras.appendSql(" \t\t\t\t\tAND LCQ.IDICCQ = :IDICCQ ) ");
        sqlBuscaLaudosAmostras.appendSql(" GROUP BY CLL.NURAM ");
        sqlBuscaLaudosAmostras.setNamedParameter("IDIPROC", idIproc);
        sqlBuscaLaudosAmostras.setNamedParameter("IDICCQ", idIccq);

        ResultSet result = sqlBuscaLaudosAmostras.executeQuery();

        while (result.next()) {
            DynamicVO laudoVO = (DynamicVO) dwfFacede.findEntityByPrimaryKeyAsVO("CabecalhoLaudo", result.getBigDecimal("NUCLL"));
            String statusLaudo = laudoVO.asString("STATUS");

            // The loop stops at the first "R" or "E" it meets, so which of the two is returned
            // depends on row order; any other status sets "A" and keeps scanning.
            if ("R".equals(statusLaudo)) {
                resultadoAntigo = "R";
                break;
            } else if ("E".equals(statusLaudo)) {
                resultadoAntigo = "E";
                break;
            } else {
                resultadoAntigo = "A";
            }
        }

        result.close();

        DynamicVO laudoPaiVO = (DynamicVO) dwfFacede.getDefaultValueObjectInstance("LaudoPai");
        laudoPaiVO.setProperty("DHCONF", TimeUtils.getNow());
        laudoPaiVO.setProperty("CODUSUCONF", AuthenticationInfo.getCurrent().getUserID());
        // The parent is rejected only for "R"; an "E" result or a null result still gives the
        // parent status "A".
        laudoPaiVO.setProperty("STATUS", ("R".equals(resultadoAntigo) ? "R" : "A"));

        // pega a menor DHANALISE dos laudos

        NativeSql sqlMinDataAnaliseLaudos = new NativeSql(dwfFacede.getJdbcWrapper());
        sqlMinDataAnaliseLaudos.appendSql(" SELECT MIN(DHANALISE) AS DHANALISE ");
        sqlMinDataAnaliseLaudos.appendSql(" \tFROM TGACLL WHERE ");
        // The earliest analysis time is taken over all reports collected above; this query is
        // built here but runs only in the non-"F" branch.
        sqlMinDataAnaliseLaudos.appendSql(SQLUtils.buildINClauseByValues("NUCLL", idLaudos, 500, false));
        sqlMinDataAnaliseLaudos.appendSql(" \tAND DHANALISE IS NOT NULL ");

        // PRAZOVAL and TIPOREFPRZVAL of this standard drive the expiry date.
        DynamicVO padraoClassificacaoVO = (DynamicVO) dwfFacede.findEntityByPrimaryKeyAsVO("PadraoClassificacao", padraoClassificacao);

        // Stays 0 when no base date is found in the non-"F" branch, so DTVALIDADE is then stored
        // as new Timestamp(0).
        long dtValidade = 0;

        // Type "F" counts PRAZOVAL in Calendar.DATE units from the manufacturing date of the first
        // sample-type row of the process, with the current time used when there is no row or DTFAB
        // is null.
        if ("F".equals(padraoClassificacaoVO.asString("TIPOREFPRZVAL"))) {
            NativeSql sqlBuscaTiposAmostras = new NativeSql(dwfFacede.getJdbcWrapper());
            sqlBuscaTiposAmostras.appendSql(" SELECT TAM.CODTIPAMOSTRA, TAM.DESCRAMOSTRA, IPA.NROLOTE, IPA.CODPRODPA, IPA.DTFAB ");
            sqlBuscaTiposAmostras.appendSql("  FROM TPRIPA IPA, ");
            sqlBuscaTiposAmostras.appendSql("       TGFAMP AMP, ");
            sqlBuscaTiposAmostras.appendSql("       TGFTAM TAM ");
            sqlBuscaTiposAmostras.appendSql(" WHERE IPA.CODPRODPA = AMP.CODPROD ");
            sqlBuscaTiposAmostras.appendSql("\tAND TAM.CODTIPAMOSTRA =  AMP.CODTIPAMOSTRA ");
            sqlBuscaTiposAmostras.appendSql("\tAND IPA.IDIPROC = :IDIPROC");
            sqlBuscaTiposAmostras.setNamedParameter("IDIPROC", idIproc);

            ResultSet resulTipoAmostras = sqlBuscaTiposAmostras.executeQuery();

            // se encontrou tipo amostra, data de fabricacao (ou atual) + prazo
            if (resulTipoAmostras.next()) {
                Timestamp dtFabricacao = resulTipoAmostras.getTimestamp("DTFAB") == null ? TimeUtils.getNow() : resulTipoAmostras.getTimestamp("DTFAB");
                dtValidade = TimeUtils.add(dtFabricacao.getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), Calendar.DATE);
            } else {
                // senao encontrou tipo de amostra, pega data atual
                dtValidade = TimeUtils.add(TimeUtils.getNow().getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), Calendar.DATE);
            }

            resulTipoAmostras.close();

        } else {
            // Other types count PRAZOVAL from the earliest non-null DHANALISE of the reports.
            ResultSet rsetMinDataAnalise = sqlMinDataAnaliseLaudos.executeQuery();
            // executa caso possua laudos vinculados a amostras
            if (rsetMinDataAnalise.next() && rsetMinDataAnalise.getTimestamp("DHANALISE") != null)
                dtValidade = TimeUtils.add(rsetMinDataAnalise.getTimestamp("DHANALISE").getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), Calendar.DATE);

            rsetMinDataAnalise.close();
        }

        // The expiry and status are set before createEntity, and NULAUDOPAI is then read from the
        // same VO.
        laudoPaiVO.setProperty("DTVALIDADE", new Timestamp(dtValidade));
        dwfFacede.createEntity("LaudoPai", (EntityVO) laudoPaiVO);

        laudoPaiId = laudoPaiVO.asBigDecimal("NULAUDOPAI");

        // atualiza os laudos com o ID do laudo pai e a data da analise
        for (BigDecimal numLaudo : idLaudos) {
            // This runs after the minimum-DHANALISE query because it overwrites every report's
            // DHANALISE with now; done earlier, the expiry base would become the current time.
            PersistentLocalEntity cabLaudoEntity = dwfFacede.findEntityByPrimaryKey("CabecalhoLaudo", numLaudo);
            DynamicVO cabLaudoVO = (DynamicVO) cabLaudoEntity.getValueObject();
            cabLaudoVO.setProperty("NULAUDOPAI", laudoPaiId);
            cabLaudoVO.setProperty("DHANALISE", TimeUtils.getNow());
            cabLaudoEntity.setValueObject((EntityVO) cabLaudoVO);
        }

        // Returns the scan result, not the parent status written above, so an "E" cycle still
        // reports "E" to finalizarCiclo.
        return resultadoAntigo;
    }
}
