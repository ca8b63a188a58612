/*
 * Stand-in for the process-management host: loads the provider class named by the first
 * argument, calls init and start, waits for the end of standard input, then calls shutdown.
 * Usage: ProcessHost <provider class> [args...]
 */
package com.comnitel.bootstrap.spi;

import com.comnitel.om.discovery.SessionRegistry;
import com.comnitel.processmgmt.process.provider.PmgtProcessProvider;

import java.util.Arrays;

public class ProcessHost {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage : ProcessHost <provider class> [args...]");
			System.exit(-1);
		}
		PmgtProcessProvider provider = (PmgtProcessProvider) Class.forName(args[0]).getConstructor().newInstance();
		SessionRegistry registry = new SessionRegistry();
		provider.init(new ProcessController(args[0], registry), Arrays.copyOfRange(args, 1, args.length));
		provider.start();
		System.out.println("Provider started, sessions: " + registry.getDefaultSessions());
		while (System.in.read() >= 0) {
			// wait for the end of input
		}
		provider.shutdown();
		System.out.println("Provider stopped, sessions: " + registry.getDefaultSessions());
	}
}
