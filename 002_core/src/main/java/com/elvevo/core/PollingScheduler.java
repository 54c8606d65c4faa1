package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.LogLevel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polling scheduler
 */
class PollingScheduler {

	// Log
	private static final String LOG = "PollingScheduler: ";
	
	// Terminal connector
	private TerminalConnector terminal;
	
	// Single threaded Scheduled executor
	private ScheduledExecutorService executor;
	
	// Scheduled future
	@SuppressWarnings("rawtypes")
	private ScheduledFuture scheduledFuture;
	
	// Poll flag
	private AtomicBoolean toPoll = new AtomicBoolean(false);
	
	// Name
	private String name;
	
	// Initial delay for first execution
	private long initDelayMillis;
	
	// Delay between end of one execution and the start of the next execution
	private long delayMillis;
	
	/**
	 * PollingScheduler constructor
	 * @param name Name of the task
	 * @param terminal Terminal connector
	 * @param initDelayMillis Initial delay for the first execution 
	 * @param delayMillis Delay between end of one execution and the start of next
	 */
	PollingScheduler(String name, TerminalConnector terminal, long initDelayMillis, long delayMillis) {
		this.name = name;
		this.terminal = terminal;
		this.initDelayMillis = initDelayMillis;
		this.delayMillis = delayMillis;
	}
	
	/**
	 * PollingScheduler scheduleWithFixedDelay
	 * @param pollingTask Polling task
	 */
	synchronized void scheduleWithFixedDelay(final PollingSchedulerTask pollingTask) {
		scheduleWithFixedDelay(pollingTask, null);
	}
	
	/**
	 * PollingScheduler scheduleWithFixedDelay
	 * @param pollingTask Polling task
	 * @param cleanupTask Cleanup task run once polling ends, may be null
	 */
	synchronized void scheduleWithFixedDelay(final PollingSchedulerTask pollingTask, final PollingSchedulerTask cleanupTask) {
		
		// A new executor is created on every call, and its thread carries the scheduler name.
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name);
			}
		});
		
		this.toPoll.set(true);
		// The task reads scheduledFuture, which is assigned only after this call returns. If an
		// early run ends polling before that, a later run does the cancelling, and it skips the
		// task because toPoll stays false. A delay of zero or less is rejected by the executor.
		scheduledFuture = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (toPoll.get()) {
					boolean taskResult = pollingTask.invoke();
					// A false result ends polling. An exception thrown by invoke instead stops
					// further runs without running cleanupTask.
					toPoll.set(taskResult);
				}
				if (!toPoll.get() && scheduledFuture != null) {
					// cancel(true) is called from inside the running task, so this thread may be
					// interrupted while cleanupTask runs.
					scheduledFuture.cancel(true);
					if (cleanupTask != null)
						cleanupTask.invoke();
				}
			}
		}, initDelayMillis, delayMillis, TimeUnit.MILLISECONDS);
	
	}
	
	/**
	 * PollingScheduler stop
	 */
	void stop() {
		terminal.log(LOG + "Stopping " + name + "...", LogLevel.LEVEL_INFO);
		boolean withError = false;
		try {
			if (executor != null) {
				// Cancels any run still scheduled before shutting the executor down. Clearing the
				// field afterwards makes a repeated stop() a no-op.
				if (scheduledFuture != null && 
						(!scheduledFuture.isCancelled() || !scheduledFuture.isDone()))
					scheduledFuture.cancel(true);
				shutdownAndAwaitTermination(executor);
				executor = null;
			}
		} catch (Exception e) {
			terminal.log(LOG + "Exception encountered: " + e.getMessage(), LogLevel.LEVEL_ERROR);
			withError = true;
			e.printStackTrace();
		}
		if (!withError) {
			terminal.log(LOG + "Scheduler stopped.", LogLevel.LEVEL_INFO);
		}
	} 
	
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
