/*
 * Loads one production plan from TGFPLP by its number and its stage rows from TGFEPL into an
 * ordered list of EtapaProducao, where each stage is also linked to its neighbours through
 * prev/next. The constructor runs buildPlanejamento and then buildEtapas, both through the shared
 * JdbcWrapper, which the inner classes also use for their own queries. Stages answer position
 * questions (current stage, before first production stage), can write fields back through the
 * entity facade, and lazily compute forecast info relative to the plan's current stage.
 * buildPlanejamentosEquivalente uses the loaded lot, company and product to build sibling plans in
 * the same way.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

public class PlanejamentoProducaoQuibasa {

	private BigDecimal codProd;
	private BigDecimal numLote;
	private BigDecimal codEmp;
	private BigDecimal qtdProduzir;
	private BigDecimal numPlan;
	/**
	 * Stays false unless set; buildPlanejamentosEquivalente sets it to true on each plan it
	 * builds.
	 */
	private boolean planEquivalente = false;
	
	/**
	 * Holds stages in the order the stage query returns rows; getEtapaAtual and getLast-based
	 * logic depend on this order.
	 */
	private LinkedList<EtapaProducao> etapas;
	
	private JdbcWrapper jdbc;
	
	public PlanejamentoProducaoQuibasa(BigDecimal numPlan, JdbcWrapper jdbc) throws Exception{
		this.numPlan = numPlan;	
		this.jdbc = jdbc;
		this.etapas = new LinkedList<EtapaProducao>();
		// If buildPlanejamento throws because the plan is missing, the stage query never runs.
		buildPlanejamento();
		buildEtapas();
	}

	private void buildPlanejamento() throws Exception{
		NativeSql quePlanejamento = new NativeSql(this.jdbc);
		quePlanejamento.appendSql(" SELECT CODPROD, NUMLOTE, CODEMP, QTDPROD FROM TGFPLP WHERE NUMPLAN = :NUMPLAN ");
		quePlanejamento.setNamedParameter("NUMPLAN", this.numPlan);
		
		ResultSet rset = quePlanejamento.executeQuery();
		// Only the first row is read, and the result set is closed on both branches before
		// returning or throwing.
		if(rset.next()){
			this.codProd = rset.getBigDecimal("CODPROD");
			this.numLote = rset.getBigDecimal("NUMLOTE");
			this.codEmp = rset.getBigDecimal("CODEMP"); 
			this.qtdProduzir = rset.getBigDecimal("QTDPROD");
			rset.close();
		}else {
			rset.close();
			throw new Exception(String.format("Planejamento: %s não encontrado", this.numPlan));
		}
	}


	/**
	 * Keeps a stage row only when TGAGRU has a row for the plan product's group and the stage's
	 * CODEST, so stages without that group link are dropped; COMPART is exposed under the alias
	 * COMPARTILHA.
	 */
	private void buildEtapas() throws Exception{
		NativeSql queEtapasPlanejamento = new NativeSql(this.jdbc);
		queEtapasPlanejamento.appendSql(" SELECT EPL.* ");
		queEtapasPlanejamento.appendSql(" \t\t,EEP.COMPART AS COMPARTILHA ");
		queEtapasPlanejamento.appendSql(" \tFROM TGFEPL EPL INNER JOIN TGFEEP EEP ON (EPL.ETAPA = EEP.CODETP AND EPL.ETAPA = EEP.CODETP) ");
		queEtapasPlanejamento.appendSql("     \t\t\t  \tINNER JOIN TGFPLP PLP ON (EPL.NUMPLAN = PLP.NUMPLAN) "); 
		queEtapasPlanejamento.appendSql(" \t \t\t\t  \tINNER JOIN TGFPRO PRO ON (PLP.CODPROD = PRO.CODPROD) "); 
		queEtapasPlanejamento.appendSql(" \t \t\t\t  \tINNER JOIN TGAGRU GRU ON (GRU.CODGPROD = PRO.CODGPROD AND GRU.CODEST = EEP.CODEST) "); 
		queEtapasPlanejamento.appendSql(" WHERE EPL.NUMPLAN = :NUMPLAN ");
		queEtapasPlanejamento.setNamedParameter("NUMPLAN", this.numPlan);
		ResultSet rsetEtapas = queEtapasPlanejamento.executeQuery();
		boolean gerouProducao = false;
		while(rsetEtapas.next()){
			EtapaProducao etapa = new EtapaProducao();
			etapa.nuEtapa = rsetEtapas.getBigDecimal("ETAPA");
			// isCQL must be set before setNomeEtapa, which reads it to prefix the name.
			etapa.isCQL = "1".equals(rsetEtapas.getString("CQL"));
			etapa.setNomeEtapa(rsetEtapas.getString("ABRVETAPA"));
			etapa.dtIni = rsetEtapas.getTimestamp("DTINI");
			etapa.dtFim = rsetEtapas.getTimestamp("DTFIM");
			etapa.numOp = rsetEtapas.getBigDecimal("NUNOTA");
			etapa.geraProducao = "S".equals(rsetEtapas.getString("GERAPROD"));
			// Only the first stage with GERAPROD 'S' in row order is marked. With rows N, S, S,
			// only the second gets isPrimeiraGeraProducao. CQL stages count here, unlike in
			// sizeGeraProducao.
			if(etapa.geraProducao && !gerouProducao){
				gerouProducao = true;
				etapa.isPrimeiraGeraProducao = true;
			}
			etapa.topProducao = rsetEtapas.getBigDecimal("TOPPROD");
			etapa.leadTime = rsetEtapas.getBigDecimal("LEADTIME");
			etapa.leadTimeTotal = rsetEtapas.getBigDecimal("LEADTIMETOT");
			etapa.leadTimeFinalizacao = rsetEtapas.getBigDecimal("LEADTIMEFIM");
			etapa.compartilhaProd = "S".equals(rsetEtapas.getString("COMPARTILHA"));
			etapa.observacao = rsetEtapas.getString("OBSERVACAO");
			// Appends to the chain, so the first stage has prev null and the last has next null.
			EtapaProducao lastEtapa = this.etapas.isEmpty() ? null : this.etapas.getLast();
			if(lastEtapa != null){
				lastEtapa.next = etapa;
				etapa.prev = lastEtapa;
			}
			this.etapas.add(etapa);
		}	
		rsetEtapas.close();
	}

	/**
	 * Finds other unfinished plans (CONCLUIDO 'N') with the same lot and company whose product
	 * shares this plan's product group. Each match is fully built through the constructor, running
	 * two more queries per row, and then flagged as equivalent. Returns an empty list when nothing
	 * matches.
	 */
	public List<PlanejamentoProducaoQuibasa> buildPlanejamentosEquivalente() throws Exception{
		LinkedList<PlanejamentoProducaoQuibasa> planejamentosEquivalentes = new LinkedList<PlanejamentoProducaoQuibasa>();
		NativeSql sqlBuscaPlanjemantosGrupoProdLote = new NativeSql(this.jdbc);
		sqlBuscaPlanjemantosGrupoProdLote.appendSql(" SELECT * ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql(" \tFROM TGFPLP PLP ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql(" WHERE PLP.NUMPLAN  <> :NUMPLAN ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\tAND PLP.NUMLOTE   = :LOTE ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\tAND PLP.CODEMP    = :CODEMP ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\tAND PLP.CONCLUIDO = 'N' ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\tAND EXISTS (SELECT 1 ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\t\t\t\t\tFROM TGFPRO PRO LEFT JOIN TGFPRO PROD2 ON (PRO.CODGPROD = PROD2.CODGPROD) ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\t\t\t\t\tWHERE PRO.CODPROD = :CODPROD ");
		// This condition requires PROD2 to match the candidate plan's product, so a row without a
		// PROD2 match from the left join never satisfies EXISTS.
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\t\t\t\t\tAND PROD2.CODPROD = PLP.CODPROD ");
		sqlBuscaPlanjemantosGrupoProdLote.appendSql("\t\t\t   )");

		sqlBuscaPlanjemantosGrupoProdLote.setNamedParameter("NUMPLAN", this.numPlan);
		sqlBuscaPlanjemantosGrupoProdLote.setNamedParameter("LOTE", this.numLote);
		sqlBuscaPlanjemantosGrupoProdLote.setNamedParameter("CODEMP", this.codEmp);
		sqlBuscaPlanjemantosGrupoProdLote.setNamedParameter("CODPROD", this.codProd);
		ResultSet result = sqlBuscaPlanjemantosGrupoProdLote.executeQuery();
		while(result.next()){
			PlanejamentoProducaoQuibasa planejamentoEquivalente = new PlanejamentoProducaoQuibasa(result.getBigDecimal("NUMPLAN"), this.jdbc);
			planejamentoEquivalente.setPlanejamentoEquivalente(true);
			planejamentosEquivalentes.add(planejamentoEquivalente);
		}
		result.close();
		return planejamentosEquivalentes;	
	}
	
	/**
	 * Returns the first stage for which isAtual holds, otherwise the last stage. getLast throws
	 * NoSuchElementException when the plan has no stages.
	 */
	public EtapaProducao getEtapaAtual() {
		for (EtapaProducao etapa : this.etapas) {
			if(etapa.isAtual())
				return etapa;
		}
		return this.etapas.getLast();		
	}
	
	/**
	 * Counts production-generating stages, skipping CQL ones. For stages (GERAPROD S, CQL), (S,
	 * normal) and (N, normal), the result is 1.
	 */
	public int sizeGeraProducao(){
		int qtd = 0;
		for (EtapaProducao etapa : this.etapas) {
			if(etapa.isCQL)
				continue;
			if(etapa.geraProducao)
				qtd++;
		}
		return qtd;
	}

	public BigDecimal getNumPlan() {
		return numPlan;
	}
	
	public BigDecimal getCodProd() {
		return codProd;
	}
	
	public BigDecimal getNumLote() {
		return numLote;
	}
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	
	public BigDecimal getQtdProduzir() {
		return qtdProduzir;
	}
	
	public boolean getIsPlanEquivalente(){
		return this.planEquivalente;
	}
	
	public void setPlanejamentoEquivalente(boolean value){
		this.planEquivalente = value;
	}
	
	/**
	 * Non-static inner class, so each stage reads numPlan and jdbc from the plan that built it.
	 */
	public class EtapaProducao{
		
		BigDecimal nuEtapa;
		String nomeEtapa;
		boolean isCQL;
		Timestamp dtIni;
		Timestamp dtFim;
		BigDecimal numOp;
		boolean geraProducao;
		boolean isPrimeiraGeraProducao;
		BigDecimal topProducao;
		BigDecimal leadTime;
		BigDecimal leadTimeTotal;
		BigDecimal leadTimeFinalizacao;
		boolean compartilhaProd;
		String observacao;
		
		EtapaProducao prev;
		EtapaProducao next;
		private InfoPrevisaoEtapaProducao info;
		
		private void setNomeEtapa(String nomeEtapa) {
			if(isCQL)
				nomeEtapa = "CQL-" + nomeEtapa;
			this.nomeEtapa = nomeEtapa;
		}

		
		public boolean hasNext(){
			return this.next != null;
		}
		
		/**
		 * A stage is current when it has started but not finished, or when it is the last stage
		 * and has finished. A middle stage with both dates set is not current.
		 */
		public boolean isAtual(){
			if((this.dtIni != null && this.dtFim == null) || (this.next == null && this.dtFim != null))
				return true;
			return false;
		}
		
		/**
		 * True only for stages that come strictly before the first production-generating stage.
		 * That stage itself and any stage after it return false.
		 */
		public boolean isAntesGerarProducao(){
			if(this.isPrimeiraGeraProducao)
				return false;
			
			EtapaProducao proximaEtapa = this.next;
			while(proximaEtapa != null){
				if(proximaEtapa.isPrimeiraGeraProducao)
					return true;
				proximaEtapa = proximaEtapa.next;
			}
			return false;
		}
	
		@Override
		public int hashCode() {
			return this.nuEtapa.intValue();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EtapaProducao other = (EtapaProducao) obj;
			if (nuEtapa == null) {
				if (other.nuEtapa != null)
					return false;
			} else if(!this.compartilhaProd || !nuEtapa.equals(other.nuEtapa))
				return false;
			return true;
		}
		
		/**
		 * Built on the first call and cached, so later calls reuse the times computed against the
		 * clock at that moment.
		 */
		public InfoPrevisaoEtapaProducao getInfoPrevisaoEtapa(){
			if(this.info == null)
				this.info = new InfoPrevisaoEtapaProducao();
			return this.info;
		}

		/**
		 * SELECT 1 always yields a non-null value, so the result is true exactly when TGFEAC has a
		 * row for this stage's numOp.
		 */
		public boolean isProducaoIniciada() throws Exception{
			NativeSql sql = new NativeSql(PlanejamentoProducaoQuibasa.this.jdbc);
			sql.appendSql(" SELECT 1 FROM TGFEAC WHERE NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", this.numOp);
			ResultSet rset = sql.executeQuery();
			if(rset.next()){
				boolean iniciada = rset.getBigDecimal(1) != null;
				rset.close();
				return iniciada;
			}
			rset.close();
			return false;
		}
		
		/**
		 * The composite key is plan number, stage number and "1" or "0" from isCQL. Only the
		 * persisted NUNOTA changes; this object's numOp keeps its loaded value.
		 */
		public void saveNotaProducao(BigDecimal nunota) throws Exception {
			PersistentLocalEntity etapaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EtapaPlanejamentoProducao", new Object[]{PlanejamentoProducaoQuibasa.this.numPlan, this.nuEtapa, this.isCQL ? "1":"0"});
			DynamicVO etapaVO = (DynamicVO) etapaEntity.getValueObject();
			etapaVO.setProperty("NUNOTA", nunota);
			etapaEntity.setValueObject((EntityVO) etapaVO);
		}
		
		/**
		 * Writes any named field of the persisted stage using the same key as saveNotaProducao,
		 * without touching this object's in-memory fields.
		 */
		public void setValue(String campo, Object value) throws Exception {
			PersistentLocalEntity etapaAtualEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EtapaPlanejamentoProducao", new Object[]{PlanejamentoProducaoQuibasa.this.numPlan, this.nuEtapa, this.isCQL ? "1":"0"});
			DynamicVO etapaAtualVO = (DynamicVO) etapaAtualEntity.getValueObject();
			etapaAtualVO.setProperty(campo, value);
			etapaAtualEntity.setValueObject((EntityVO) etapaAtualVO);
		}
		
		public class InfoPrevisaoEtapaProducao{
			int prazo;
			int previsao;
			Timestamp previsaoFim;
			int erroPlanejameno;
			
			public InfoPrevisaoEtapaProducao(){
				// prazo comes from leadTimeTotal measured from this stage's dtIni, or 0 when
				// either value is null.
				this.prazo = getPrazoPrevisao(true);
				// For a finished stage, previsaoFim is its real end and previsao stays 0, so
				// erroPlanejameno becomes -prazo.
				if(EtapaProducao.this.dtFim != null)
					this.previsaoFim = EtapaProducao.this.dtFim;
				else if(EtapaProducao.this.dtIni != null){
					this.previsao = getPrazoPrevisao(false);
					// For a started stage, the forecast end is dtIni plus leadTime in the unit
					// that TimeUtils selects with 5.
					this.previsaoFim = new Timestamp(TimeUtils.add(EtapaProducao.this.dtIni.getTime(), EtapaProducao.this.leadTime.intValue(), 5));
				}else{
					// Etapa ainda não iniciada: previsão calculada a partir da etapa atual
					EtapaProducao etapaAtual = PlanejamentoProducaoQuibasa.this.getEtapaAtual();
					// This branch needs the current stage's dtIni and the lead times to be
					// non-null.
					Timestamp tempoComLeadTime = new Timestamp(TimeUtils.add(etapaAtual.dtIni.getTime(), EtapaProducao.this.leadTimeTotal.intValue(), 5));
					this.prazo = TimeUtils.getDifference(tempoComLeadTime, TimeUtils.getNow(), false);
					Timestamp prevEtapaAtual = new Timestamp(TimeUtils.add(etapaAtual.dtIni.getTime(), etapaAtual.leadTime.intValue(), 5));
					int amount = 0;
					// amount is the current stage's remaining lead time while it is still within
					// its forecast, and 0 afterwards. With leadTime 10 and 4 elapsed, amount is 6.
					// If this stage's leadTimeTotal is 30 and the current stage's is 12,
					// previsaoFim is now plus 18 plus 6, that is now plus 24 units.
					if(System.currentTimeMillis() <= prevEtapaAtual.getTime())
						amount =  etapaAtual.leadTime.intValue() - TimeUtils.getDifference(TimeUtils.getNow(), etapaAtual.dtIni);					
					this.previsaoFim = new Timestamp(TimeUtils.add(System.currentTimeMillis(), (EtapaProducao.this.leadTimeTotal.intValue() - etapaAtual.leadTimeTotal.intValue()) + amount , 5));
					this.previsao = TimeUtils.getDifference(this.previsaoFim, TimeUtils.getNow());			
				}
				// A positive value means the forecast exceeds the planned deadline by that many
				// units.
				this.erroPlanejameno = this.previsao - this.prazo;
			}
			
			/**
			 * Uses leadTimeTotal for the deadline and leadTime for the stage's own forecast,
			 * returning 0 when the stage has not started or the chosen lead time is null.
			 */
			private int getPrazoPrevisao(boolean isPrazo) {
				BigDecimal leadTimeCalulo = isPrazo ? EtapaProducao.this.leadTimeTotal : EtapaProducao.this.leadTime;
				if(EtapaProducao.this.dtIni != null && leadTimeCalulo != null){
					Timestamp tempoComLeadTime = new Timestamp(TimeUtils.add(EtapaProducao.this.dtIni.getTime(), leadTimeCalulo.intValue(), 5));
					return TimeUtils.getDifference(tempoComLeadTime, TimeUtils.getNow(), false);
				}
				return 0;
			}		
			
		}
				
	}

	/**
	 * Returns the plan's own list, so changes made through it affect getEtapaAtual and
	 * sizeGeraProducao.
	 */
	public LinkedList<EtapaProducao> getEtapas() {
		return etapas;
	}
	
	public boolean isPlanejamentoEquivalente(){
		return this.planEquivalente;
	}
	
}
