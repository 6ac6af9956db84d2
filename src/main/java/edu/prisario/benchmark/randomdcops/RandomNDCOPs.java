/*
 * Generates a random problem made of soft constraints of varying arity and renders it as XML
 * elements, writing each relation's cost table to its own text file. A constructor fixes each
 * function's arity at random, then either takes the variable count or derives it from a tightness.
 * generateConstraint draws a distinct scope for each function and a domain size for each variable
 * that is used, filling constraints and agentDomainSize. The get* methods read that shared state,
 * so generateConstraint must run first, and getRelations also writes files under relationDir,
 * which must be set beforehand. Each variable id that appears in a scope becomes one agent owning
 * one variable.
 */
package edu.prisario.benchmark.randomdcops;

import edu.prisario.benchmark.AbstractGraph;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

/**
 * Holds the scopes and per-variable domain sizes of one generated problem; calling
 * generateConstraint again appends further scopes, because constraints is never cleared.
 */
public class RandomNDCOPs extends AbstractGraph {

	// arity 和 nbFunction 和 nbVariable/tightness
	private List<List<Integer>> constraints;
	/**
	 * Scope ids are drawn from 1..nbVariable, and each function's arity lies between minArity and
	 * maxArity, both ends included.
	 */
	private int nbFunction, nbVariable, maxArity, minArity;
	private int minDomainSize, maxDomainSize;
	/**
	 * Maps each variable id that occurs in some scope to its domain size; generateConstraint fills
	 * it.
	 */
	private Map<Integer, Integer> agentDomainSize;
	// 每个 function 的 arity
	private List<Integer> functionArity;
	/**
	 * When true, costs are written with three decimals instead of as truncated integers.
	 */
	private boolean continuous = false;

	public RandomNDCOPs(String name, int nbAgent, int minCost, int maxCost, int nbFunction, int nbVariable, int maxArity,
			int minArity, int minDomainSize, int maxDomainSize) {
		super(name, nbAgent, 0, minCost, maxCost);
		this.type = "NDCOP";
		this.nbFunction = nbFunction;
		this.nbVariable = nbVariable;
		this.maxArity = maxArity;
		this.minArity = minArity;
		this.constraints = new LinkedList<List<Integer>>();
		this.agentDomainSize = new HashMap<>();
		this.minDomainSize = minDomainSize;
		this.maxDomainSize = maxDomainSize;
		functionArity = new LinkedList<Integer>();
		for (int i = 0; i < nbFunction; i++) {
			// Math.random() times the span floors to 0..maxArity-minArity, so with arities 2..3,
			// draws below 0.5 give 2 and the rest give 3.
			int arity = ((int) (Math.random() * (maxArity - minArity + 1))) + minArity;
			functionArity.add(arity);
		}
	}

	/**
	 * Derives the variable count from a tightness instead: for the same total arity, a higher
	 * tightness leaves fewer variables.
	 */
	public RandomNDCOPs(String name, int nbAgent, int minCost, int maxCost, int nbFunction, double tightness,
			int maxArity, int minArity, int minDomainSize, int maxDomainSize) {
		super(name, nbAgent, 0, minCost, maxCost);
		this.type = "NDCOP";
		this.nbFunction = nbFunction;
		this.maxArity = maxArity;
		this.minArity = minArity;
		this.constraints = new LinkedList<List<Integer>>();
		this.agentDomainSize = new HashMap<>();
		this.minDomainSize = minDomainSize;
		this.maxDomainSize = maxDomainSize;
		functionArity = new LinkedList<Integer>();
		int totalArity = 0;
		for (int i = 0; i < nbFunction; i++) {
			int arity = ((int) (Math.random() * (maxArity - minArity + 1))) + minArity;
			totalArity += arity;
			functionArity.add(arity);
		}
		// minVariableNodeCount reads nbFunction, minArity and maxArity, so those fields must be
		// set above; the cap ties nbVariable to the smallest count that still allows nbFunction
		// distinct scopes.
		double maxTightness = 1.0 - minVariableNodeCount() * 1.0 / totalArity;
		// tightness 超过上限时按上限计算变量数
		if (tightness > maxTightness) {
			nbVariable = (int) ((1.0 - maxTightness) * totalArity) + 1;
		} else {
			// With total arity 25 and tightness 0.5, nbVariable = (int) 12.5 + 1 = 13.
			nbVariable = (int) ((1.0 - tightness) * totalArity) + 1;
		}
	}

	/**
	 * Directory that receives one cost file per relation, at relationDir + "/" + relation name, so
	 * it must be set before getRelations runs.
	 */
	private String relationDir;

	public void setRelationDir(String relationDir) {
		this.relationDir = relationDir;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void setDenseDelta(double denseDelta) {
		this.denseDelta = denseDelta;
	}

	public void setDenseProb(double denseProb) {
		this.denseProb = denseProb;
	}

	public void setTieProbability(double tieProbability) {
		this.tieProbability = tieProbability;
	}

	@Override
	public Element getPresentation() {
		Element element = super.getPresentation();
		element.setAttribute("continuous", String.valueOf(continuous));
		return element;
	}

	/**
	 * Finds the smallest variable count whose fewest possible scopes reach nbFunction: doubling
	 * finds an upper bound, then a binary search between half of it and it narrows the answer.
	 * With arities 2..3 and 10 functions, doubling stops at 8 (28 scopes), then mids 6 (15), 4 (4)
	 * and 5 (10) return 5.
	 */
	private int minVariableNodeCount() {
		int variables = 1;
		while (minCombinations(variables) < nbFunction) {
			variables *= 2;
		}
		int hi = variables, lo = variables / 2;
		while (lo <= hi) {
			int mid = (hi + lo) / 2;
			if (minCombinations(mid) < nbFunction) {
				lo = mid + 1;
			} else {

				variables = mid;
				// An exact match ends the search at mid; otherwise mid is kept as a candidate and
				// smaller counts are tried.
				if (minCombinations(mid) == nbFunction) {
					break;
				}
				hi = mid - 1;
			}
		}
		return variables;
	}

	/**
	 * Gives the fewest distinct scopes possible over all allowed arities, or -1 for counts up to
	 * minArity, which keeps the doubling growing past them.
	 */
	private long minCombinations(int variableNodeCount) {
		long minCombination = Long.MAX_VALUE;
		if (variableNodeCount <= minArity) {
			return -1;
		}
		for (int i = minArity; i <= maxArity; i++) {
			long c = combinations(variableNodeCount, i);
			minCombination = Long.min(minCombination, c);
		}
		return minCombination;
	}

	/**
	 * n choose k, built one factor at a time so no factorial overflows; a count beyond a long gives
	 * Long.MAX_VALUE, and k > n gives 0.
	 */
	private long combinations(int n, int k) {
		double c = 1;
		for (int i = 1; i <= k; i++) {
			c = c * (n - k + i) / i;
		}
		return (long) c;
	}

	/**
	 * Creates one agent per variable id that occurs in some scope; ids that were never drawn
	 * produce no agent.
	 */
	@Override
	public Element getAgents() {
		Element agentRootElement = new Element("agents");
		Set<Integer> agents = extractAgents();
		agentRootElement.setAttribute("nbAgents", String.valueOf(agents.size()));
		for (int id : agents) {
			Element agent = new Element("agent");
			agent.setAttribute("name", "A" + id);
			agent.setAttribute("id", String.valueOf(id));
			agent.setAttribute("description", "Agent " + id);
			agentRootElement.addContent(agent);
		}
		return agentRootElement;
	}

	@Override
	public Element getDomains() {
		Element domains = new Element("domains");
		// Domains are shared by size, so variables with equal sizes point to the same D<size>
		// element holding the values 1..size.
		Set<Integer> allDomain = new HashSet<>(agentDomainSize.values());
		domains.setAttribute("nbDomains", String.valueOf(allDomain.size()));
		for (int domainSize : allDomain) {
			Element domain = new Element("domain");
			domain.setAttribute("name", "D" + domainSize);
			domain.setAttribute("nbValues", String.valueOf(domainSize));
			domain.addContent("1.." + domainSize);
			domains.addContent(domain);
		}
		return domains;
	}

	@Override
	public Element getVariables() {
		Set<Integer> agents = extractAgents();
		Element variableRootElement = new Element("variables");
		variableRootElement.setAttribute("nbVariables", String.valueOf(agents.size()));
		for (int id : agents) {
			Element variable = new Element("variable");
			variable.setAttribute("agent", "A" + id);
			variable.setAttribute("name", "X" + id + ".1");
			variable.setAttribute("id", "1");
			variable.setAttribute("domain", "D" + agentDomainSize.get(id));
			variable.setAttribute("description", "variable " + id + ".1");
			variableRootElement.addContent(variable);
		}
		return variableRootElement;
	}

	/**
	 * Draws one scope per function, redrawing until it differs from all earlier scopes, then gives
	 * each variable in use a domain size in minDomainSize..maxDomainSize inclusive.
	 */
	@Override
	public void generateConstraint() {
		for (int i = 0; i < nbFunction; i++) {
			int arity = functionArity.get(i);
			List<Integer> variables = new LinkedList<>();
			fillVariable(variables, arity);
			// Loops until an unused scope turns up, so nbVariable must allow nbFunction distinct
			// scopes of these arities.
			while (identical(variables)) {
				fillVariable(variables, arity);
			}
			constraints.add(variables);
		}
		Set<Integer> agents = extractAgents();
		for (int id : agents) {
			int domainSize = minDomainSize + (int) ((maxDomainSize - minDomainSize + 1) * Math.random());
			agentDomainSize.put(id, domainSize);
		}
	}

	private Set<Integer> extractAgents() {
		Set<Integer> agents = new HashSet<>();
		for (List<Integer> ids : constraints) {
			agents.addAll(ids);
		}
		return agents;
	}

	private void fillVariable(List<Integer> variables, int arity) {
		HashSet<Integer> set = new HashSet<>();
		// Draws ids 1..nbVariable into a set so duplicates drop out; the loop only ends if arity
		// is at most nbVariable.
		while (set.size() < arity) {
			set.add(((int) (Math.random() * nbVariable)) + 1);
		}
		variables.clear();
		variables.addAll(set);
	}

	/**
	 * Each scope holds distinct ids, so a scope of the same size whose every id is in the
	 * candidate has the same ids in some order.
	 */
	private boolean identical(List<Integer> set) {
		for (List<Integer> s : constraints) {
			if (s.size() != set.size()) {
				continue;
			}
			boolean flag = true;
			for (int i : s) {
				if (!set.contains(i)) {
					flag = false;
					break;
				}
			}
			if (flag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renders a scope as space-separated names, e.g. [3, 7] gives "X3.1 X7.1"; the call after the
	 * loop drops the trailing space.
	 */
	private String join(List<Integer> set) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int id : set) {
			stringBuilder.append("X");
			stringBuilder.append(id);
			stringBuilder.append(".1 ");
		}
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.toString();
	}

	@Override
	public Element getConstraints() {
		Element allConstaint = new Element("constraints");
		allConstaint.setAttribute("nbConstraints", String.valueOf(constraints.size()));
		for (int i = 0; i < constraints.size(); i++) {
			Element constaint = new Element("constraint");
			constaint.setAttribute("name", "C" + i);
			List<Integer> variables = constraints.get(i);
			constaint.setAttribute("model", "TKC");
			constaint.setAttribute("arity", variables.size() + "");
			constaint.setAttribute("scope", join(variables));
			constaint.setAttribute("reference", "R" + i);
			allConstaint.addContent(constaint);
		}
		return allConstaint;
	}

	/**
	 * The tuple count is the product of the scope's domain sizes, e.g. sizes 3, 4 and 2 give 24;
	 * the costs go to a file named after the relation, not into the element.
	 */
	@Override
	public Element getRelations() {
		Element allRelations = new Element("relations");
		allRelations.setAttribute("nbRelations", String.valueOf(constraints.size()));
		for (int i = 0; i < constraints.size(); i++) {
			Element relation = new Element("relation");
			relation.setAttribute("name", "R" + i);
			List<Integer> variables = constraints.get(i);
			int totalTuple = 1;
			for (int id : variables) {
				totalTuple *= agentDomainSize.get(id);
			}
			relation.setAttribute("arity", variables.size() + "");
			relation.setAttribute("nbTuples", String.valueOf(totalTuple));
			relation.setAttribute("semantics", "soft");
			relation.setAttribute("defaultCost", "infinity");
			getTuple(variables, "R" + i);
			allRelations.addContent(relation);
			System.out.println(totalTuple);
		}
		return allRelations;
	}

	private DecimalFormat decimalFormat = new DecimalFormat("0.000");
	/**
	 * maxRho -1 leaves the upper cost bound unscaled; denseDelta only matters once denseProb is
	 * positive, since the default 0 never takes the dense branch.
	 */
	private double maxRho = -1, denseDelta = -1;
	private double denseProb = 0;
	private double tieProbability;

	public void setMaxRho(double maxRho) {
		this.maxRho = maxRho;
	}

	protected void getTuple(List<Integer> variables, String relationName) {
		int totalTuple = 1;
		try {
			FileWriter fileWriter = new FileWriter(relationDir + "/" + relationName);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			Map<Integer, Integer> weight = new HashMap<>();
			// Builds mixed-radix place values from the last variable backwards: the last gets 1
			// and each earlier one gets the next one's domain size times its weight, so sizes 3,
			// 4, 2 give weights 8, 2, 1.
			for (int i = variables.size() - 1; i >= 0; --i) {
				int id = variables.get(i);
				if (i == variables.size() - 1) {
					weight.put(id, 1);
				} else {
					int nextId = variables.get(i + 1);
					int nextW = weight.get(nextId);
					int nextD = agentDomainSize.get(nextId);
					weight.put(id, nextD * nextW);
				}
				totalTuple *= agentDomainSize.get(id);
			}
			StringBuilder stringBuilder = new StringBuilder();
			double maxCost = this.maxCost;
			// A positive maxRho replaces the upper bound with a random fraction, below maxRho, of
			// the tuple count; rho 0.5 over 24 tuples gives 12.
			if (maxRho > 0) {
				double rho = Math.random() * maxRho;
				maxCost = rho * totalTuple;
			}
			// Reads the field minCost, because the local of that name is declared only on the next
			// line.
			double delta = maxCost - minCost;
			// 新加一点约束的稠密或者稀疏的概念
			double minCost = this.minCost;
			boolean dense = false;
			// With probability denseProb the range becomes the band of width denseDelta just below
			// the field maxCost, ignoring any maxRho bound; maxCost 100 and denseDelta 10 give
			// integer costs 90..99.
			if (Math.random() < denseProb) {
				delta = denseDelta;
				dense = true;
				minCost = this.maxCost - delta;
			}
			int idx = 0;
			for (int i = 0; i < totalTuple; i++) {
				String str = null;
				if (continuous) {
					double cost = Math.random() * delta + minCost;
					str = decimalFormat.format(cost);
				} else {
					// Integer costs are truncated, so minCost 0 and delta 100 give values 0..99.
					int cost = (int) (Math.random() * delta + minCost);
					str = String.valueOf(cost);
				}
				// Tracing idx from 0, the first line ends when idx reaches 1000 and holds 1001
				// costs, later lines hold 1000, and the final tuple flushes the rest; the last
				// cost on each line gets no separator.
				if (i != totalTuple - 1 && idx != 1000) {
					str += "|";
				}

				stringBuilder.append(str);
				if (idx == 1000 || i == totalTuple - 1) {

					bufferedWriter.write(stringBuilder.toString() + "\n");
					stringBuilder = new StringBuilder();
					idx = 0;
				}
				idx++;
			}

			bufferedWriter.close();
			fileWriter.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Decodes a tuple index into its 1-based values using the weights built in getTuple, e.g.
	 * index 13 with weights 8, 2, 1 gives "2 3 2".
	 */
	private String number2String(int number, List<Integer> variables, Map<Integer, Integer> weight) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < variables.size(); i++) {
			int curId = variables.get(i);
			int q = number / weight.get(curId) + 1;
			stringBuilder.append(q + " ");
			number %= weight.get(curId);
		}
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.toString();
	}
}
