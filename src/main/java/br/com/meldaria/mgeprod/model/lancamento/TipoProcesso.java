package br.com.meldaria.mgeprod.model.lancamento;

/**
 * Tipos de processo para o lançamento de produção.
 *
 */
public enum TipoProcesso {
	/**
	 * Only these two kinds of process exist for a production posting.
	 */
	DESMONTE, PRODUCAO
}
