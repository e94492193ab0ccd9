/*
 * Keeps a per-thread chain of calls so code running inside a wrapped engine service call can queue
 * actions to run after that call returns normally. The service proxy creates a call, makes it
 * current, invokes the service, runs the queued actions, then unregisters, which restores the
 * enclosing call when calls nest.
 */
package br.com.meldaria.mgeprod.model.engine;

import java.util.ArrayList;
import java.util.Collection;

import org.activiti.engine.ProcessEngine;

public class CurrentActivitiCall {

	private static ThreadLocal<CurrentActivitiCall> current = new ThreadLocal<CurrentActivitiCall>();

	public static interface PostAction {
		public void doAction(ProcessEngine pe);
	}
	
	private Collection<PostAction> postActions = new ArrayList<PostAction>();
	
	private ProcessEngine pe;
	private CurrentActivitiCall oldCall;
	
	CurrentActivitiCall(ProcessEngine pe) {
		this.pe = pe;
	}
	
	void makeCurrent() {
		oldCall = current.get();
		current.set(this);
	}
	
	/**
	 * Drops the current call and puts back the one it replaced, or leaves the thread empty.
	 */
	static void unregistry() { 
		CurrentActivitiCall call = current.get();
		current.remove();
		if (call != null && call.oldCall != null) {
			current.set(call.oldCall);
		}
	}
	
	/**
	 * Works only inside a wrapped service call on the same thread; otherwise it throws.
	 */
	public static void addPostAction(PostAction pa) {
		CurrentActivitiCall call = current.get();
		if (call == null) {
			throw new IllegalStateException("No CurrentActivitiCall registered on this thread");
		}
		call.postActions.add(pa);
	}
	
	void callPostActions() {
		for (PostAction pa : postActions) {
			pa.doAction(pe);
		}
	}
}
