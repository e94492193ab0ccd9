/*
 * Lists the validation errors of a production process definition. Each constant carries a code
 * string, a descricao string and a NivelErro level, all fixed when the constant is built and
 * exposed only through getters. Every constant here is declared with NivelErro.ERRO, so getNivel
 * returns ERRO for all of them. Each code appears on exactly one constant, so a code string leads
 * back to a single entry. The codes start at E000 and rise, with occasional gaps.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum ErroProcessoProdutivo {
	ERRO_DESCONHECIDO("E000", "errNaoDefinido", NivelErro.ERRO),
	ERRO_PA_NAO_INFOMADO("E001", "errProcesoSemPA", NivelErro.ERRO), 
	ERRO_SEM_FLUXOS_TRANSF_PARCIAL("E002", "errNenhumFluxoTransferenciaParcial", NivelErro.ERRO),
	ERRO_SEM_NOTA_PRODUCAO("E003", "errProcessoSemNotaProducao", NivelErro.ERRO),
	ERRO_TRANSF_PARCIAL_SEM_REPOSITORIO("E004", "errRepositorosTransferenciaParcial", NivelErro.ERRO),
	ERRO_NAO_EXECUTAVEL("E005", "errProcessoNaoExecutavel", NivelErro.ERRO),
	ERRO_ORIGEM_INVALIDA("E006", "errSemAtributoOrigem", NivelErro.ERRO), 
	ERRO_DESTINO_INVALIDO("E007", "errSemAtributoDestino", NivelErro.ERRO), 
	ERRO_MULTIPLOS_INICIOS("E008", "errMultiplosEventosInicio", NivelErro.ERRO),
	ERRO_INICIO_INVALIDO("E009", "errDefinicaoEventoInicioInvalida", NivelErro.ERRO),
	ERRO_MULTIPLOS_FLUXOS_TRANSF_PARCIAL("E010", "errMultiplosFluxosTransferenciaParcial", NivelErro.ERRO),
	ERRO_REPOSITORIO_SEM_INICIALIZACAO("E011", "errProcessoSemInicializacaoRepo", NivelErro.ERRO),
	ERRO_REPOSITORIO_INICIAL_NAO_UTILIZADO("E012", "errRepositorioInicialNaoUsado", NivelErro.ERRO),
	ERRO_NENHUMA_ATIVIDADE_CONFIGURADA_TERCEIRO("E013", "errNenhumaAtividadeConfiguradaTerceiro", NivelErro.ERRO),
	ERRO_NENHUM_TERCEIRO_CONFIGURADO_ATIVIDADE("E014", "errNenhumTerceiroConfiguradoAtividade", NivelErro.ERRO),
	ERRO_PROCESSO_NAO_TERCEIRIZADO_COM_ATIVIDADES_TERCEIRIZADAS("E015", "errProcessoNaoTercComAtividadesTerc", NivelErro.ERRO),
	ERRO_PROCESSO_ATIVIDADE_VINCULADA_CONTROLE_QUALIDADE_SEM_IDCCQ("E016", "errProcessoAtividadeVinculadoControleQualidadeSemIccq", NivelErro.ERRO),
	ERRO_PROCESSO_NAO_TERCEIRIZADO_OPERACOES_ESTOQUE_TERCEIRIZADAS("E017", "errProcessoNaoTercComOperacoesTerc", NivelErro.ERRO),
	ERRO_PROCESSO_SEM_TIPO_OPERACAO_LAUDO_AMOSTRAGEM("E018", "errProcessoSemTipoOperacaoLaudoAmostragem", NivelErro.ERRO),
	ERRO_PROCESSO_SEM_ATIDADE_CONCLUINDO_CICLO("E019", "errProcessoSemAtividadeConcluindoCiclo", NivelErro.ERRO),
	ERRO_MULTIPLOS_PROCESSOS_PADRAO("E020", "errProdutoAcabadoOcorreEmDiversosProcessosPadrao", NivelErro.ERRO),
	ERRO_ELEMENTOS_NAO_SUPORTADOS("E021", "errElementosNaoSuportados", NivelErro.ERRO),
	ERRO_PROCESSO_ATIVIDADE_VALIDA_CICLO_DEVE_POSSUI_ATIVIDADE_CONTROLE_QUALIDADE("E022", "erroAtividadeValidaCilcoSemAtividadeControleQualidade", NivelErro.ERRO),
	ERRO_LISTA_MPS_VOLUME_LOCAL_ORIGEM_TIPO_USO_MATERIAL_DUPLICADO("E023", "erroListaMpsVolumeLocalOrigTipoUsoMaterialDuplicado", NivelErro.ERRO),
	ERRO_ATIVIDADE_COM_CICLO_CONTROLE_QUALIDADE_SEM_EXEC_OPER_CQ("E024", "erroAtividadeComCicloControlQualSemOperControlQualidade", NivelErro.ERRO),
	ERRO_ALOCACAO_PADRAO_WORK_CENTER("E025", "erroAlocacaoWorkCenterSemCentroTrabalhoPadraoCategoria", NivelErro.ERRO),
	ERRO_CONFIGURACAO_MPS_ALTERNATIVAS_DIVERGENTES("E026", "erroConfiguracaoMpsAlternativasDivergentes", NivelErro.ERRO),
	ERRO_CONFIGURACAO_LISTA_SUBPRODUTOS("E027", "erroConfiguracaoListaSubprodutos", NivelErro.ERRO),
	/**
	 * The codes jump from E027 to E030 here. A new constant must take a code that no other
	 * constant uses, so that a code still maps back to one entry.
	 */
	ERRO_LIBERACAO_WORK_CENTER_ATIVIDADE("E030", "erroLiberacaoWorkCenterSemConfiguracaoNaAtividade", NivelErro.ERRO),
	ERRO_EVENTO_CCQ_SEM_SAIDA("E031", "erroEventoCCQSemSaida", NivelErro.ERRO), 
	/**
	 * The list ends with the semicolon after this constant, the highest code, E032. A constant
	 * added after it must move the semicolon.
	 */
	ERRO_ALOCACAO_ANTECIPADO_WORK_CENTER("E032", "erroAlocacaoWorkCenterSemCentroTrabalhoAntecipadoCategoria", NivelErro.ERRO);

	private final String codigo;
	private final String descricao;
	private final NivelErro nivel;

	/**
	 * The argument named tipo is stored as nivel, which is the value getNivel returns.
	 */
	private ErroProcessoProdutivo(String codigo, String descricao, NivelErro tipo) {
		this.codigo = codigo;
		this.descricao = descricao;
		this.nivel = tipo;
	}

	/**
	 * Returns the "Ennn" string given at declaration; ERRO_DESCONHECIDO gives "E000".
	 */
	public String getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public NivelErro getNivel() {
		return nivel;
	}

}
