package edu.prisario.algorithms.rmbdpop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import edu.prisario.core.ContinuousNDimData;
import edu.prisario.core.Message;
import edu.prisario.core.SyncAgent;
import edu.prisario.core.SyncMailer;

/**
 * Memory-bounded DPOP: a DFS pseudo-tree, labels with cycle-cut sets, UTIL tables of at most K
 * dimensions built under contexts by distributed enumeration, then VALUE propagation. Costs are
 * minimised.
 */
public class RMBDPOPAgent extends SyncAgent {
    /**
     * The memory bound: the most dimensions a UTIL message may have.
     */
    public static final int K = 4;

    /**
     * The type strings decide what a message's value holds: a Token for DFS and BACKTRACK, a table
     * for UTIL, and a map of variable id to value index for CONTEXT and VALUE.
     */
    private static final String MSG_DFS = "DFS";
    private static final String MSG_BACKTRACK = "BACKTRACK";
    private static final String MSG_UTIL = "UTIL";
    private static final String MSG_CONTEXT = "CONTEXT";
    private static final String MSG_VALUE = "VALUE";

    /**
     * Stays -1 while this agent is the root of its DFS tree.
     */
    private int parent = -1;
    /**
     * The ancestors from the root down, without this agent. label() walks it in this order so that
     * ties go to the higher variable.
     */
    private List<Integer> path;
    /**
     * Every agent the DFS has reached so far, across all trees.
     */
    private Set<Integer> visited;
    /**
     * The parent and the pseudo-parents.
     */
    private Set<Integer> parents = new HashSet<>();
    private List<Integer> children = new ArrayList<>();
    /**
     * Filled by BACKTRACK: each child's separator with its domain sizes, and each child's
     * cycle-cut set.
     */
    private Map<Integer, Map<Integer, Integer>> childSep = new HashMap<>();
    private Map<Integer, Set<Integer>> childCc = new HashMap<>();
    /**
     * sep(X) with the domain sizes, and cc(X).
     */
    private Map<Integer, Integer> sep = new TreeMap<>();
    private Set<Integer> cc = new HashSet<>();
    private Map<Integer, Integer> domainSizes = new HashMap<>();

    /**
     * T_c per child, the values of cc(c) and cc(X) it was built under, and the instantiations of
     * E_c still to ask for, the first one asked now.
     */
    private Map<Integer, ContinuousNDimData> tables = new HashMap<>();
    private Map<Integer, Map<Integer, Integer>> tableContexts = new HashMap<>();
    private Map<Integer, LinkedList<Map<Integer, Integer>>> enumerations = new HashMap<>();
    /**
     * The context o the tables are being made valid for; null when nothing is being built.
     */
    private Map<Integer, Integer> context;
    /**
     * The ancestors' values, from VALUE.
     */
    private Map<Integer, Integer> assignment;

    public RMBDPOPAgent(int id, int[] domain, Map<Integer, int[][]> constraintCosts, List<Integer> allId, SyncMailer mailer) {
        super(id, domain, constraintCosts, allId, mailer);
    }

    @Override
    public void initRun() {
        // A neighbour's domain size is the column count of the shared table, since tables are
        // indexed [my value][their value]. Sizes of non-neighbours arrive later in the children's
        // seps.
        domainSizes.put(id, domain.length);
        for (int neighbour : neighbours) {
            domainSizes.put(neighbour, constraintCosts.get(neighbour)[0].length);
        }
        // The first id in allId starts the first DFS tree.
        if (id == allId.get(0)) {
            // A sender of -1 and an empty path make this agent a root. The call is direct, so the
            // token is handled in this cycle rather than the next.
            disposeMessage(new Message(-1, id, MSG_DFS, new Token(new HashSet<>(), new ArrayList<>(), null, null)));
        }
    }

    @Override
    public void disposeMessage(Message message) {
        int sender = message.getSender();
        switch (message.getType()) {
            case MSG_DFS: {
                Token token = (Token) message.getValue();
                // An empty path marks a root, whose sender is not a parent.
                parent = token.path.isEmpty() ? -1 : sender;
                path = token.path;
                // Copied because the token's set is the sender's own object.
                visited = new HashSet<>(token.visited);
                visited.add(id);
                for (int neighbour : neighbours) {
                    // In a DFS, a visited neighbour can only be an ancestor, so these are the
                    // parent and the pseudo-parents.
                    if (token.visited.contains(neighbour)) {
                        parents.add(neighbour);
                    }
                }
                nextChild();
                break;
            }
            case MSG_BACKTRACK: {
                Token token = (Token) message.getValue();
                // The child's set covers its whole subtree, so nextChild() will skip those agents.
                visited = token.visited;
                childSep.put(sender, token.sep);
                childCc.put(sender, token.cc);
                // The seps give the domain sizes of ancestors that are not neighbours, which the
                // tables need.
                domainSizes.putAll(token.sep);
                nextChild();
                break;
            }
            case MSG_UTIL:
                receiveUtil(sender, (ContinuousNDimData) message.getValue());
                break;
            case MSG_CONTEXT:
                build(castAssignment(message.getValue()));
                break;
            case MSG_VALUE:
                assignment = castAssignment(message.getValue());
                // Tables are rebuilt for the cycle-cut values the ancestors actually chose.
                // Because assignment is now set, checkReady() picks a value instead of sending
                // UTIL.
                build(restrict(assignment, cc));
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Integer> castAssignment(Object value) {
        return (Map<Integer, Integer>) value;
    }

    /**
     * Sends the DFS token to the smallest unvisited neighbour; with none left, computes the label
     * and backtracks, or, at a root, hands the token to the next tree and starts UTIL.
     */
    private void nextChild() {
        // neighbours is sorted, so the smallest unvisited neighbour becomes the next child.
        for (int neighbour : neighbours) {
            if (!visited.contains(neighbour)) {
                children.add(neighbour);
                List<Integer> childPath = new ArrayList<>(path);
                childPath.add(id);
                sendMessage(neighbour, MSG_DFS, new Token(visited, childPath, null, null));
                return;
            }
        }
        // This runs only once every child has backtracked, so childSep and childCc are complete.
        label();
        if (parent != -1) {
            sendMessage(parent, MSG_BACKTRACK, new Token(visited, null, sep, cc));
        } else {
            // The token carries visited, so each disconnected tree is rooted in turn and no agent
            // is reached twice.
            for (int other : allId) {
                if (!visited.contains(other)) {
                    sendMessage(other, MSG_DFS, new Token(visited, new ArrayList<>(), null, null));
                    break;
                }
            }
        }
        // With no cycle cuts, the tables can be built at once under the empty context. Otherwise
        // the agent waits for CONTEXT from its parent. A root's sep is empty, so a root always
        // starts here.
        if (cc.isEmpty()) {
            build(new HashMap<>());
        }
    }

    /**
     * Computes sep(X) and cc(X): while more than K variables of sep(X) are left, conditions on the
     * one in the most of the children's seps and X's own parents, the highest in the tree on ties.
     */
    private void label() {
        for (int p : parents) {
            sep.put(p, domainSizes.get(p));
        }
        for (int child : children) {
            sep.putAll(childSep.get(child));
        }
        // Children's seps contain this agent.
        sep.remove(id);
        if (sep.size() <= K) {
            return;
        }
        // Cycle cuts of the children that are still in sep stay conditioned here too.
        for (int child : children) {
            for (int variable : childCc.get(child)) {
                if (sep.containsKey(variable)) {
                    cc.add(variable);
                }
            }
        }
        // Every sep variable is an ancestor, so it is on path. A best variable is therefore always
        // found, and each pass adds one until at most K dimensions are left.
        while (sep.size() - cc.size() > K) {
            int best = -1;
            int bestCount = -1;
            for (int variable : path) {
                if (!sep.containsKey(variable) || cc.contains(variable)) {
                    continue;
                }
                int count = parents.contains(variable) ? 1 : 0;
                for (int child : children) {
                    if (childSep.get(child).containsKey(variable)) {
                        count++;
                    }
                }
                // Strict > keeps the first one on path. Example: with path [1, 2, 5] and both 2
                // and 5 scoring 2, variable 2 is chosen.
                if (count > bestCount) {
                    best = variable;
                    bestCount = count;
                }
            }
            cc.add(best);
        }
    }

    /**
     * Makes every T_c valid for the context o, from the cache or by enumerating E_c with contexts
     * to the child.
     */
    private void build(Map<Integer, Integer> o) {
        context = o;
        for (int child : children) {
            Set<Integer> childCycleCuts = childCc.get(child);
            // An unconditioned child answers with one UTIL, which is kept. A table already built
            // under the same cc(c) values is reused.
            if (childCycleCuts.isEmpty() || restrict(o, childCycleCuts).equals(tableContexts.get(child))) {
                continue;
            }
            List<Integer> dimensions = new ArrayList<>();
            List<Integer> enumerated = new ArrayList<>();
            for (int variable : childSep.get(child).keySet()) {
                // Variables fixed by both cc(c) and cc(X) come from o and are not dimensions.
                // Every other variable is a dimension.
                if (!childCycleCuts.contains(variable) || !cc.contains(variable)) {
                    dimensions.add(variable);
                }
                // Variables in cc(c) that this agent does not fix must be enumerated here, one
                // CONTEXT per instantiation.
                if (childCycleCuts.contains(variable) && !cc.contains(variable)) {
                    enumerated.add(variable);
                }
            }
            tables.put(child, new ContinuousNDimData(toArray(dimensions), domainSizes));
            tableContexts.put(child, restrict(o, childCycleCuts));
            enumerations.put(child, assignments(enumerated));
            sendContext(child);
        }
        checkReady();
    }

    private void sendContext(int child) {
        // Only one instantiation is in flight per child, so UTIL answers come back in the order
        // they were asked.
        Map<Integer, Integer> childContext = new HashMap<>(enumerations.get(child).getFirst());
        childContext.putAll(restrict(context, childCc.get(child)));
        sendMessage(child, MSG_CONTEXT, childContext);
    }

    /**
     * Keeps a resolved child's table for good, or writes a conditioned child's answer into T_c at
     * the instantiation it was asked for and asks for the next one.
     */
    private void receiveUtil(int child, ContinuousNDimData util) {
        if (childCc.get(child).isEmpty()) {
            tables.put(child, util);
        } else {
            LinkedList<Map<Integer, Integer>> remaining = enumerations.get(child);
            Map<Integer, Integer> instantiation = remaining.removeFirst();
            ContinuousNDimData table = tables.get(child);
            // The child's UTIL lacks the E_c dimensions. Adding the instantiation places each
            // entry in its slice of T_c.
            for (Map<Integer, Integer> assign : assignments(util.orderedId)) {
                assign.putAll(instantiation);
                table.setValue(assign, util.getValue(assign));
            }
            if (!remaining.isEmpty()) {
                sendContext(child);
                return;
            }
        }
        checkReady();
    }

    /**
     * Once every T_c is valid for the context, sends UTIL to the parent, or picks this agent's
     * value and sends VALUE to the children.
     */
    private void checkReady() {
        // Null when nothing is being built, for example before the first context or after the
        // result went out.
        if (context == null) {
            return;
        }
        for (int child : children) {
            if (!tables.containsKey(child) || enumerations.containsKey(child) && !enumerations.get(child).isEmpty()) {
                return;
            }
        }
        Map<Integer, Integer> o = context;
        // Cleared first so that a later call cannot send UTIL or VALUE twice for the same context.
        context = null;
        // The UTIL phase applies only before VALUE and below a root. A root goes straight to
        // choosing its value.
        if (assignment == null && parent != -1) {
            List<Integer> dimensions = new ArrayList<>();
            // sep minus cc has at most K variables, by label().
            for (int variable : sep.keySet()) {
                if (!cc.contains(variable)) {
                    dimensions.add(variable);
                }
            }
            ContinuousNDimData util = new ContinuousNDimData(toArray(dimensions), domainSizes);
            for (Map<Integer, Integer> assign : assignments(dimensions)) {
                // o supplies the cc(X) values. minimise() adds this agent's own value.
                assign.putAll(o);
                util.setValue(assign, minimise(assign));
            }
            sendMessage(parent, MSG_UTIL, util);
            return;
        }
        // full holds the ancestors' values plus this agent's value, and it is passed on to the
        // children.
        Map<Integer, Integer> full = assignment == null ? new HashMap<>() : new HashMap<>(assignment);
        minimise(full);
        valueIndex = full.get(id);
        for (int child : children) {
            sendMessage(child, MSG_VALUE, full);
        }
    }

    /**
     * Puts into full the value of this agent of least cost with its parents and children's tables,
     * and returns that cost.
     */
    private double minimise(Map<Integer, Integer> full) {
        double best = Double.POSITIVE_INFINITY;
        int bestValue = 0;
        for (int value = 0; value < domain.length; value++) {
            full.put(id, value);
            double cost = 0;
            // Only parents' constraints are added here, so each constraint is counted once.
            // Children's costs come through their tables. full must hold every parent and every
            // T_c dimension.
            for (int p : parents) {
                cost += constraintCosts.get(p)[value][full.get(p)];
            }
            for (int child : children) {
                cost += tables.get(child).getValue(full);
            }
            // Strict < keeps the lowest value index on ties.
            if (cost < best) {
                best = cost;
                bestValue = value;
            }
        }
        full.put(id, bestValue);
        return best;
    }

    /**
     * The cartesian product of the variables' values, with the first variable varying slowest.
     * Sizes 2 and 3 give 6 maps. No variables give one empty map.
     */
    private LinkedList<Map<Integer, Integer>> assignments(Collection<Integer> variables) {
        LinkedList<Map<Integer, Integer>> result = new LinkedList<>();
        result.add(new HashMap<>());
        for (int variable : variables) {
            LinkedList<Map<Integer, Integer>> extended = new LinkedList<>();
            for (Map<Integer, Integer> partial : result) {
                for (int value = 0; value < domainSizes.get(variable); value++) {
                    Map<Integer, Integer> assign = new HashMap<>(partial);
                    assign.put(variable, value);
                    extended.add(assign);
                }
            }
            result = extended;
        }
        return result;
    }

    /**
     * Variables absent from assign are left out, not set.
     */
    private static Map<Integer, Integer> restrict(Map<Integer, Integer> assign, Set<Integer> variables) {
        Map<Integer, Integer> restricted = new HashMap<>();
        for (int variable : variables) {
            if (assign.containsKey(variable)) {
                restricted.put(variable, assign.get(variable));
            }
        }
        return restricted;
    }

    private static int[] toArray(List<Integer> variables) {
        return variables.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The DFS token (visited, path) and the BACKTRACK answer (visited, sep with domain sizes, cc).
     */
    private static class Token {
        Set<Integer> visited;
        List<Integer> path;
        Map<Integer, Integer> sep;
        Set<Integer> cc;

        Token(Set<Integer> visited, List<Integer> path, Map<Integer, Integer> sep, Set<Integer> cc) {
            this.visited = visited;
            this.path = path;
            this.sep = sep;
            this.cc = cc;
        }

        @Override
        public String toString() {
            // A null path marks a BACKTRACK token.
            return "visited " + visited + (path != null ? " path " + path : " sep " + sep.keySet() + " cc " + cc);
        }
    }
}
