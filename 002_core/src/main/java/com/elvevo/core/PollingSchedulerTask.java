package com.elvevo.core;

/**
 * Task to be submitted to the polling scheduler for execution
 */
public interface PollingSchedulerTask {
	
	/**
	 * Task to invoke next polling iteration
	 * @return true if next iteration should be polled
	 */
	boolean invoke();
}
