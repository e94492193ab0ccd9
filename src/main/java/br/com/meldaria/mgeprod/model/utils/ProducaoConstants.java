package br.com.meldaria.mgeprod.model.utils;

/**
 * Several codes share a first letter (C/C2, S/S2, P/P2, A/AP), so statuses must be compared as
 * whole strings. The same code can appear in different groups, e.g. "R" is both STATUSPROC_CRIADO
 * and STATUS_EXECUCAO_REPROCESSO, and "C" is both a process status and an ALTSTATUSPROC value.
 */
public interface ProducaoConstants {
	/* Definição status dos Processos Produtivos. */
	String STATUSPROC_CRIADO = "R";
	String STATUSPROC_EM_ANDAMENTO = "A";
	String STATUSPROC_CANCELADO = "C";
	String STATUSPROC_SUSPENSO = "S";
	String STATUSPROC_CANCELANDO = "C2";
	String STATUSPROC_FINALIZADO = "F";
	String STATUSPROC_SUSPENDENDO = "S2";
	String STATUSPROC_AGUARDANDO_PLANEJAMENTO = "AP";
	String STATUSPROC_EM_PLANEJAMENTO = "P";
	String STATUSPROC_PLANEJADO = "P2";
	/* Chave de variavel de processo para guardar o ID do processo. */
	String PROCESS_VAR_IDIPROC = "IDIPROC";

	/* Chave de variavel de processo para guardar o ID do processo. */
	String PROCESS_VAR_IDPROC = "IDPROC";
	/* Chave de variavel de processo para o avaliador de fluxo. */
	String PROCESS_VAR_FLOW_EVAL = "flowEvaluator";

	/* Tipos de movimentação em Repositórios de Produção. */
	int MOVIMENTO_REPOSITORIO_ENTRADA = 1;
	/**
	 * Entry and exit carry opposite signs, +1 and -1.
	 */
	int MOVIMENTO_REPOSITORIO_SAIDA = -1;

	/* Status de andamento de uma execução de atividade de processo. */
	String STATUS_EXECUCAO_NORMAL = "N";
	String STATUS_EXECUCAO_REPROCESSO = "R";

	/**
	 * Setup modes: always, never, conditional.
	 */
	String WCP_TIPO_SETUP_SEMPRE = "S";
	String WCP_TIPO_SETUP_NUNCA = "N";
	String WCP_TIPO_SETUP_CONDICIONAL = "C";

	/* Código de alteração do status de um processo produtivo por um eveneto. */
	String ALTSTATUSPROC_MANTEM = "M";
	String ALTSTATUSPROC_ANDAMENTO = "A";
	String ALTSTATUSPROC_SUSPENSO = "S";
	String ALTSTATUSPROC_CANCELADO = "C";

	/*
	 * Propriedades adicionais para os nodes do fluxo de processo, cada uma delas
	 * tem referencia a um codigo que descreve qual sera o uso para a propriedade
	 * em questão.
	 */
	String PROPNAME_TIMER_DURATION = "time_Duration";
	String PROPNAME_ERROR_REF = "error_Ref";
	String PROPNAME_TEXT_ANNOTATION = "text";
	String PROPNAME_CALLED_ELEMENT = "called_Element";
	String PROPNAME_PROCESS_REF = "process_Ref";

	/* Código específico para identificar o ciclo de numeração de lote. */
	String NUMERO_LOTE = "L";

	/* IDs dos signals tratados no sistema. */
	String ID_SIGNAL_APONTAMENTO_PARCIAL = "sk_apontamento_parcial_pa";
	String ID_SIGNAL_ATIVIDADE_DUPLICADA = "sk_atividade_duplicada_pa";
	String ID_SIGNAL_CICLO_CONTROLE_QUALIDADE = "sk_controle_qualidade";
	String ID_SIGNAL_REPROCESSAMENTO_PARCIAL = "sk_reprocessamento_parcial";

	/* Session ID e Param Names */
	String APONTAMENTOS_DIVERGENTES_ID = "br.com.meldaria.mgeprod.apontamentos.divergentes";
	/**
	 * These session and parameter keys all share one prefix, so each must stay distinct across the
	 * module.
	 */
	String IGNORAR_APONTAMENTO_DIVERGENTES_SESSION_ID = "br.com.meldaria.mgeprod.ignorar.apontamentos.divergentes";

	String SUBSTITUICAO_PRODUTO_PA = "substituicao.produto.pa";

	String TASK_VAR_OPERCQ = "OPERCQ";
	/* Diferentes formas de pedir aprovação da Qualidade */
	String TASK_VAR_OPERCQ_OPC_AL = "T";
	/**
	 * The combined option is "T", not "AL".
	 */
	String TASK_VAR_OPERCQ_OPC_A = "A";
	String TASK_VAR_OPERCQ_OPC_L = "L";
	String TASK_VAR_OPERCQ_OPC_N = "N";

	String CONFERENCIA = "CI";
	String RECONTAGEM = "RE";

	String IGNORAR_INICIO_AUTOMATICO_OP_SESSION_ID = "br.com.meldaria.mgeprod.ignorar.inicio.automatico.op";
	String IGNORAR_REPROPORCIONALIZACAO_QTD_APONTADAMP = "br.com.meldaria.mgeprod.ignorar.reproporcionalizacao.qtd.apontada.mp";
	String DUPLICANDO_PROCESSO_PRODUTIVO = "br.com.meldaria.mgeprod.duplicando.processo.produtivo";
	String REDIMENSIONAR_LOTE_OP_PA_PERDA_EVENT_XML = "br.com.meldaria.mgeprod.redimensionar.op.pa.perda";
	String MOVIMENTAR_REPOSITORIO_AUTOMATICO = "br.com.meldaria.mgeprod.movimentar.automatico.repositorio";
	String MOVIMENTAR_REPOSITORIO_PARCIAL = "br.com.meldaria.mgeprod.movimentar.parcial.repositorio";
	String IGNORAR_PROCESSO_ALOCACAO_CENTRO_TRABALHO = "br.com.meldaria.mgeprod.ignorar.processo.alocacao.centro.trabalho";
}
