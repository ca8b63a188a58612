/*
 * Stand-in for the mediation framework's socket connector settings: host, protocol, port,
 * timeout (ms, 0 for none), and a description that names the service in the framework's logs.
 */
package com.comnitel.connector.config;

public class SocketConnectorConfiguration {

	private String host;
	private String protocolName;
	private int port;
	private String serviceDescription;
	private int timeout;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setServiceDescription(String serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
