/*
 * Stand-in for the mediation framework's collector timer: a thread that calls next.noMoreData()
 * at once and then every "period" ms (default 60000), followed by commit when it succeeded and
 * reset when it did not. stop ends the thread.
 */
package com.comnitel.sm.mediation.simple.ext;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;
import com.comnitel.sm.mediation.spi.ConfigurationItem;

import java.util.Date;

public class CollectorTimer extends CollectorModule implements Runnable {

	private static final CTLogger LOGGER = LoggingManager.getLogger(CollectorTimer.class);

	protected long period = 60000L;
	protected Date resumeTime;
	private volatile boolean running;
	private Thread thread;

	public void setCollectorConfig(ConfigurationItem cfg) {
		period = cfg.getTimeOffset("period", period);
	}

	public void setResumeTime(Date resumeTime) {
		this.resumeTime = resumeTime;
	}

	public synchronized void start() {
		running = true;
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** One round of the chain. */
	protected void tick() {
		if (next.noMoreData()) {
			next.commit();
		} else {
			next.reset();
		}
	}

	public void run() {
		while (running) {
			try {
				tick();
			} catch (RuntimeException ex) {
				LOGGER.error(ex);
				next.reset();
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
