/*
 * Two states of a conference: in progress or not started.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum StatusConferencia {
	EM_ANDAMENTO, NAO_INICIADA
}
