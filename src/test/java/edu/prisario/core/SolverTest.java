/*
 * Checks that the rmbdpop solver returns an optimal cost by comparing its result with an
 * exhaustive search over every assignment of the same problem file. `solve` runs the `Solver` and
 * records the cost from its callback, and `bruteForce` enumerates assignments like an odometer.
 * The first test also redirects standard output to check the printed CONTEXT and UTIL messages.
 */
package edu.prisario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import edu.prisario.algorithms.rmbdpop.RMBDPOPAgent;

public class SolverTest {

    private long solve(String problemPath, boolean printMessages) {
        // A one-element array lets the lambda store the cost, since it cannot assign a local
        // variable; if the callback never runs, 0 is returned.
        long[] cost = new long[1];
        new Solver().solve("am.xml", "rmbdpop", problemPath, result -> cost[0] = result.getCost(), false, printMessages);
        return cost[0];
    }

    private long bruteForce(String problemPath) throws Exception {
        Problem problem = new Problem(problemPath);
        Map<Integer, Integer> assign = new HashMap<>();
        for (int id : problem.agentIds) {
            assign.put(id, 0);
        }
        // With no agents the loop never runs and `Long.MAX_VALUE` is returned.
        long best = Long.MAX_VALUE;
        int next = 0;
        // The loop ends only when the inner loop runs past the last agent, meaning every value
        // wrapped to 0 and all combinations were seen. For domains of sizes 2 and 3, that is 6
        // assignments: (0,0), (1,0), (0,1), (1,1), (0,2), (1,2).
        while (next < problem.agentIds.size()) {
            best = Math.min(best, problem.cost(assign));
            for (next = 0; next < problem.agentIds.size(); next++) {
                int id = problem.agentIds.get(next);
                // Increments the current agent; a wrap to 0 carries into the next agent.
                int value = (assign.get(id) + 1) % problem.domains.get(id).length;
                assign.put(id, value);
                if (value != 0) {
                    break;
                }
            }
        }
        return best;
    }

    @Test
    public void completeGraphIsSolvedOptimallyWithCycleCutsAndUtilWithinK() throws Exception {
        String path = "src/test/resources/complete_7.xml";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each printed message reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        long cost;
        try {
            cost = solve(path, true);
        } finally {
            // Restoring in `finally` keeps later tests printing to the console even if solving
            // throws.
            System.setOut(out);
        }
        assertEquals(bruteForce(path), cost);
        assertTrue(printed.toString().contains("CONTEXT"));
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("UTIL")) {
                // Takes the text between the first '[' and ']' as the comma-separated dimensions
                // of the message.
                String dimensions = line.substring(line.indexOf('[') + 1, line.indexOf(']')).trim();
                assertTrue(line, dimensions.isEmpty() || dimensions.split(",").length <= RMBDPOPAgent.K);
            }
        }
    }

    @Test
    public void problemInTwoPiecesIsSolvedOptimally() throws Exception {
        String path = "src/test/resources/two_pieces.xml";
        assertEquals(bruteForce(path), solve(path, false));
    }
}
