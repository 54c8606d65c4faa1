package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.LogLevel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Async executor that runs submitted tasks after a given delay on a
 * scheduled thread pool created at construction time.
 */
public class AsyncExecutor {

	// Log
	private static final String LOG = "AsyncExecutor: ";
		
	// Terminal connector
	private TerminalConnector terminal;
	
	// Scheduled thread pool executor
	private ScheduledExecutorService executor;
	
	// Name
	private String name;
		
	/**
	 * AsyncExecutor constructor
	 * @param name Name of the Executor
	 * @param terminal Terminal connector
	 * @param numOfThreads Number of threads in the pool
	 */
	AsyncExecutor(String name, TerminalConnector terminal, int numOfThreads) {
		this.name = name;
		this.terminal = terminal;
		// A negative thread count makes the pool factory throw here.
		executor = Executors.newScheduledThreadPool(numOfThreads);
	}
	
	/**
	 * Submit the task to the scheduled executor
	 * @param runnable Runnable
	 * @param delayInMillis Delay time in millis
	 */
	synchronized void schedule(Runnable runnable, long delayInMillis) {
		try {
			// Any failure, such as rejection after shutdown or the executor already cleared by
			// stop(), is only logged and the task never runs.
			executor.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			terminal.log(LOG + name + " Exception encountered while scheduling a task - " + e.getMessage(), LogLevel.LEVEL_ERROR);
		}		
	}
	
	/**
	 * Submit the callable task to the scheduled executor
	 * @param task Callable task
	 * @param delayInMillis Delay time in millis
	 * @return Future of the task, or null if scheduling failed
	 */
	synchronized ScheduledFuture<Boolean> scheduleCancellableTask(Callable<Boolean> task, long delayInMillis) {
		try {
			 // Returns null rather than throwing when scheduling fails, including after stop() has
			 // cleared the executor, so callers must check for null before using the future.
			 return executor.schedule(task, delayInMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			terminal.log(LOG + name + " Exception encountered while scheduling a task - " + e.getMessage(), LogLevel.LEVEL_ERROR);
			return null;
		}
	}
	
	/**
	 * Async task stop to release resources
	 */
	void stop() {
		terminal.log(LOG + "Stopping " + name + "...", LogLevel.LEVEL_INFO);
		boolean withError = false;
		try {
			if (executor != null) {
				shutdownAndAwaitTermination(executor);
				// Clearing the field makes a repeated stop() a no-op.
				executor = null;
			}
		} catch (Exception e) {
			terminal.log(LOG + name + "Exception encountered: " + e.getMessage(), LogLevel.LEVEL_ERROR);
			withError = true;
			e.printStackTrace();
		}
		if (!withError) {
			terminal.log(LOG + name + "AsyncExecutor stopped.", LogLevel.LEVEL_INFO);
		}
	} 
	
	 /**
	  * Blocks the caller for up to about 20 seconds: 10 s for running tasks to finish, then 10 s
	  * more after interrupting them.
	  */
	 private void shutdownAndAwaitTermination(ExecutorService pool) {
		   pool.shutdown(); // Disable new tasks from being submitted
		   try {
		     // Wait a while for existing tasks to terminate
		     if (!pool.awaitTermination(10000L, TimeUnit.MILLISECONDS)) {
		       pool.shutdownNow(); // Cancel currently executing tasks
		       // Wait a while for tasks to respond to being cancelled
		       if (!pool.awaitTermination(10000L, TimeUnit.MILLISECONDS))
		           System.err.println("Pool did not terminate");
		     }
		   } catch (InterruptedException ie) {
		     // (Re-)Cancel if current thread also interrupted
		     pool.shutdownNow();
		     // Preserve interrupt status
		     Thread.currentThread().interrupt();
		   }
		 }
	    
}
