// Stand-in for the host: the context of one service request. The runner builds it with the
// request's <requestBody> (or the JSON body) and the user, binds it to the thread for the call
// (makeCurrent / unbindCurrent), and then answers with the response body element, the JSON
// response, the client events and the conversation signals the service left in it.
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.conversation.ConversationHandler;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import com.google.gson.JsonObject;

public class ServiceContext {

	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

	private final Element requestBody;
	private final JsonObject jsonRequestBody;
	private final AuthenticationInfo autentication;
	private final Element bodyElement = new Element("responseBody");
	private final List<ClientEvent> clientEvents = new ArrayList<ClientEvent>();
	private final ConversationHandler conversationHandler = new ConversationHandler();
	private JsonObject jsonResponse;

	/** A request with an XML body: requestBody is the &lt;requestBody&gt; element. */
	public ServiceContext(Element requestBody, AuthenticationInfo autentication) {
		this.requestBody = requestBody;
		this.jsonRequestBody = null;
		this.autentication = autentication;
	}

	/** A request with a JSON body: the object under "requestBody". */
	public ServiceContext(JsonObject jsonRequestBody, AuthenticationInfo autentication) {
		this.requestBody = new Element("requestBody");
		this.jsonRequestBody = jsonRequestBody;
		this.autentication = autentication;
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	/** Binds this context and its user to the current thread. */
	public ServiceContext makeCurrent() {
		CURRENT.set(this);
		if (autentication != null) {
			autentication.makeCurrent();
		} else {
			AuthenticationInfo.unbindCurrent();
		}
		return this;
	}

	/** Releases the context and the user bound to the current thread. */
	public static void unbindCurrent() {
		CURRENT.remove();
		AuthenticationInfo.unbindCurrent();
	}

	public Element getRequestBody() {
		return requestBody;
	}

	/** The response body; services add their answer to it. */
	public Element getBodyElement() {
		return bodyElement;
	}

	public AuthenticationInfo getAutentication() {
		return autentication;
	}

	public JsonObject getJsonRequestBody() {
		return jsonRequestBody;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

	/** An event for the client; content may be null. */
	public void addClientEvent(String id, Element content) {
		clientEvents.add(new ClientEvent(id, content));
	}

	public List<ClientEvent> getClientEvents() {
		return clientEvents;
	}

	public ConversationHandler getConversationHandler() {
		return conversationHandler;
	}

	public static class ClientEvent {
		private final String id;
		private final Element content;

		public ClientEvent(String id, Element content) {
			this.id = id;
			this.content = content;
		}

		public String getId() {
			return id;
		}

		public Element getContent() {
			return content;
		}
	}
}
