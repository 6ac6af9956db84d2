/*
 * Builds a `ContinuousNDimData` table over variables 0..n-1 from command-line domain sizes and
 * cells. It then attaches one message to each variable other than the target, taken from the
 * command line or drawn at random. Next it runs `decomposeFunction` and both sorts once for the
 * target. Finally it prints the `max` result and basic-operation count for each of six modes.
 */
package examples;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import edu.prisario.core.ContinuousNDimData;

/**
 * Prints max for every mode with its basic operations. Arguments: the domain sizes ("2,3,2"),
 * the cells in row-major order ("1,2,..."), the target variable (variables are 0, 1, ... in
 * order), then one message per other variable ("0.5,1"); messages left out are generated.
 */
public class ContinuousNDimDataExample {

    public static void main(String[] args) {
        double[] sizes = parse(args[0]);
        double[] cells = parse(args[1]);
        int target = Integer.parseInt(args[2]);
        int[] orderedId = new int[sizes.length];
        Map<Integer, Integer> domainLength = new HashMap<>();
        // Each variable's id equals its position, and each size is truncated to int.
        for (int id = 0; id < sizes.length; id++) {
            orderedId[id] = id;
            domainLength.put(id, (int) sizes[id]);
        }
        ContinuousNDimData table = new ContinuousNDimData(orderedId, domainLength);
        for (int idx = 0; idx < cells.length; idx++) {
            table.setValue(idx, cells[idx]);
        }
        Map<Integer, double[]> messages = new HashMap<>();
        Random random = new Random();
        // Message arguments start at index 3 and go to non-target variables in increasing id
        // order. For example, with sizes "2,3,2" and target 1, `args[3]` goes to variable 0 and
        // `args[4]` to variable 2.
        int given = 3;
        for (int id = 0; id < sizes.length; id++) {
            if (id == target) {
                continue;
            }
            // A generated message has one random value in [0, 10) per domain value of that
            // variable.
            double[] message = given < args.length ? parse(args[given++]) : random.doubles(domainLength.get(id), 0, 10).toArray();
            messages.put(id, message);
        }
        table.decomposeFunction();
        table.sort(target);
        table.artGd2pSort(target);
        for (String mode : new String[] {"VANILLA", "FDSP", "GDP", "GD2P", "ART_GDP", "ART_GD2P"}) {
            double[] result = table.max(target, messages, null, mode);
            System.out.println(mode + " " + Arrays.toString(result) + " basic operations " + table.getBasicOperation());
        }
    }

    private static double[] parse(String numbers) {
        return Arrays.stream(numbers.split(",")).mapToDouble(Double::parseDouble).toArray();
    }
}
