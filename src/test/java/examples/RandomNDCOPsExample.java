package examples;

import java.io.File;
import java.io.IOException;

import edu.prisario.benchmark.randomdcops.RandomNDCOPs;

/**
 * Writes a random n-ary problem and one cost file per relation. Arguments: name, output file,
 * relation folder, agents, functions, variables, min and max arity, min and max domain size,
 * min and max cost, continuous (true or false).
 */
public class RandomNDCOPsExample {

	public static void main(String[] args) throws IOException {
		int[] numbers = new int[9];
		for (int i = 0; i < numbers.length; i++) {
			// Arguments 3 to 11 become numbers 0 to 8.
			numbers[i] = Integer.parseInt(args[i + 3]);
		}
		// These are passed in the constructor's order, not the command-line order.
		RandomNDCOPs generator = new RandomNDCOPs(args[0], numbers[0], numbers[7], numbers[8], numbers[1], numbers[2],
				numbers[4], numbers[3], numbers[5], numbers[6]);
		// Creates the relation folder before any cost files are written to it.
		new File(args[2]).mkdirs();
		generator.setRelationDir(args[2]);
		generator.setContinuous(Boolean.parseBoolean(args[12]));
		generator.generate(args[1]);
	}
}
