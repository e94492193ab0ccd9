/*
 * Validates ListaMateriaisAtividade rows, each linking a raw material (MP) to a finished product
 * (PA) within a flow element (IDEFX), around persistence events. Every before hook first runs
 * validaVersionamento, which may check process versioning and always calls
 * ProcessoProdutivoHelper.atualizaDhAlterProcessoProdutivo. Insert and update then check
 * stock-control combinations, field values, duplicates in the same element, and consistency of
 * unit, locations and quantity flags across the process. MateriasPrimasHelper is called on insert,
 * on MP changes and after delete, and afterDelete also removes the matching MaterialAlternativo
 * rows. Checks report failure by throwing out of the hook.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.MateriasPrimasHelper;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.utils.ListaMateriaisUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class ListaMateriaisAtividadeListener extends PersistenceEventAdapter {
    /**
     * Used only by validaVersionamento; unlike the field of the same name in LaneListener, this
     * holds the versioning helper.
     */
    VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
    public ListaMateriaisAtividadeListener() throws Exception {
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        // While this session flag is true, an insert skips every check and the PI inclusion below;
        // the false default makes a missing property count as not set.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
            return;

        DynamicVO listaVO = (DynamicVO) event.getVo();
        // Versioning runs first, so a row in a process that may not be edited is rejected before
        // any product lookup.
        validaVersionamento(listaVO);
        validarControle(listaVO);
        validacaoCampos(listaVO);
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        MateriasPrimasHelper materiasPrimasHelper = MateriasPrimasHelper.getInstance();
        materiasPrimasHelper.incluirPI(dwfFacade.getJdbcWrapper(), listaVO);

        // Se já houver a mesma MP para o mesmo PA não pode sobrescrever o registro
        validaMaterialJaExistente(listaVO);

        // Se for a mesma matéria-prima, local de origem, tipo uso de material, FIXAQTDAPO
        // não pode ter unidade de medida diferente em um mesmo processo
		validaMpUnidadeLocalOrigTipoUso(listaVO);

        // Insert always checks the reuse type, while update checks it only when TIPOUSOMP changes.
        validarCamposDesmonte(listaVO);

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO listaVO = (DynamicVO) event.getVo();
        // The old value object is kept for atualizarPI, which receives both the previous and the
        // new row.
        DynamicVO listaVOOld = (DynamicVO) event.getOldVO();

        validaVersionamento(listaVO);

        ModifingFields modifingFields = event.getModifingFields();

        if (modifingFields.isModifing("TIPOUSOMP")){
            validarCamposDesmonte(listaVO);
        }

        // Product, quantity and unit rules are rechecked only when one of these four fields
        // changes, while the control rules below run on every update and read the products'
        // current TIPCONTEST.
        if (modifingFields.isModifing("CODPRODPA") || modifingFields.isModifing("CODPRODMP") || modifingFields.isModifing("QTDMISTURA") || modifingFields.isModifing("CODVOL")){
            validacaoCampos(listaVO);
        }

        validarControle(listaVO);

        if (modifingFields.isModifingAny("CODPRODMP,CONTROLEMP,CODPRODPA,CONTROLEPA")) {
            // The stored row still holds its old MP, PA and controls during beforeUpdate, so the
            // duplicate search does not find the row itself.
            validaMaterialJaExistente(listaVO);
        }

        if (modifingFields.isModifing("CODPRODMP") || modifingFields.isModifing("CONTROLEMP")) {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            MateriasPrimasHelper materiasPrimasHelper = MateriasPrimasHelper.getInstance();
            materiasPrimasHelper.atualizarPI(dwfFacade.getJdbcWrapper(), listaVOOld, listaVO);

        }

		// A change to any field the consistency query compares, or to the MP and PA keys it
		// matches on, triggers the cross-element check.
		if (modifingFields.isModifingAny("CODVOL,CODPRODMP,CODLOCALORIG,CONTROLEMP,TIPOQTD,FIXAQTDAPO,CODLOCALBAIXA,CODPRODPA,CONTROLEPA")){
			validaMpUnidadeLocalOrigTipoUso(listaVO);
		}

    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Delete only runs the versioning check here; material cleanup is done in afterDelete.
        DynamicVO vo = (DynamicVO) event.getVo();
        validaVersionamento(vo);
    }

    /**
     * Accepts only MP stock-control types N, L, S and E, and enforces per type which
     * TIPOCONTROLEMP and CONTROLEMP combinations are allowed; type E has no further rule. Example:
     * MP type S with TIPOCONTROLEMP H and a blank CONTROLEMP passes only if the PA's TIPCONTEST is
     * S; a PA with null TIPCONTEST becomes an empty string and is rejected.
     */
    private void validarControle(DynamicVO vo) throws Exception {
        DynamicVO produtoPAVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { vo.asBigDecimal("CODPRODPA")});
        DynamicVO produtoMPVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { vo.asBigDecimal("CODPRODMP")});

        String tipConEstPA = StringUtils.getNullAsEmpty(produtoPAVO.asString("TIPCONTEST"));
        String tipConEstMP = StringUtils.getNullAsEmpty(produtoMPVO.asString("TIPCONTEST"));
        // An empty control is turned into null, so a blank string counts as not informed in the
        // checks below.
        String controleMP  = StringUtils.getEmptyAsNull(vo.asString("CONTROLEMP"));
        String tipoControleMP = vo.asString("TIPOCONTROLEMP");

        if (!"N".equals(tipConEstMP) && !"L".equals(tipConEstMP) && !"S".equals(tipConEstMP) && !"E".equals(tipConEstMP)){
            throw new Exception("Matéria-prima com controle adicional de estoque não suportado: " + tipConEstMP);
        }

        if ("N".equals(tipConEstMP)){
            if (!"L".equals(tipoControleMP)) {
                throw new Exception("Para Matéria-prima sem controle adicional de estoque, utilize Tipo controle MP = 'Literal'.");
            }

            if (controleMP != null){
                throw new Exception("Matéria-prima não possui Controle adicional de estoque, portanto o campo 'Controle (MP)' deve ficar vazio.");
            }
        }

        if ("L".equals(tipConEstMP)){
            if (!"I".equals(tipoControleMP)){
                throw new Exception("Para Matéria-prima controlada por Número de Lote, utilize Tipo controle MP = 'Automático'.");
            }

            if (controleMP != null){
                throw new Exception("Matéria-prima controlado por Número de lote, portanto o campo 'Controle (MP)' deve ficar vazio.");
            }
        }

        if ("S".equals(tipConEstMP)){
            if (!"L".equals(tipoControleMP) && !"H".equals(tipoControleMP)){
                throw new Exception("Para Matéria-prima controlada por Lista, utilize Tipo controle MP = 'Literal' ou 'Herdar do PA'.");
            }

            if ("L".equals(tipoControleMP)){
                if (controleMP == null){
                    throw new Exception("Matéria-prima com Controle adicional de estoque por Lista, portanto o campo 'Controle (MP)' deve ser informado.");
                }
            }

            if ("H".equals(tipoControleMP)){
                if (controleMP!=null){
                    throw new Exception("Para usar Tipo de Controle = 'Herdar do PA' o campo 'Controle (MP)' deve ficar vazio.");
                }

                if (!"S".equals(tipConEstPA)){
                    throw new Exception("Para usar Tipo de Controle = 'Herdar do PA' o Produto acabado devem ter controle adicional de estoque = 'Lista'.");
                }
            }
        }
    }

    /**
     * Checks that PA and MP differ, the quantity is positive and a unit is given, then has
     * ListaMateriaisUtils validate the unit for the MP and its control.
     */
    private void validacaoCampos(DynamicVO listaVO) throws Exception {
        if (listaVO.asLong("CODPRODPA") == listaVO.asLong("CODPRODMP")) {
            throw new Exception ("Um produto não pode ser Matéria-prima dele mesmo. Produto(PA)="+listaVO.asLong("CODPRODPA")+", Matéria-prima="+listaVO.asLong("CODPRODMP"));
        }

        // Zero and negative values are rejected here.
        if (listaVO.asDouble("QTDMISTURA") <= 0D) {
            throw new Exception(I18nServerSideBundle.getString("msgErroQtdMaiorZero", ListaMateriaisAtividadeListener.class));
        }

        // A null or empty CODVOL fails here; otherwise the code is trimmed before validation, so
        // 'UN ' is checked as 'UN'.
        if (StringUtils.getEmptyAsNull(listaVO.asString("CODVOL")) == null)
            throw new IllegalStateException("Unidade de medida da matéria-prima deve ser informada.");

        ListaMateriaisUtils.validarUnidadeMateriaPrima(listaVO.asBigDecimal("CODPRODMP"), listaVO.asString("CONTROLEMP"), listaVO.asString("CODVOL").trim());
        
    }
    
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO listaVO = (DynamicVO) event.getVo();
		MateriasPrimasHelper materiasPrimasHelper = MateriasPrimasHelper.getInstance();
		materiasPrimasHelper.excluirPI(listaVO);
		
		// The finder compares stored controls through nullValue(..., ' '), so a null control in
		// the table is matched as a single space.
		FinderWrapper finderForRemoveMpAlternativa = new FinderWrapper("MaterialAlternativo", "this.IDEFX = ? AND this.CODPRODPA = ? AND nullValue(this.CONTROLEPA, ' ') = ? AND this.CODPRODMP = ? AND nullValue(this.CONTROLEMP, ' ') = ?");
		finderForRemoveMpAlternativa.setFinderArguments(new Object[] { 
				listaVO.asBigDecimal("IDEFX"), 
				listaVO.asBigDecimal("CODPRODPA"),
				ComercialUtils.trimControleEstoque(listaVO.asString("CONTROLEPA")), 
				listaVO.asBigDecimal("CODPRODMP"),
				ComercialUtils.trimControleEstoque(listaVO.asString("CONTROLEMP"))
		});

		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderForRemoveMpAlternativa);
	}

    /**
     * Only reuse type R is restricted: the row's flow element is loaded by IDEFX, and its
     * ProcessoProdutivo must have PROCDESMONTE true or the insert or update is rejected.
     */
    private void validarCamposDesmonte(DynamicVO vo) throws Exception {
        if ("R".equals(vo.asString("TIPOUSOMP"))){
            DynamicVO elementoFluxoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { vo.asBigDecimal("IDEFX") });
            DynamicVO processoProdutivoVO = elementoFluxoVO.asDymamicVO("ProcessoProdutivo");

            if (!processoProdutivoVO.asBoolean("PROCDESMONTE")){
                throw new Exception(I18nServerSideBundle.getString("msgErroOpcaoReaproveitamentoDesmonteNaoPermitida", ListaMateriaisAtividadeListener.class));
            }

        }
    }

    /**
     * Rejects the row when another row already links the same MP and control to the same PA and
     * control in the same flow element; the error names the PA with its description and control.
     */
    private void validaMaterialJaExistente(DynamicVO vo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal  idEfx = vo.asBigDecimal("IDEFX");
        BigDecimal  codProdMP = vo.asBigDecimal("CODPRODMP");
        // Null controls become a single space to match the nullValue(..., ' ') form in the finder;
        // for example, a null CONTROLEMP on both sides compares ' ' to ' ' and counts as a match.
        String      controleMP = vo.asString("CONTROLEMP") == null ? " " : vo.asString("CONTROLEMP");
        BigDecimal  codProdPA = vo.asBigDecimal("CODPRODPA");
        String      controlePA = vo.asString("CONTROLEPA") == null ? " " : vo.asString("CONTROLEPA");

        Collection<DynamicVO> listaSubProdutos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ListaMateriaisAtividade", "this.IDEFX = ? AND this.CODPRODMP = ? AND nullValue(this.CONTROLEMP,' ') = ? AND this.CODPRODPA = ? AND nullValue(this.CONTROLEPA,' ') = ? ", new Object[] { idEfx, codProdMP, controleMP, codProdPA, controlePA }));

        if (listaSubProdutos.size() > 0) {
            DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProdPA });
            throw new Exception ("A Matéria-prima já está vinculado na 'Lista de MPs' do Produto (PA) '"+codProdPA+" "+ produtoVO.asString("DESCRPROD") + " " + controlePA + "'.") ;
        }
    }

    /**
     * Counts rows with the same MP, PA and controls in other flow elements of the same process
     * whose origin location, TIPOQTD, unit, FIXAQTDAPO or CODLOCALBAIXA differ from this row. Any
     * count above zero rejects the row, so these values stay equal across the process for that MP
     * and PA.
     */
    private void validaMpUnidadeLocalOrigTipoUso(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql buscaMp = null;

		try {
			buscaMp = new NativeSql(jdbc);
			buscaMp.appendSql( "\tSELECT COUNT(1) FROM TPRLMP LMP ");
			buscaMp.appendSql( "\tWHERE LMP.CODPRODMP =  :CODPRODMP  ");
			buscaMp.appendSql( "\tAND nullValue(LMP.CONTROLEMP, ' ') = :CONTROLEMP ");
			buscaMp.appendSql( "\tAND LMP.CODPRODPA = :CODPRODPA ");
			buscaMp.appendSql( "\tAND nullValue(LMP.CONTROLEPA, ' ') = :CONTROLEPA ");
			buscaMp.appendSql( "\tAND LMP.IDEFX <> :IDEFX ");
			buscaMp.appendSql( "\tAND EXISTS(SELECT 1       ");
			buscaMp.appendSql( "\t\t\t\tFROM TPRATV ATV \t ");
			buscaMp.appendSql( "\t\t\t\tWHERE ATV.IDEFX = LMP.IDEFX\t ");
			// Limits the search to elements whose activity belongs to the same IDPROC as the
			// current element, found through TPRATV by IDEFX.
			buscaMp.appendSql( "\t\t\t\tAND ATV.IDPROC = (SELECT IDPROC FROM TPRATV WHERE IDEFX = :IDEFX)) ");
			buscaMp.appendSql(
					"\tAND  ( LMP.CODLOCALORIG <> :CODLOCALORIG ");
			buscaMp.appendSql("\tOR  LMP.TIPOQTD <> :TIPOQTD" + "\tOR LMP.CODVOL <> :CODVOL  ");
			// Stored null FIXAQTDAPO and CODLOCALBAIXA are read as N and 0, matching the defaults
			// given to the parameters below. The other three columns are compared as stored, so a
			// stored null there makes that comparison unknown and does not count by itself.
			buscaMp.appendSql("\tOR nullValue(LMP.FIXAQTDAPO,'N') " + "<> :FIXAQTDAPO OR nullValue(LMP.CODLOCALBAIXA,0) <> :CODLOCALBAIXA) ");

			buscaMp.setNamedParameter("CODPRODMP", vo.asBigDecimal("CODPRODMP"));
			buscaMp.setNamedParameter("CONTROLEMP", ComercialUtils.trimControleEstoque(vo.asString("CONTROLEMP")));
			buscaMp.setNamedParameter("CODPRODPA", vo.asBigDecimal("CODPRODPA"));
			buscaMp.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(vo.asString("CONTROLEPA")));
			buscaMp.setNamedParameter("IDEFX", vo.asBigDecimal("IDEFX"));
			// A null origin location is sent as zero.
			buscaMp.setNamedParameter("CODLOCALORIG", vo.asBigDecimalOrZero("CODLOCALORIG"));
			buscaMp.setNamedParameter("TIPOQTD", vo.asString("TIPOQTD"));
			buscaMp.setNamedParameter("CODVOL", vo.asString("CODVOL"));
			buscaMp.setNamedParameter("FIXAQTDAPO", vo.asString("FIXAQTDAPO") == null ? "N" : vo.asString("FIXAQTDAPO"));
			buscaMp.setNamedParameter("CODLOCALBAIXA", vo.asBigDecimalOrZero("CODLOCALBAIXA"));

			ResultSet rset = buscaMp.executeQuery();
			if (rset.next() && rset.getInt(1) > 0)
				throw new Exception("'Unidade'\n" + " 'Local de Origem'\n" + " 'Local de Baixa'\n"
						+ " 'Tipo de Uso do Material'\n" + " 'Fixar qtd. apontada da MP ao editar qtd. apontada do PA'"
						+ "\n devem ser iguais para uma mesma MP dentro do processo para um mesmo PA.");
			rset.close();
		} finally {
			NativeSql.releaseResources(buscaMp);
			JdbcWrapper.closeSession(jdbc);
		}

	}

    /**
     * Unless the parameter allows editing MP lists in production, validaUltimaVersaoProcesso and
     * validaVersionamentoProdutoPAProcesso must pass. atualizaDhAlterProcessoProdutivo runs in
     * every case, including delete.
     */
    private void validaVersionamento(DynamicVO vo) throws Exception {
        boolean permitEditarListMPsEmProducao = MGECoreParameter.getParameterAsBoolean("prod.permit.edit.list.mps.producao");
        if (!permitEditarListMPsEmProducao){
            procProdHelper.validaUltimaVersaoProcesso(vo);
            procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
        }
        ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
    }
    
}
