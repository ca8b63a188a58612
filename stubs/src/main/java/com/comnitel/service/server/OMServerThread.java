/*
 * Stand-in for the process-management host's operations server thread: a daemon thread that
 * stays up between start and shutdown, answering nothing.
 */
package com.comnitel.service.server;

public class OMServerThread extends Thread {

	private volatile boolean running = true;

	public OMServerThread() {
		super("OMServerThread");
		setDaemon(true);
	}

	public void run() {
		synchronized (this) {
			while (running) {
				try {
					wait();
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}

	public synchronized void shutdown() {
		running = false;
		notifyAll();
	}
}
