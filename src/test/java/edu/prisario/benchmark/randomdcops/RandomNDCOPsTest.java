/*
 * Checks the random problem generator in two ways: that the instance file and the per-relation
 * cost files it writes agree, for both integer and continuous costs, and that the private variable
 * count chosen by the constructor matches expected values for given function counts and
 * tightnesses.
 */
package edu.prisario.benchmark.randomdcops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import examples.RandomNDCOPsExample;

public class RandomNDCOPsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesAnInstanceAndRelationFilesThatAgree() throws Exception {
		// Each run writes to its own files in the temporary folder, named after the flag, so the
		// two runs do not overwrite each other.
		for (String continuous : new String[] {"false", "true"}) {
			File problem = new File(folder.getRoot(), continuous + ".xml");
			File relations = new File(folder.getRoot(), continuous);
			RandomNDCOPsExample.main(new String[] {"test", problem.getPath(), relations.getPath(), "10", "6", "8", "2", "3",
					"2", "4", "5", "20", continuous});
			Element root = new SAXBuilder().build(problem).getRootElement();
			Map<String, Integer> domainSizes = new HashMap<>();
			// Each domain must be written as the range 1..n, with n its nbValues attribute.
			for (Element domain : root.getChild("domains").getChildren()) {
				int size = Integer.parseInt(domain.getAttributeValue("nbValues"));
				assertEquals("1.." + size, domain.getText());
				domainSizes.put(domain.getAttributeValue("name"), size);
			}
			Map<String, Integer> variableSizes = new HashMap<>();
			for (Element variable : root.getChild("variables").getChildren()) {
				variableSizes.put(variable.getAttributeValue("name"), domainSizes.get(variable.getAttributeValue("domain")));
			}
			// One variable per agent is expected.
			assertEquals(root.getChild("agents").getChildren().size(), variableSizes.size());
			assertEquals(6, root.getChild("constraints").getChildren().size());
			for (Element constraint : root.getChild("constraints").getChildren()) {
				String[] scope = constraint.getAttributeValue("scope").split(" ");
				// A full relation lists one cost per combination of its scope's values: two
				// variables of sizes 3 and 4 need 12.
				int tuples = 1;
				for (String variable : scope) {
					tuples *= variableSizes.get(variable);
				}
				String reference = constraint.getAttributeValue("reference");
				Element relation = null;
				for (Element candidate : root.getChild("relations").getChildren()) {
					if (candidate.getAttributeValue("name").equals(reference)) {
						relation = candidate;
					}
				}
				assertEquals(String.valueOf(scope.length), relation.getAttributeValue("arity"));
				assertEquals(String.valueOf(tuples), relation.getAttributeValue("nbTuples"));
				// The costs of a relation sit in a file named by the relation inside the relations
				// folder, split on bars or line breaks.
				String[] costs = new String(Files.readAllBytes(new File(relations, reference).toPath())).trim().split("[|\n]");
				assertEquals(tuples, costs.length);
				for (String cost : costs) {
					// Continuous costs must be written with a decimal point and integer ones
					// without; all must lie from 5 up to but not including 20, where a continuous
					// cost may also equal 20.
					assertEquals(continuous.equals("true"), cost.contains("."));
					double value = Double.parseDouble(cost);
					assertTrue(cost, value >= 5 && (value < 20 || continuous.equals("true") && value == 20));
				}
			}
		}
	}

	@Test
	public void tightnessGivesTheVariableCountCappedByDistinctScopes() throws Exception {
		// nbVariable is private, so it is read by reflection.
		Field nbVariable = RandomNDCOPs.class.getDeclaredField("nbVariable");
		nbVariable.setAccessible(true);
		// Ten functions of arity 2 have total arity 20 and need 5 variables for distinct scopes,
		// so the tightness is capped at 0.75.
		assertEquals(11, nbVariable.get(new RandomNDCOPs("t", 10, 0, 10, 10, 0.5, 2, 2, 2, 2)));
		assertEquals(6, nbVariable.get(new RandomNDCOPs("t", 10, 0, 10, 10, 0.9, 2, 2, 2, 2)));
		// A thousand need 46, as C(46, 2) = 1035, found without overflowing a factorial.
		assertEquals(47, nbVariable.get(new RandomNDCOPs("t", 10, 0, 10, 1000, 0.99, 2, 2, 2, 2)));
	}
}
