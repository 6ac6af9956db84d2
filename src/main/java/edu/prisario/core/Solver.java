package edu.prisario.core;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import edu.prisario.result.Result;

/**
 * Runs one agent type from an agent manifest on one problem file in synchronous cycles.
 */
public class Solver {

    /**
     * Reads the manifest into descriptors by agent name.
     */
    private Map<String, AgentDescriptor> parseAgentManifest(String agentManifest) throws Exception {
        Map<String, AgentDescriptor> descriptors = new HashMap<>();
        Element root = new SAXBuilder().build(new File(agentManifest)).getRootElement();
        for (Element agent : root.getChildren("agent")) {
            AgentDescriptor descriptor = new AgentDescriptor();
            descriptor.className = agent.getAttributeValue("class");
            descriptor.method = agent.getAttributeValue("method");
            descriptors.put(agent.getAttributeValue("name"), descriptor);
        }
        return descriptors;
    }

    /**
     * Creates one agent per problem agent, runs the cycles until no message is in flight, then
     * prints the result and hands it to the listener. The booleans print each cycle's message
     * count and each message delivered.
     */
    public void solve(String agentManifest, String agentType, String problemPath, FinishedListener finishedListener,
            boolean printCycles, boolean printMessages) {
        try {
            AgentDescriptor descriptor = parseAgentManifest(agentManifest).get(agentType);
            Problem problem = new Problem(problemPath);
            SyncMailer mailer = new SyncMailer(printCycles, printMessages);
            Map<Integer, SyncAgent> agents = new TreeMap<>();
            for (int id : problem.agentIds) {
                // The class needs exactly SyncAgent's constructor signature. Each agent receives
                // the Problem's own cost map and id list.
                agents.put(id, (SyncAgent) Class.forName(descriptor.className)
                        .getConstructor(int.class, int[].class, Map.class, List.class, SyncMailer.class)
                        .newInstance(id, problem.domains.get(id), problem.costs.get(id), problem.agentIds, mailer));
            }
            // Timing covers only the cycles, not parsing or agent creation.
            long start = System.currentTimeMillis();
            // The TreeMap runs initRun in ascending id order.
            for (SyncAgent agent : agents.values()) {
                agent.initRun();
            }
            // The loop ends only after a cycle in which nothing was sent.
            while (mailer.hasMessages()) {
                mailer.agentIteratedOver(agents);
            }
            long time = System.currentTimeMillis() - start;
            Map<Integer, Integer> valueIndexes = new HashMap<>();
            for (Map.Entry<Integer, SyncAgent> agent : agents.entrySet()) {
                valueIndexes.put(agent.getKey(), agent.getValue().getValueIndex());
            }
            Result result = new Result(problem.cost(valueIndexes), mailer.getCycleCount(), mailer.getMessageCount(), time);
            System.out.println(result);
            finishedListener.onFinished(result);
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
