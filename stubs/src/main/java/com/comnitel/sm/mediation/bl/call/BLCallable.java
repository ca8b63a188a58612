/*
 * Stand-in for the mediation framework's business-logic callable, a type that pipes hand back.
 */
package com.comnitel.sm.mediation.bl.call;

public interface BLCallable {
}
