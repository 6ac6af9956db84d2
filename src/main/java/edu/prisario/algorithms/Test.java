/*
 * Runs one solve of a stored random problem file through Solver, with two string settings, two
 * false flags and a completion callback that does nothing.
 */
package edu.prisario.algorithms;

import edu.prisario.core.FinishedListener;
import edu.prisario.core.Solver;
import edu.prisario.result.Result;

public class Test {

	public static void main(String[] args) {
		Solver solver = new Solver();
		solver.solve(
				"am.xml", "rmbdpop", "problems/RANDOM_DCOP_24_3_density_0.2_8.xml", new FinishedListener() {
					@Override
					public void onFinished(Result result) {

					}
				}, false, false);
	}
}
