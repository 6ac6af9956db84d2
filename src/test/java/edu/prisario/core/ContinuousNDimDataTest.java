/*
 * Checks on random tables that every optimised mode of max returns the same vector as the VANILLA
 * mode, within 1e-9, and that FDSP also agrees with VANILLA when one other variable is fixed by an
 * assignment.
 */
package edu.prisario.core;

import static org.junit.Assert.assertArrayEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class ContinuousNDimDataTest {
    private static final String[] MODES = {"FDSP", "GDP", "GD2P", "ART_GDP", "ART_GD2P"};

    @Test
    public void everyModeMatchesVanillaOnRandomTables() {
        // A fixed seed makes each run draw the same forty tables.
        Random random = new Random(1);
        for (int round = 0; round < 40; round++) {
            // Even rounds use integer costs and messages, odd rounds real ones.
            boolean integer = round % 2 == 0;
            int size = 2 + random.nextInt(3);
            int[] orderedId = new int[size];
            Map<Integer, Integer> domainLength = new HashMap<>();
            for (int id = 0; id < size; id++) {
                orderedId[id] = id;
                domainLength.put(id, 2 + random.nextInt(3));
            }
            ContinuousNDimData table = new ContinuousNDimData(orderedId, domainLength);
            for (int idx = 0; idx < table.dataLength(); idx++) {
                table.setValue(idx, integer ? random.nextInt(20) : random.nextDouble() * 20);
            }
            int target = random.nextInt(size);
            Map<Integer, double[]> messages = new HashMap<>();
            // Every variable except the target gets a message vector as long as its domain.
            for (int id = 0; id < size; id++) {
                if (id != target) {
                    messages.put(id, integer ? random.ints(domainLength.get(id), 0, 10).asDoubleStream().toArray()
                            : random.doubles(domainLength.get(id), 0, 10).toArray());
                }
            }
            // The table is decomposed and sorted for the target before any mode is called.
            table.decomposeFunction();
            table.sort(target);
            table.artGd2pSort(target);
            double[] expected = table.max(target, messages, null, "VANILLA");
            for (String mode : MODES) {
                assertArrayEquals(mode + " round " + round, expected, table.max(target, messages, null, mode), 1e-9);
            }
            if (size > 2) {
                Map<Integer, Integer> assignment = new HashMap<>();
                // The variable after the target, wrapping round, is fixed to a random value, so it
                // is never the target.
                int fixed = (target + 1) % size;
                assignment.put(fixed, random.nextInt(domainLength.get(fixed)));
                assertArrayEquals("FDSP fixed round " + round, table.max(target, messages, assignment, "VANILLA"),
                        table.max(target, messages, assignment, "FDSP"), 1e-9);
            }
        }
    }
}
