package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Controle das instâncias de processo (ordens de produção) e de sua execução no motor de fluxo.
 */
public class ControleProcessoHelper {
	private JdbcWrapper jdbc;

	public ControleProcessoHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/** IDIPROC da instância de processo cujo fluxo (IDWFLOW) é o informado. */
	public static BigDecimal getIDIPROCByIDWFLOW(String idwflow) throws Exception {
		return null; // issue 9 (shop floor)
	}

	public void deployProcesso(BigDecimal idproc) throws Exception {
		// issue 7 (launching orders)
	}

	public BigDecimal instanciaOrdemProducao(BigDecimal codplp, BigDecimal idproc, List<ItemProducaoPA> listaPA, HashMap<BigDecimal, BigDecimal> alocacoesWC,
			HashMap<BigDecimal, BigDecimal> terceiros, boolean aguardarSubOP, BigDecimal numps, BigDecimal nunota,
			HashMap<ProdutoControle, List<MaterialAlternativoBean>> materialAlternativo, BigDecimal nulop, BigDecimal seqnota, BigDecimal seqop) throws Exception {
		return null; // issue 7 (launching orders)
	}

	public void iniciaOrdemDeProducao(BigDecimal idiproc) throws Exception {
		// issue 9 (shop floor)
	}

	public void cancelarOrdemDeProducao(BigDecimal idiproc, ServiceContext ctx) throws Exception {
		// issue 8 (production orders)
	}

	public void atualizaStatusProcesso(BigDecimal idiproc, String status) throws Exception {
		// issue 9 (shop floor)
	}

	public void registraFimDeProcesso(BigDecimal idiproc, Timestamp dhFinal) throws Exception {
		// issue 9 (shop floor)
	}

	/** Produtos acabados a produzir (ProdutoAcabadoAProduzir) da instância de processo. */
	public Collection<DynamicVO> getPAsInstanciaProcesso(BigDecimal idiproc) throws Exception {
		return new ArrayList<DynamicVO>(); // issue 9 (shop floor)
	}

	public BigDecimal getCodEmpInstanciaProcesso(BigDecimal idiproc) throws Exception {
		return null; // issue 9 (shop floor)
	}
}
