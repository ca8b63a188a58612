package com.ibm.tnsqm.mediation.beslog.generic;

public interface EventListener {
	
	public enum Type {
		GENERAL, USER
	};

	/**
	 * Each listener reports whether it is GENERAL or USER.
	 */
	Type getType();
	
	/**
	 * Processes the given event.
	 * 
	 * @param event
	 * @return If true then the event has been processed and should go no further.
	 * If false the event should be passed to next processor in the chain 
	 */
	boolean process(Event event);
}
