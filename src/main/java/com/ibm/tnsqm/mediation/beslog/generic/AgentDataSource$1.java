/*
 * Package-private class with no members, fields or methods.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

class AgentDataSource$1 {
}
