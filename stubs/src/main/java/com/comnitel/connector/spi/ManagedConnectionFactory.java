/*
 * Stand-in for the mediation framework's managed connection factory: hands out the factory that
 * opens connections.
 */
package com.comnitel.connector.spi;

import com.comnitel.connector.ConnectionException;

public interface ManagedConnectionFactory {

	ConnectionFactory getConnectionFactory() throws ConnectionException;
}
