package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

/**
 * Utilitário para tratamento de dados relaciondos a lista de materiais.
 */
public class ListaMateriaisUtils {

	/**
	 * Retorna a consolidação dos TPRLMP para uma matéria-prima informada.
	 * 
	 * @param codProdPA    Código do produto produto acabado.
	 * @param controlePA   Controle do produto acabado.
	 * @param codProdMP    Código da matéria-prima.
	 * @param controleMP   Controle da matéria-prima.
	 * @param codVolMP     Unidade de medida da matéria-prima.
	 * @param idEfx        Identificador da atividade.
	 * @param jdbc         JdbcWrapper.
	 * @return VO ListaMateriasAtividade.
	 * @throws Exception
	 */
	public static DynamicVO buscaMateriaPrima(BigDecimal codProdPA, String controlePA, BigDecimal codProdMP, String controleMP, String codVolMP, BigDecimal idEfx,
			JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(ListaMateriaisUtils.class, "ListaMateriaisUtils_queBuscaTPRLMP.sql");
			sql.setNamedParameter("CODPRODPA", codProdPA);
			sql.setNamedParameter("CODPRODMP", codProdMP);
			// Empty controls are sent as null.
			sql.setNamedParameter("CONTROLEPA", StringUtils.getEmptyAsNull(controlePA));
			sql.setNamedParameter("CONTROLEMP", StringUtils.getEmptyAsNull(controleMP));
			// A null activity is sent as zero.
			sql.setNamedParameter("IDEFX", BigDecimalUtil.getValueOrZero(idEfx));
			sql.setNamedParameter("CODVOLMP", codVolMP);
			ResultSet rset = sql.executeQuery();

			DynamicVO tprlmpVO = null;
			// Only the first row is used. Which row comes first depends on the ordering in the SQL
			// file.
			if (rset.next()) {
				tprlmpVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ListaMateriaisAtividade",
						new Object[] { rset.getBigDecimal("IDEFX"), rset.getBigDecimal("SEQMP") });
			}
			rset.close();

			return tprlmpVO;

		} finally {
			// Releases the query resources even when the query or the VO lookup throws.
			NativeSql.releaseResources(sql);
		}
	}
	
	
	/**
	 * Valida se a unidade de media esta cadastrada para a matéria-prima.
	 * 
	 * @param codProdMP    Código do produto matéria-prima.
	 * @param controleMP   Controle da matéria-prima.
	 * @param codVol	   Unidade de medida.
	 * @throws Exception   Erro de execução.
	 */
	public static void validarUnidadeMateriaPrima(BigDecimal codProdMP, String controleMP, String codVol) throws Exception{
		 EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		 DynamicVO produtoMPVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", codProdMP);		 
		 // When codVol is the product's own unit, no lookup is made. Otherwise the unit must exist
		 // as an alternative unit for the trimmed control. If it doesn't and a control was given,
		 // an alternative unit stored with a blank control " " also counts.
		 if(!produtoMPVO.asString("CODVOL").equals(codVol)){
			 boolean unidadeEncontrada = true;
			 try{
				 entityFacade.findEntityByPrimaryKey("VolumeAlternativo", new Object [] {codProdMP, codVol, ComercialUtils.trimControleEstoque(controleMP)});
			 }catch(FinderException ex){
				 unidadeEncontrada = false;
				 if(StringUtils.getEmptyAsNull(controleMP) != null){
					 try{
						 entityFacade.findEntityByPrimaryKey("VolumeAlternativo", new Object [] {codProdMP, codVol, " "});
						 unidadeEncontrada = true;
					 }catch(FinderException ex2){}
				 }
			 }
			 if(!unidadeEncontrada){
				 // Also thrown when the control is empty and no alternative unit exists.
				 throw new IllegalStateException("Unidade de medida '"+codVol +"' não cadastrada para a matéria-prima "+codProdMP);
			 }
		 }		
	}

}
