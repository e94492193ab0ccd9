// Stand-in for the host: ends a service call on purpose after it added a client event (a
// question to the user). The call is rolled back and the client gets its events, not an error.
package br.com.meldaria.ws;

public class ServiceCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceCanceledException() {
		super();
	}
}
