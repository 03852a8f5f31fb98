package com.fennevel.ssgen.commonobjc.quotes;

/**
 * Contract for a gate that can be started and stopped and reports its readiness and activity.
 */
public interface SyncGate {

	public boolean isReady();
	
	public boolean isActive();
	
	public void start();
	
	public void stop();

	
}
