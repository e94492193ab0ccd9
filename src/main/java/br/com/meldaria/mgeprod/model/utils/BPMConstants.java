package br.com.meldaria.mgeprod.model.utils;

/**
 * Contem as constantes do BPM em relação ao padrão de
 * identificação do Activiti e o CustomBPM
 */
public class BPMConstants {
	
	/**
	 * Constantes para as atividades (tasks).
	 */
	public interface Task {
		/** User Task. */
		int USER = 1101;
		/** Manual Task. */
		int MANUAL = 1102;
		/** Service Task */
		int SERVICE = 1103;
		/** eMail Task. */
		int EMAIL = 1104;
		/** Receive task. */
		int RECEIVE = 1105;
		/** Script Task. */
		int SCRIPT = 1106;
		/** Task de Subprocesso. */
		int SUB_PROCESS = 1201;
		/** Task de Chamada de um Processo. */
		int CALL_PROCESS = 1202;
		/** Setup. */
		int SETUP = 1109;
		/** Cleanup. */
		int CLEANUP = 1110;
		/** Pre-Processing. */
		int PRE_PROCESSING = 1111;
	}

	/**
	 * Constantes para pools e raias (Lanes).
	 */
	public interface Collaboration {
		/** Pool do processo do WF. */
		int POOL = 4101;
		/** Raia (lane). */
		int LANE = 4102;
	}

	/**
	 * Constantes para o artefatos do process flow. 
	 * (<i>Artifacts</i>)
	 */
	public interface Artifact {
		/** Anotação manual. */
		int TEXT_ANNOTATION = 6101;
		/** Link para uma anotação. */
		int ASSOCIATION = 6102;
	}

	/**
	 * Constantes para o fluxo de operação. (<i>Flow Objects</i>)
	 */
	public interface Flow {
		/**
		 * Values group by thousands: 1xxx tasks, 2xxx gateways, 3xxx events (31xx start, 32xx end,
		 * 33xx intermediate and custom), 4xxx collaboration, 5xxx flow, 6xxx artifacts.
		 */
		int SEQUENCE = 5101;
	}

	/**
	 * Constantes para os gateways.
	 */
	public interface Gateway {
		/** Gateway Exclusivo (sai por apenas um dos links). */
		int EXCLUSIVE = 2101; 
		/** Gateway Inclusivo (pode sair por mais de uma conexão). */
		int INCLUSIVE = 2201; 
		/** Gateway Paralelo (vai para todas as opções de saída). */
		int PARALLEL = 2301;
	}

	/**
	 * Constantes para o eventos. (<i>Events</i>)
	 */
	public interface Event {
		/** Start None event. */
		int START_NONE = 3101; 
		/** Start Message event. */
		int START_MESSAGE = 3102;
		/** Start Timer event. */
		int START_TIMER = 3103; 
		/** Start Signal event. */
		int START_SIGNAL = 3104; 
		
		/** End None event. */
		int END_NONE = 3201; 
		/** End Message event. */
		int END_MESSAGE = 3202; 
		/** End Signal event. */
		int END_SIGNAL = 3203; 
		/** End Terminate event. */
		int END_TERMINATE = 3204;
		
		/** Catch Message event. */
		int CATCH_MESSAGE = 3301; 
		/** Throw Message event. */
		int THROW_MESSAGE = 3302; 
		/** Timer event. */
		int TIMER = 3303;
		/** Catch Signal event. */
		int CATCH_SIGNAL = 3304; 
		/** Throw Signal event. */
		int THROW_SIGNAL = 3305; 
		/** Cancel event. */
		int CANCEL = 3306; 
		/** Error event. */
		int ERROR = 3307; 
		/** Catch Conditional event. */
		int CATCH_CONDITIONAL = 3308; 
		/** Throw Conditional event. */
		int THROW_CONDITIONAL = 3309;
		
		/** Evento de 'Apontamento Parcial'. */
		int APONTAMENTO_PARCIAL = 3310;
		/** Evento de 'Reprocessar Parcial'. */
		int REPROCESSO_PARCIAL = 3311;
		
		/** Evento de Ciclo de Controle de Qualidade. */
		int CICLO_CONTROLE_QUALIDADE = 3312;
		/** Evento de atividade duplicada. */
		int ATIVIDADE_DUPLICADA = 3313;
		/** Evento de aguardar PI. */
		int AGURADAR_PI = 3314;
	}
	
}
