// Stand-in for the host: a signal a running service sends to the client of its conversation
// (e.g. that a long step started or ended).
package br.com.meldaria.ws.conversation;

public class ConversationSignal {

	private final String name;

	public ConversationSignal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
