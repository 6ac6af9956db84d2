/*
 * Declares one callback that receives a map from integer keys to SyncAgent instances.
 */
package edu.prisario.core;

import java.util.Map;

public interface AgentIteratedOverListener {
    public void agentIteratedOver(Map<Integer, SyncAgent> agentMap);
}
