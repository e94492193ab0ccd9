// Stand-in for the host: the conversation of one service call, kept in memory. Signals sent to
// the client are collected in order (the runner answers them as client events), and the state
// data holds the call's progress values; save() publishes a copy of them.
package br.com.meldaria.ws.conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationHandler {

	private final List<ConversationSignal> signals = new ArrayList<ConversationSignal>();
	private final StateData stateData = new StateData();

	public void sendClientSignal(ConversationSignal signal) {
		signals.add(signal);
	}

	public List<ConversationSignal> getSignals() {
		return signals;
	}

	public StateData getStateData() {
		return stateData;
	}

	public static class StateData {
		private final Map<String, Object> values = new HashMap<String, Object>();
		private Map<String, Object> saved = new HashMap<String, Object>();

		public Object get(String name) {
			return values.get(name);
		}

		public void set(String name, Object value) {
			values.put(name, value);
		}

		public synchronized void save() {
			saved = new HashMap<String, Object>(values);
		}

		/** The values as of the last save. */
		public synchronized Map<String, Object> getSaved() {
			return new HashMap<String, Object>(saved);
		}
	}
}
