/*
 * Stand-in for the mediation framework's connection factory: opens a connection for a request.
 */
package com.comnitel.connector.spi;

import com.comnitel.connector.ConnectionException;
import com.comnitel.net.ftp.common.connector.FTPConnectionRequest;

public interface ConnectionFactory {

	Object getConnection(FTPConnectionRequest request) throws ConnectionException;
}
