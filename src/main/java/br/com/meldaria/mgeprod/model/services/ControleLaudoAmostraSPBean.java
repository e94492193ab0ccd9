/*
 * Decides whether the pending quality reports for one product lot on a note are approved or
 * rejected, then records one parent report and writes the lot status to stock and note items.
 * aprovarLaudos opens a Jape session and passes the request params to confirmaAprovacaoLaudos.
 * That method gathers the lot's reports and asks avaliacaoLaudosLotes for the latest report per
 * product, note and sample whose results break their limits; analisaResultadoCaracteristicas does
 * that check. With rejections and no client answer it raises a client event and cancels; otherwise
 * it writes the outcome. The stored session context is what the failure path hands to
 * SPBeanUtils.throwExceptionRollingBack.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ContoleLaudoAmostraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ControleLaudoAmostraSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and used only when aprovarLaudos fails, so it
	 * is null until that callback has run.
	 */
	private SessionContext context;
	/**
	 * Reads the required params element and its lote child from the request body, then delegates.
	 * Every exception goes through throwExceptionRollingBack, including the
	 * ServiceCanceledException raised to question the client, and the session opened here is
	 * closed in finally even on failure.
	 */
	public void aprovarLaudos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String lote = XMLUtils.getContentChildAsString(params, "lote");
			confirmaAprovacaoLaudos(dwfFacade, lote, params);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	@SuppressWarnings("unchecked")
	private void confirmaAprovacaoLaudos(EntityFacade dwfFacade, String lote, Element params) throws Exception {
		String resposta = XMLUtils.getContentChildAsString(params, "resposta");
		BigDecimal codigoProd = XMLUtils.getContentChildAsBigDecimal(params, "codProd");
		BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(params, "nuNota");
		int sequenciaNota = 0;
		BigDecimal laudoPai = null;
		String statusLote = null;
		BigDecimal padraoClassificacao = BigDecimal.ZERO;

        ArrayList<BigDecimal> laudosLote = new ArrayList<>();
		NativeSql sqlBuscaLaudosLote = new NativeSql(dwfFacade.getJdbcWrapper());
		try {

		// Selects reports with STATUS A whose sample row in TGFRAM matches the requested note,
		// product and lot.
		sqlBuscaLaudosLote.appendSql(" SELECT * ");
		sqlBuscaLaudosLote.appendSql(" 	FROM TGACLL CLL ");
		sqlBuscaLaudosLote.appendSql(" WHERE CLL.STATUS = 'A' ");
		sqlBuscaLaudosLote.appendSql("	AND (EXISTS (SELECT 1 ");
		sqlBuscaLaudosLote.appendSql("       \t\t \tFROM TGFRAM RAM ");
		sqlBuscaLaudosLote.appendSql("				  WHERE RAM.NURAM = CLL.NURAM ");
		sqlBuscaLaudosLote.appendSql("					AND RAM.NUNOTA = :NUNOTA ");
		sqlBuscaLaudosLote.appendSql("					AND RAM.CODPROD = :CODPROD ");
		sqlBuscaLaudosLote.appendSql("				  	AND RAM.CONTROLE = :LOTE ) ");
		sqlBuscaLaudosLote.appendSql("		) ");
		sqlBuscaLaudosLote.setNamedParameter("NUNOTA", nuNota);
		sqlBuscaLaudosLote.setNamedParameter("CODPROD", codigoProd);
		sqlBuscaLaudosLote.setNamedParameter("LOTE", lote);

		ResultSet rsetBuscaLaudosLotes = sqlBuscaLaudosLote.executeQuery();
		while(rsetBuscaLaudosLotes.next()) {
			// Keeps the first non-zero CODCLT: while the value is still ZERO each row replaces it,
			// after that it is left alone, so rows with CODCLT 7 then 9 leave 7.
			padraoClassificacao = (padraoClassificacao.intValue() == 0 ? rsetBuscaLaudosLotes.getBigDecimal("CODCLT") : padraoClassificacao);
			// Overwritten on every row, so the item sequence used to find ItemNota comes from the
			// last row returned.
			sequenciaNota = rsetBuscaLaudosLotes.getInt("SEQUENCIA");
			laudosLote.add(rsetBuscaLaudosLotes.getBigDecimal("NUCLL"));
		}
		rsetBuscaLaudosLotes.close();
		} finally {
			NativeSql.releaseResources(sqlBuscaLaudosLote);
		}

		// With no pending report nothing is written and the call fails here.
		if (laudosLote.size() == 0) {
			throw new IllegalArgumentException("Nenhum Laudo a ser aprovado para o lote " + lote + " do produto " + codigoProd + ".");
		}

		ContoleLaudoAmostraHelper.checarCaracteristicasSemResultado(dwfFacade, laudosLote);

		// Numbers of the latest reports per product, note and sample whose results fall outside
		// limits; empty means everything passed.
		Collection<BigDecimal> laudosReprovados = avaliacaoLaudosLotes(dwfFacade, laudosLote, lote);
		// Stays true only if every rejected report's classification standard has CONFNEGADO set,
		// and stays true when nothing was rejected; the first standard without it ends the loop.
		boolean permiteQuandoNegado = true;

		for (BigDecimal nuCll : laudosReprovados) {
			DynamicVO cabLaudoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoLaudo", nuCll);
			DynamicVO padraoClassificacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PadraoClassificacao", cabLaudoVO.asBigDecimal("CODCLT"));

			if (!padraoClassificacaoVO.asBoolean("CONFNEGADO")) {
				permiteQuandoNegado = false;
				break;
			}
		}

		// On a first pass with rejections and no answer, the client learns which reports failed
		// and whether the standard allows confirming anyway, and the call is cancelled before any
		// write. A later call with resposta aprovando clears the rejections so every report is
		// approved; any other non-null answer keeps them and goes on with a rejected outcome.
		if (!laudosReprovados.isEmpty() && resposta == null) {
			Element eventElement = new Element("event");

			eventElement.setAttribute("produto", String.valueOf(codigoProd));
			eventElement.setAttribute("lote", lote);
			eventElement.setAttribute("laudos", String.valueOf(laudosReprovados));
			eventElement.setAttribute("padraoPermiteAlteracao", String.valueOf(permiteQuandoNegado));

			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeProd.valida.laudosReprovados", eventElement);

			throw new ServiceCanceledException();
		} else if ("aprovando".equals(resposta)) {
			laudosReprovados.clear();
		}

		// The note item at the sequence taken from the report query supplies the product and
		// company that select the lot's stock rows.
		DynamicVO iteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, new BigDecimal(sequenciaNota) });
		Collection<PersistentLocalEntity> estEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("Estoque", " this.CODPROD = ? AND this.CODEMP = ? AND this.CONTROLE = ?", new Object[] { iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODEMP"), lote }));

		DynamicVO laudoPaiVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LaudoPai");

		laudoPaiVO.setProperty("DHCONF", TimeUtils.getNow());
		laudoPaiVO.setProperty("CODUSUCONF", AuthenticationInfo.getCurrent().getUserID());

		// Parent status is A when no rejection remains, R otherwise.
		laudoPaiVO.setProperty("STATUS", (laudosReprovados.isEmpty() ? "A" : "R"));

		statusLote = laudoPaiVO.getProperty("STATUS") == "A" ? "P" : "R";

		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO padraoClassificacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PadraoClassificacao", padraoClassificacao);

		// TIPMOV P or V takes the second branch, which creates the parent with a lot-wide validity
		// and updates neither stock nor item status; other movement types update each stock row
		// here and the note items in the last loop.
		boolean laudoSaida = "P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"));

		if (!laudoSaida) {
			NativeSql sqlMinDataAnaliseLaudos = new NativeSql(dwfFacade.getJdbcWrapper());

			sqlMinDataAnaliseLaudos.appendSql(" SELECT MIN(DHANALISE) AS DHANALISE ");
			sqlMinDataAnaliseLaudos.appendSql(" 	FROM TGACLL WHERE ");
			// Filters on all pending report numbers, so the query yields the earliest analysis
			// date among them.
			sqlMinDataAnaliseLaudos.appendSql(SQLUtils.buildINClauseByValues("NUCLL", laudosLote, 500, false));
			sqlMinDataAnaliseLaudos.appendSql(" 	AND DHANALISE IS NOT NULL ");

			// Prepared once and re-run for each stock row that needs the analysis date.
			sqlMinDataAnaliseLaudos.setReuseStatements(true);
			try {

			// Each stock row of the product, company and lot gets the new STATUSLOTE; with no
			// stock rows no parent is created here and the reports get a null NULAUDOPAI.
			for (PersistentLocalEntity entity : estEntity) {
				DynamicVO estVO = (DynamicVO) entity.getValueObject();

				estVO.setProperty("STATUSLOTE", statusLote);

				entity.setValueObject((EntityVO) estVO);

				long dtValidade = 0;
				// TIPOREFPRZVAL F counts PRAZOVAL from the row's manufacture date, or from now
				// when it has none; any other value counts from the earliest analysis date.
				if ("F".equals(padraoClassificacaoVO.asString("TIPOREFPRZVAL"))) {
					if(estVO.asTimestamp("DTFABRICACAO") != null) {
						dtValidade = TimeUtils.add(estVO.asTimestamp("DTFABRICACAO").getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), 5);
					} else {
						dtValidade = TimeUtils.add(TimeUtils.getNow().getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), 5);	
					}					
				} else {
					ResultSet rsetMinDataAnalise = sqlMinDataAnaliseLaudos.executeQuery();

					// With no row or no analysis date, dtValidade stays 0.
					if (rsetMinDataAnalise.next() && rsetMinDataAnalise.getTimestamp("DHANALISE") != null) {
							dtValidade = TimeUtils.add(rsetMinDataAnalise.getTimestamp("DHANALISE").getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), 5);
					}

					rsetMinDataAnalise.close();
				}

				// Only the first stock row creates the parent, so its validity comes from that row
				// alone; later rows just get the status.
				if (laudoPai == null) {
					laudoPaiVO.setProperty("DTVALIDADE", new Timestamp(dtValidade));
					dwfFacade.createEntity("LaudoPai", (EntityVO) laudoPaiVO);

					// The parent number is read back from the value object after createEntity.
					laudoPai = laudoPaiVO.asBigDecimal("NULAUDOPAI");
				}
			}
			} finally {
				NativeSql.releaseResources(sqlMinDataAnaliseLaudos);
			}
		} else {
			long dtValidade = 0;
			// Validity is counted from the earliest manufacture date over all stock rows of the
			// product, company and lot when TIPOREFPRZVAL is F, from now when none has a date, and
			// from now for any other reference type.
			if ("F".equals(padraoClassificacaoVO.asString("TIPOREFPRZVAL"))) {
				NativeSql sqlMinDataFabricacaoLote = new NativeSql(dwfFacade.getJdbcWrapper());
				sqlMinDataFabricacaoLote.appendSql(" SELECT MIN(EST.DTFABRICACAO) AS DTFABRICACAO ");
				sqlMinDataFabricacaoLote.appendSql(" FROM TGFEST EST");
				sqlMinDataFabricacaoLote.appendSql(" WHERE EST.CODPROD = :CODPROD ");
				sqlMinDataFabricacaoLote.appendSql(" AND EST.CODEMP = :CODEMP AND EST.CONTROLE = :CONTROLE ");
				sqlMinDataFabricacaoLote.appendSql(" AND EST.DTFABRICACAO IS NOT NULL ");

				sqlMinDataFabricacaoLote.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
				sqlMinDataFabricacaoLote.setNamedParameter("CODEMP", iteVO.asBigDecimal("CODEMP"));
				sqlMinDataFabricacaoLote.setNamedParameter("CONTROLE", lote);

				Timestamp dtMinDataFabricacaoLote = null;
				ResultSet rset = sqlMinDataFabricacaoLote.executeQuery();
				if (rset.next()) {
					dtMinDataFabricacaoLote = rset.getTimestamp("DTFABRICACAO");
				}

				if (dtMinDataFabricacaoLote != null) {
					dtValidade = TimeUtils.add(dtMinDataFabricacaoLote.getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), 5);
				} else {
					dtValidade = TimeUtils.add(TimeUtils.getNow().getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), 5);
				}
				rset.close();
				NativeSql.releaseResources(sqlMinDataFabricacaoLote);
			} else {
				dtValidade = TimeUtils.add(TimeUtils.getNow().getTime(), padraoClassificacaoVO.asInt("PRAZOVAL"), 5);
			}

			laudoPaiVO.setProperty("DTVALIDADE", new Timestamp(dtValidade));
			dwfFacade.createEntity("LaudoPai", (EntityVO) laudoPaiVO);

			laudoPai = laudoPaiVO.asBigDecimal("NULAUDOPAI");
		}

		// For notes outside P and V, first marks that report's note items for this product and lot
		// with the lot status, then sets approval, status, parent link and analysis time.
		for (BigDecimal numLaudo : laudosLote) {
			PersistentLocalEntity cabLaudoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoLaudo", numLaudo);
			DynamicVO cabLaudoVO = (DynamicVO) cabLaudoEntity.getValueObject();

			if (!laudoSaida) {
				Collection<PersistentLocalEntity> buscaIteEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ",
                    new Object[] { cabLaudoVO.asBigDecimal("NUNOTA"), cabLaudoVO.asBigDecimal("CODPROD"), lote }));

				for (PersistentLocalEntity updIte : buscaIteEntity) {
					DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
					updIteVO.setProperty("STATUSLOTE", statusLote);
					updIte.setValueObject((EntityVO) updIteVO);
				}
			}

			// A report is rejected only if its number is in the rejected set; after an aprovando
			// answer the set is empty and all are approved.
			if (!laudosReprovados.isEmpty() && laudosReprovados.contains(numLaudo)) {
				cabLaudoVO.setProperty("APROVADO", "N");
			} else {
				cabLaudoVO.setProperty("APROVADO", "S");
			}

			// STATUS mirrors APROVADO: S gives L, N gives R.
			if ("S".equals(cabLaudoVO.asString("APROVADO"))) {
				cabLaudoVO.setProperty("STATUS", "L");
			} else {
				cabLaudoVO.setProperty("STATUS", "R");
			}
			cabLaudoVO.setProperty("NULAUDOPAI", laudoPai);
			cabLaudoVO.setProperty("DHANALISE", TimeUtils.getNow());

			cabLaudoEntity.setValueObject((EntityVO) cabLaudoVO);
		}
	}

	/**
	 * For each distinct product, note and sample among the pending reports, looks up the highest
	 * report number for that note, sample and lot and collects it when its results fail. Reports
	 * sharing a key share one query, so three reports on one sample cost a single check.
	 */
	private Collection<BigDecimal> avaliacaoLaudosLotes(EntityFacade dwfFacade, ArrayList<BigDecimal> laudosLote, String lote) throws Exception {
		NativeSql sqlUltimoLaudo = null;
		try {
			Collection<BigDecimal> laudosReprovado = new ArrayList<>();
			sqlUltimoLaudo = new NativeSql(dwfFacade.getJdbcWrapper());
			Set<String> laudosPorProdutoLote = new HashSet<>();

			sqlUltimoLaudo.appendSql(" SELECT MAX(NUCLL) AS NUCLL ");
			sqlUltimoLaudo.appendSql(" 	FROM TGACLL CLL, ");
			sqlUltimoLaudo.appendSql("		 TGFRAM RAM ");
			sqlUltimoLaudo.appendSql(" WHERE CLL.NURAM = RAM.NURAM ");
			sqlUltimoLaudo.appendSql("	AND CLL.NUNOTA =:NUNOTA ");
			sqlUltimoLaudo.appendSql("	AND CLL.NURAM = :NURAM ");
			sqlUltimoLaudo.appendSql("  AND RAM.CONTROLE = :LOTE ");

			sqlUltimoLaudo.setReuseStatements(true);

			for (BigDecimal numLaudo : laudosLote) {
				DynamicVO cabLaudoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoLaudo", numLaudo);

				// Key for product 10, note 500, sample 3 is 10:500:3; later reports with the same
				// key are skipped.
				String chave = cabLaudoVO.asInt("CODPROD") + ":" + cabLaudoVO.asInt("NUNOTA") + ":" + cabLaudoVO.asInt("NURAM");

				if (!laudosPorProdutoLote.contains(chave)) {
					sqlUltimoLaudo.setNamedParameter("NUNOTA", cabLaudoVO.asBigDecimal("NUNOTA"));
					sqlUltimoLaudo.setNamedParameter("CODPROD", cabLaudoVO.asBigDecimal("CODPROD"));
					sqlUltimoLaudo.setNamedParameter("NURAM", cabLaudoVO.asBigDecimal("NURAM"));
					sqlUltimoLaudo.setNamedParameter("LOTE", lote);

					ResultSet rsetUltimoLaudo = sqlUltimoLaudo.executeQuery();

					// The MAX row is judged, not the report being iterated, so an older report on
					// the same sample is decided by its newest sibling.
					if (rsetUltimoLaudo.next() && !analisaResultadoCaracteristicas(dwfFacade, rsetUltimoLaudo.getBigDecimal("NUCLL"))) {
						laudosReprovado.add(rsetUltimoLaudo.getBigDecimal("NUCLL"));
					}

					rsetUltimoLaudo.close();
					laudosPorProdutoLote.add(chave);
				}
			}

			return laudosReprovado;
		} finally {
			NativeSql.releaseResources(sqlUltimoLaudo);
		}
	}

	/**
	 * Returns true when the report passes; a report already marked APROVADO S returns true without
	 * reading its results.
	 */
	private boolean analisaResultadoCaracteristicas(EntityFacade dwfFacade, BigDecimal numUltimoLaudo) throws Exception {
        boolean isResult = true;
        PersistentLocalEntity laudoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoLaudo", numUltimoLaudo);
        DynamicVO laudoVO = (DynamicVO)laudoEntity.getValueObject();
        if (!"S".equals(laudoVO.asString("APROVADO"))) {
            NativeSql itensAvaliacao = new NativeSql(dwfFacade.getJdbcWrapper());
            try {
            itensAvaliacao.appendSql(" SELECT CLI.MINIMO ");
            itensAvaliacao.appendSql("  	  ,CLI.MAXIMO ");
            itensAvaliacao.appendSql("        ,CLR.RESULTADO ");
            itensAvaliacao.appendSql("  FROM TGACLR CLR ");
            // A result row is returned only if it is below a non-null MINIMO or above a non-null
            // MAXIMO, so rows without matching limits never fail; MINIMO 5, MAXIMO 10, RESULTADO
            // 12 is returned and the report fails.
            itensAvaliacao.appendSql("    LEFT JOIN TGACLI CLI ON(CLI.CODCLT = CLR.CODCLT AND CLI.CODCLC = CLR.CODCLC) ");
            itensAvaliacao.appendSql("  WHERE ");
            itensAvaliacao.appendSql("    CLR.NUCLL = :NUCLL ");
            itensAvaliacao.appendSql("  AND ( ");
            itensAvaliacao.appendSql("  	NOT(CLI.MINIMO IS NULL OR CLR.RESULTADO >= CLI.MINIMO) ");
            itensAvaliacao.appendSql("  OR ");
            itensAvaliacao.appendSql("   NOT(CLI.MAXIMO IS NULL OR CLR.RESULTADO <= CLI.MAXIMO) ");
            itensAvaliacao.appendSql("      ) ");
            itensAvaliacao.setNamedParameter("NUCLL", numUltimoLaudo);
            ResultSet resultSet = itensAvaliacao.executeQuery();
            if (resultSet.next()) {
                isResult = false;
            }
            // A passing report marked N is switched to S and saved; a null APROVADO is left
            // unchanged while still returning true.
            if (isResult && "N".equals(laudoVO.asString("APROVADO"))) {
                laudoVO.setProperty("APROVADO", "S");
                laudoEntity.setValueObject((EntityVO)laudoVO);
            }
            resultSet.close();
            } finally {
                NativeSql.releaseResources(itensAvaliacao);
            }
        }
        return isResult;
	}
	/**
	 * Nothing to do in these callbacks: the only instance state is the session context.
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
