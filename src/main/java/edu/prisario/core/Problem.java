/*
 * Reads an XML problem file into agent ids, domains and cost tables for binary constraints. The
 * constructor resolves names in stages: agent names to ids, domain names to value ranges, variable
 * names to their agent's id, relation names to their tuple text, and then each constraint's two
 * variables and relation into a cost table stored in both directions. cost then sums these tables
 * over a full assignment of value indexes.
 */
package edu.prisario.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A problem file of binary constraints, read into the agents' ids, domains and pairwise cost
 * tables; the constraints on one pair are summed.
 */
public class Problem {
    /**
     * Sorted ascending once all agents are read.
     */
    public List<Integer> agentIds = new ArrayList<>();
    public Map<Integer, int[]> domains = new HashMap<>();
    /**
     * Agent id to neighbour id to cost table, indexed [agent's value index][neighbour's value index].
     */
    public Map<Integer, Map<Integer, int[][]>> costs = new TreeMap<>();

    public Problem(String path) throws JDOMException, IOException {
        Element root = new SAXBuilder().build(new File(path)).getRootElement();
        Map<String, Integer> agentIdByName = new HashMap<>();
        for (Element agent : root.getChild("agents").getChildren("agent")) {
            int id = Integer.parseInt(agent.getAttributeValue("id"));
            agentIdByName.put(agent.getAttributeValue("name"), id);
            agentIds.add(id);
            costs.put(id, new TreeMap<>());
        }
        Collections.sort(agentIds);
        Map<String, int[]> domainByName = new HashMap<>();
        for (Element domain : root.getChild("domains").getChildren("domain")) {
            // A domain's text is a range such as 1..3, read as the values 1, 2, 3 in order.
            String[] bounds = domain.getTextTrim().split("\\.\\.");
            int first = Integer.parseInt(bounds[0]);
            int[] values = new int[Integer.parseInt(bounds[1]) - first + 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = first + i;
            }
            domainByName.put(domain.getAttributeValue("name"), values);
        }
        Map<String, Integer> agentIdByVariable = new HashMap<>();
        for (Element variable : root.getChild("variables").getChildren("variable")) {
            int id = agentIdByName.get(variable.getAttributeValue("agent"));
            agentIdByVariable.put(variable.getAttributeValue("name"), id);
            // Each variable sets the domain of its agent, so a second variable on the same agent
            // replaces the first one's domain.
            domains.put(id, domainByName.get(variable.getAttributeValue("domain")));
        }
        Map<String, String> tuplesByRelation = new HashMap<>();
        for (Element relation : root.getChild("relations").getChildren("relation")) {
            tuplesByRelation.put(relation.getAttributeValue("name"), relation.getTextTrim());
        }
        for (Element constraint : root.getChild("constraints").getChildren("constraint")) {
            String[] scope = constraint.getAttributeValue("scope").trim().split("\\s+");
            // Only the first two names of the scope are read, so every constraint is taken as
            // binary.
            int first = agentIdByVariable.get(scope[0]);
            int second = agentIdByVariable.get(scope[1]);
            int[] firstDomain = domains.get(first);
            int[] secondDomain = domains.get(second);
            // computeIfAbsent reuses a table already made for this pair, so further constraints on
            // it add their costs in; the transposed copy lets either agent index by its own value
            // first.
            int[][] table = costs.get(first).computeIfAbsent(second, k -> new int[firstDomain.length][secondDomain.length]);
            int[][] transposed = costs.get(second).computeIfAbsent(first, k -> new int[secondDomain.length][firstDomain.length]);
            for (String tuple : tuplesByRelation.get(constraint.getAttributeValue("reference")).split("\\|")) {
                // Each tuple is a cost, a colon, then the two values.
                String[] costAndValues = tuple.trim().split(":");
                String[] values = costAndValues[1].trim().split("\\s+");
                // Values become indexes from the domain's first value: with domain 1..3, the tuple
                // value 2 lands at index 1.
                int i = Integer.parseInt(values[0]) - firstDomain[0];
                int j = Integer.parseInt(values[1]) - secondDomain[0];
                int cost = Integer.parseInt(costAndValues[0].trim());
                table[i][j] += cost;
                transposed[j][i] += cost;
            }
        }
    }

    /**
     * The total cost of an assignment of value indexes, each constraint counted once.
     */
    public long cost(Map<Integer, Integer> valueIndexes) {
        long cost = 0;
        for (int id : agentIds) {
            for (Map.Entry<Integer, int[][]> neighbour : costs.get(id).entrySet()) {
                // Each pair is stored under both agents, so it is counted only from the agent with
                // the smaller id; valueIndexes needs an entry for every agent that has a
                // constraint.
                if (neighbour.getKey() > id) {
                    cost += neighbour.getValue()[valueIndexes.get(id)][valueIndexes.get(neighbour.getKey())];
                }
            }
        }
        return cost;
    }
}
