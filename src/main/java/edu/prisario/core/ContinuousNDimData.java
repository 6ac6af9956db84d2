/*
 * Stores a utility function over several integer-keyed discrete variables as a flat double array.
 * For one target variable it computes the best total utility per target value once incoming
 * message vectors are added. max() picks one of several strategies: plain enumeration, a
 * branch-and-bound tree search, a scan of pre-sorted entries, or a depth-first walk of grouped
 * and/or trees. The faster strategies rely on tables built beforehand: decomposeFunction() for
 * FDSP, sort(target) for GDP and GD2P, and artGd2pSort(target) for the two ART modes. Each call to
 * max() resets its count of basic operations, which getBasicOperation() then reads.
 */
package edu.prisario.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContinuousNDimData {
    /**
     * Mode names that max() matches after upper-casing the mode string; any other string falls
     * back to plain enumeration.
     */
    private static final String ALGORITHM_FDSP = "FDSP";
    private static final String ALGORITHM_GDP = "GDP";
    private static final String ALGORITHM_GD2P = "GD2P";
    private static final String ALGORITHM_VANILLA = "VANILLA";
    private static final String ALGORITHM_ART_GD2P = "ART_GD2P";
    private static final String ALGORITHM_ART_GDP = "ART_GDP";

    /**
     * One slot per joint assignment, indexed through assign2Index with the last id in orderedId
     * varying fastest.
     */
    private double[] data;
    /**
     * Stride of each variable in data, built by computeWeight from orderedId and domainLength.
     */
    private Map<Integer, Integer> weights;
    private Map<Integer, Integer> domainLength;
    public List<Integer> orderedId;
    /**
     * Keyed by the id at position k of orderedId, this holds the function over positions 0..k with
     * every later variable maximised out. decomposeUninformedFunction fills it, and fdsp uses it
     * as an upper bound.
     */
    private Map<Integer, ContinuousNDimData> uninformedEst;
    /**
     * Bounds like uninformedEst, except that one later variable (the informer) is fixed to a
     * value; fdsp prefers them when the target comes after the current variable.
     */
    private InformedEstimation informedEst;
    private String id;

    /**
     * Filled by sort(target): for each target value, every assignment of the other variables with
     * its local utility, highest first; read by gdp.
     */
    private Map<Integer, Map<Integer, Entry[]>> sortedUtilities;
    /**
     * Filled by artGd2pSort(target): for each target value, assignments grouped under rounded-up
     * utility keys, each group stored as an and/or tree over orderedId.
     */
    private Map<Integer, Map<Integer, TreeMap<Double, AndNode>>> artGd2pSortedUtilities;

    /**
     * Count of full evaluations made by the latest max() call.
     */
    private long basicOperation = 0;

    /**
     * Width of the utility groups used by artGd2pSort.
     */
    private double slotSize = 1;

    /**
     * Precondition: domainLength has an entry for every id in orderedId. The array size is the
     * product of the domain lengths, so domains 2, 3 and 4 give 24 slots, all 0.0 until setValue
     * fills them.
     */
    public ContinuousNDimData(int[] orderedId, Map<Integer, Integer> domainLength) {
        this.domainLength = domainLength;
        this.uninformedEst = new HashMap<>();
        this.informedEst = new InformedEstimation();
        this.orderedId = new ArrayList<>();

        int dataLength = 1;
        sortedUtilities = new HashMap<>();
        artGd2pSortedUtilities = new HashMap<>();

        for (int id : orderedId) {
            dataLength *= domainLength.get(id);
            this.orderedId.add(id);
        }

        // The id is the list's text form, so two tables over the same ordered ids get equal ids.
        this.id = this.orderedId.toString();

        this.data = new double[dataLength];
        this.computeWeight();
    }

    public String getId() {
        return id;
    }

    // 赋值weight到orderedId
    private void computeWeight() {
        // Walks from the last id back, so each stride is the product of the domain lengths after
        // that id: ids [a, b, c] with domains 2, 3 and 4 get strides 12, 4 and 1.
        weights = new HashMap<>();

        int weight = 1;

        for (int i = orderedId.size() - 1; i >= 0; i--) {
            int currentId = orderedId.get(i);
            weights.put(currentId, weight);
            weight *= domainLength.get(currentId);
        }
    }

    /**
     * Sums value times stride over orderedId, so the map needs a value for every id and extra keys
     * are ignored. With strides 12, 4 and 1, assignment (1, 2, 3) maps to 12 + 8 + 3 = 23.
     */
    private int assign2Index(Map<Integer, Integer> assign) {
        int idx = 0;

        for (int id : orderedId) {
            idx += assign.get(id) * weights.get(id);
        }

        return idx;
    }

    public double getValue(Map<Integer, Integer> assign) {
        return data[assign2Index(assign)];
    }

    /**
     * Must run before max() in FDSP mode. The uninformed part comes first because the informed
     * part reads its tables.
     */
    public void decomposeFunction() {
        this.decomposeUninformedFunction();
        this.decomposeInformedFunction();
    }

    /**
     * Decompose the data of all variables, using Var elimination
     */
    private void decomposeUninformedFunction() {
        uninformedEst.clear();

        ContinuousNDimData data = this;

        // Eliminates from the back. After position i is removed, the result spans positions 0..i-1
        // and is stored under the id at i-1, so the last variable gets no entry.
        for (int i = orderedId.size() - 1; i > 0; i--) {
            int curId = orderedId.get(i);

            data = data.eliminate(curId);
            int prevId = orderedId.get(i - 1);

            uninformedEst.put(prevId, data);
        }
    }

    /**
     * Decompose the data of all variables, using Var elimination
     */
    private void decomposeInformedFunction() {
        informedEst.clear();

        for (int i = orderedId.size() - 1; i > 0; i--) {
            int informerId = orderedId.get(i);
            // Starts from the function over positions 0..i with later variables maxed out: the
            // full table when the informer is last, otherwise the uninformed bound stored under
            // the informer's id.
            ContinuousNDimData data = i == orderedId.size() - 1 ? this : uninformedEst.get(informerId);
            ContinuousNDimData[] restrictData = new ContinuousNDimData[domainLength.get(informerId)];

            for (int val = 0; val < domainLength.get(informerId); val++) {
                // One table per informer value, each with the informer fixed and removed.
                restrictData[val] = data.restrict(informerId, val);
            }

            for (int j = i - 1; j >= 0; j--) {
                int curId = orderedId.get(j);

                // Stores, under each earlier variable, the bound spanning positions 0..j with the
                // informer fixed. It then maxes out that variable so the next, earlier entry
                // shrinks; position 0 keeps its last bound.
                for (int val = 0; val < domainLength.get(informerId); val++) {
                    informedEst.put(curId, informerId, val, restrictData[val]);

                    if (j != 0) {
                        restrictData[val] = restrictData[val].eliminate(curId);
                    }
                }
            }
        }
    }

    public int dataLength() {
        return data.length;
    }

    /**
     * Returns, per target value, the maximum over the other variables of local utility plus the
     * incoming messages at their values. The optional assignment pins some variables and is read
     * only by FDSP and vanilla; null counts as empty.
     */
    public double[] max(int target, Map<Integer, double[]> incomeMessages, Map<Integer, Integer> assignment, String mode) {
        assignment = assignment == null ? new HashMap<>() : assignment;
        basicOperation = 0;

        switch (mode.toUpperCase()) {
            case ALGORITHM_FDSP:
                return fdsp(target, incomeMessages, assignment);
            case ALGORITHM_GDP:
                return gdp(target, incomeMessages, false);
            case ALGORITHM_GD2P:
                return gdp(target, incomeMessages, true);
            case ALGORITHM_ART_GDP:
                return artGdp(target, incomeMessages, false);
            case ALGORITHM_ART_GD2P:
                return artGdp(target, incomeMessages, true);
            default:
                return vanillaMax(target, incomeMessages, assignment);
        }
    }

    public long getBasicOperation() {
        return basicOperation;
    }

    /**
     * Enumerates every assignment of the free variables for each target value. incomeMessages
     * needs an entry for every variable except the target, pinned ones included, because the inner
     * sum reads them all.
     */
    private double[] vanillaMax(int target, Map<Integer, double[]> incomeMessages, Map<Integer, Integer> assignment) {
        double[] result = new double[domainLength.get(target)];
        List<Integer> orderedIdList = new LinkedList<>();

        for (int id : orderedId) {
            if (!assignment.containsKey(id) && id != target) {
                orderedIdList.add(id);
            }
        }

        for (int targetVal = 0; targetVal < domainLength.get(target); targetVal++) {
            // A fresh enumerator per target value, since SearchSpace cannot be rewound; it needs
            // at least one free variable because hasNext reads the first id.
            SearchSpace space = new SearchSpace(orderedIdList, domainLength);
            double maxUtility = Double.NEGATIVE_INFINITY;

            while (space.hasNext()) {
                basicOperation++;

                Map<Integer, Integer> assign = space.next();
                assign.put(target, targetVal);

                for (int id : assignment.keySet()) {
                    assign.put(id, assignment.get(id));
                }

                double util = this.getValue(assign);

                for (int id : orderedId) {
                    if (id == target) {
                        continue;
                    }

                    util += incomeMessages.get(id)[assign.get(id)];
                }

                maxUtility = Double.max(maxUtility, util);
            }

            result[targetVal] = maxUtility;
        }

        return result;
    }

    /**
     * Runs branch and bound per target value. lowerBound keeps the best full utility so far, and a
     * partial assignment is extended only while an upper bound on its completions beats it;
     * otherwise abort moves the deepest variable to its next value.
     */
    private double[] fdsp(int target, Map<Integer, double[]> incomeMessages, Map<Integer, Integer> assignment) {
        double[] results = new double[domainLength.get(target)];
        List<Integer> orderedIdList = new ArrayList<>();

        for (int id : orderedId) {
            if (id != target && !assignment.containsKey(id)) {
                orderedIdList.add(id);
            }
        }

        Map<Integer, Double> messageEst = this.buildMessageEst(incomeMessages, assignment, target);

        for (int targetVal = 0; targetVal < domainLength.get(target); targetVal++) {
            SearchTree searchTree = new SearchTree(orderedIdList, domainLength);
            double lowerBound = Double.NEGATIVE_INFINITY;
            Map<Integer, Integer> assign = null;

            while (searchTree.hasNext()) {
                assign = searchTree.retrieve();
                assign.put(target, targetVal);

                for (int id : assignment.keySet()) {
                    assign.put(id, assignment.get(id));
                }

                // A complete assignment is scored exactly and may raise the lower bound; next()
                // then advances the last variable, carrying upward as needed.
                if (searchTree.isFull()) {
                    basicOperation++;
                    double util = this.getValue(assign);

                    for (int id : incomeMessages.keySet()) {
                        util += incomeMessages.get(id)[assign.get(id)];
                    }

                    lowerBound = Double.max(lowerBound, util);
                    searchTree.next();
                    continue;
                }

                // The upper bound for a partial assignment adds three parts: exact messages for
                // variables up to curId, the best possible messages after it, and the precomputed
                // bound on local utility given the assigned prefix.
                double ub = 0;

                // Iterates the full order rather than orderedIdList so that pinned variables
                // before curId also count; every one of them already has a value in assign.
                for (int id : orderedId) {
                    if (id == target) {
                        continue;
                    }

                    ub += incomeMessages.get(id)[assign.get(id)];

                    if (id == searchTree.curId()) {
                        break;
                    }
                }

                ub += messageEst.get(searchTree.curId());
                ContinuousNDimData localEst;

                // The informed table exists only when the target lies after curId in orderedId. It
                // fixes the target value while the uninformed one maxes over it, so it is never
                // larger.
                if (informedEst.contains(searchTree.curId(), target)) {
                    localEst = informedEst.get(searchTree.curId(), target, targetVal);
                } else {
                    localEst = uninformedEst.get(searchTree.curId());
                }

                ub += localEst.getValue(assign);

                // The comparison is strict, so a subtree whose bound only ties the best total
                // found so far is pruned.
                if (lowerBound < ub) {
                    searchTree.next();
                } else {
                    searchTree.abort();
                }
            }

            results[targetVal] = lowerBound;
        }

        return results;
    }

    /**
     * Maps each variable to the sum of the largest message entries of all variables after it in
     * orderedId, target excluded; a pinned variable contributes its entry at the pinned value. For
     * order [a, b, c], target b and message maxima 3 for a and 5 for c, a maps to 5, and the last
     * position gets no entry.
     */
    private Map<Integer, Double> buildMessageEst(Map<Integer, double[]> incomeMessages, Map<Integer, Integer> assignment, int target) {
        Map<Integer, Double> messageEst = new HashMap<>();
        double est = 0;

        for (int i = orderedId.size() - 1; i >= 0; i--) {
            int curId = orderedId.get(i);

            if (target == curId) {
                continue;
            }

            if (i != orderedId.size() - 1) {
                messageEst.put(curId, est);
            }

            double maxEntry = Double.NEGATIVE_INFINITY;

            if (assignment.containsKey(curId)) {
                maxEntry = incomeMessages.get(curId)[assignment.get(curId)];
            } else {
                for (double entry : incomeMessages.get(curId)) {
                    maxEntry = Double.max(maxEntry, entry);
                }
            }

            est += maxEntry;
        }

        return messageEst;
    }

    /**
     * Eliminates a variable from the data.
     *
     * @param target the id of the variable to be eliminated.
     * @return A new data without the target variable where the ith value in <code>util</code>
     * represent util(X=i) = max_{T \in D}(util(T, X=i)).
     */
    private ContinuousNDimData eliminate(int target) {
        return eliminate(target, false, 0);
    }

    /**
     * Restricts a variable to a fixed value from the data.
     *
     * @param target the id of the variable to be restricted.
     * @return A data transformed from the original data where the ith value transformed from the original value at
     * <code>value</code>th where util(T, X=value).
     */
    private ContinuousNDimData restrict(int target, int value) {
        return eliminate(target, true, value);
    }

    /**
     * Builds a table over every id except target. For each assignment of the rest it stores either
     * the value at target = value or the maximum over all target values. At least one variable
     * must remain, because SearchSpace reads the first id.
     */
    private ContinuousNDimData eliminate(int target, boolean fixed, int value) {
        int[] orderedId = new int[this.orderedId.size() - 1];
        Map<Integer, Integer> shrinkedDomainLength = new HashMap<>(this.domainLength);

        int idx = 0;

        for (int id : this.orderedId) {
            if (id != target) {
                orderedId[idx++] = id;
            }
        }

        shrinkedDomainLength.remove(target);

        List<Integer> orderedIdList = new LinkedList<>();

        for (int id : orderedId) {
            orderedIdList.add(id);
        }

        ContinuousNDimData data = new ContinuousNDimData(orderedId, shrinkedDomainLength);
        SearchSpace space = new SearchSpace(orderedIdList, shrinkedDomainLength);

        while (space.hasNext()) {
            Map<Integer, Integer> assign = space.next();
            double maxUtility = Double.NEGATIVE_INFINITY;

            if (fixed) {
                assign.put(target, value);
                maxUtility = getValue(assign);
            } else {
                for (int targetVal = 0; targetVal < domainLength.get(target); targetVal++) {
                    assign.put(target, targetVal);
                    maxUtility = Double.max(maxUtility, getValue(assign));
                }
            }

            assign.remove(target);
            data.setValue(assign, maxUtility);
        }

        return data;
    }

    /**
     * Prepares gdp for this target: for each target value it lists all assignments of the other
     * variables with their local utility, sorted highest first. The entries hold values read at
     * call time.
     */
    public void sort(int target) {
        List<Integer> orderedIdList = new LinkedList<>();

        for (int id : orderedId) {
            if (id == target) {
                continue;
            }

            orderedIdList.add(id);
        }

        // Number of entries per target value: 24 slots with a target of 4 values give 6 entries.
        int len = data.length / domainLength.get(target);
        Map<Integer, Entry[]> utilities = new HashMap<>();

        for (int targetVal = 0; targetVal < domainLength.get(target); targetVal++) {
            SearchSpace space = new SearchSpace(orderedIdList, domainLength);
            Entry[] entries = new Entry[len];
            int idx = 0;

            while (space.hasNext()) {
                Map<Integer, Integer> assign = space.next();

                assign.put(target, targetVal);
                entries[idx++] = new Entry(getValue(assign), assign);
            }

            // The arguments are swapped so the order is descending.
            Arrays.sort(entries, new Comparator<Entry>() {
                @Override
                public int compare(Entry o1, Entry o2) {
                    return Double.compare(o2.util, o1.util);
                }
            });

            utilities.put(targetVal, entries);
        }

        sortedUtilities.put(target, utilities);
    }

    /**
     * Needs sort(target) first. messageMax sums each message's largest entry, so no assignment
     * gains more than that from messages. An entry whose local utility is below the best known
     * total minus messageMax cannot win, and because entries are sorted the scan stops at the
     * first such entry.
     */
    private double[] gdp(int target, Map<Integer, double[]> incomeMessages, boolean updateBound) {
        double[] result = new double[domainLength.get(target)];
        double messageMax = 0;

        for (int id : incomeMessages.keySet()) {
            double max = Double.NEGATIVE_INFINITY;

            for (double util : incomeMessages.get(id)) {
                max = Double.max(max, util);
            }

            messageMax += max;
        }

        for (int targetVal = 0; targetVal < result.length; targetVal++) {
            Entry[] sortedEntries = sortedUtilities.get(target).get(targetVal);
            Entry maxEntry = sortedEntries[0];
            // Worked case: a best local entry of 10 with messages summing to 4 gives a bound of
            // 14. With messageMax 6, only entries of local utility 8 or more are scored; GD2P
            // raises this cut-off as better totals appear, while GDP keeps it fixed.
            double bound = maxEntry.util + this.accumulateMessageUtil(incomeMessages, maxEntry.assign);
            double minLocalUtil = bound - messageMax;
            double maxUtil = bound;

            for (Entry entry : sortedEntries) {
                if (entry.util < minLocalUtil) {
                    break;
                }

                basicOperation++;

                double util = entry.util + this.accumulateMessageUtil(incomeMessages, entry.assign);
                maxUtil = Double.max(maxUtil, util);

                if (updateBound) {
                    minLocalUtil = maxUtil - messageMax;
                }
            }

            result[targetVal] = maxUtil;
        }

        return result;
    }

    private boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) < 1e-6;
    }

    /**
     * Needs artGd2pSort(target) first. It walks the utility groups from the highest key down, and
     * each key lies above every local utility in its group. A group whose key falls below the best
     * total minus messageMax therefore ends the walk.
     */
    private double[] artGdp(int target, Map<Integer, double[]> incomeMessages, boolean updateBound) {
        double[] result = new double[domainLength.get(target)];
        Map<Integer, Double> messageEst = this.buildMessageEst(incomeMessages, new HashMap<>(), target);
        double messageMax = 0, maxUtil;
        double bound;
        double localBound;
        double lb;

        for (int id : incomeMessages.keySet()) {
            double max = Double.NEGATIVE_INFINITY;

            for (double util : incomeMessages.get(id)) {
                max = Double.max(max, util);
            }

            messageMax += max;
        }

        for (int targetVal = 0; targetVal < result.length; targetVal++) {
            TreeMap<Double, AndNode> utilities = artGd2pSortedUtilities.get(target).get(targetVal);

            maxUtil = Double.NEGATIVE_INFINITY;
            bound = maxUtil;

            for (double groupUtil : utilities.descendingKeySet()) {
                // No cut-off applies until the first group has set a bound.
                localBound = bound == Double.NEGATIVE_INFINITY ? Double.NEGATIVE_INFINITY : bound - messageMax;

                if (groupUtil < localBound) {
                    break;
                }

                // lb is the message total an assignment in this group must exceed to beat maxUtil,
                // since its local utility is below groupUtil.
                lb = maxUtil == Double.NEGATIVE_INFINITY ? Double.NEGATIVE_INFINITY : maxUtil - groupUtil;
                maxUtil = Double.max(maxUtil, expand(utilities.get(groupUtil), new HashMap<>(), 0, lb, groupUtil, messageEst, incomeMessages));

                // ART_GDP fixes the bound after the first group; ART_GD2P raises it after every
                // group.
                if (updateBound || bound == Double.NEGATIVE_INFINITY) {
                    bound = maxUtil;
                }
            }

            result[targetVal] = maxUtil;
        }

        return result;
    }

    /**
     * Walks one group's and/or tree depth-first, one variable per level in orderedId order. It
     * adds each message entry as values are fixed and the local utility at each leaf, and returns
     * the best total found, or negative infinity when every branch was pruned.
     */
    private double expand(AndNode andNode, Map<Integer, Integer> partialAssignment, double partialUtility, double lb, double localUb, Map<Integer, Double> msgEst, Map<Integer, double[]> incomeMessage) {
        double extendedUtility;
        double maxUtil = Double.NEGATIVE_INFINITY;
        boolean isTarget;
        AndNode nextNode;
        double messageUb;

        for (OrNode orNode : andNode.children) {
            partialAssignment.put(andNode.id, orNode.value);
            extendedUtility = partialUtility;
            // The target is the variable without an incoming message; it adds no message utility
            // and its branches are never pruned.
            isTarget = !incomeMessage.containsKey(andNode.id);

            if (!isTarget) {
                extendedUtility += incomeMessage.get(andNode.id)[orNode.value];
            }

            if (orNode.children.size() > 0) {
                assert orNode.children.size() == 1;

                nextNode = orNode.children.get(0);
                // Bounds the messages reachable below this value: the messages so far plus the
                // best entries of every later variable.
                messageUb = extendedUtility;

                if (!isTarget) {
                    messageUb += msgEst.get(andNode.id);
                }

                if (messageUb > lb || isTarget) {
                    maxUtil = Double.max(maxUtil, expand(nextNode, partialAssignment, extendedUtility, lb, localUb, msgEst, incomeMessage));
                }

                if (maxUtil != Double.NEGATIVE_INFINITY) {
                    // After each branch, lb rises to what the messages must exceed to beat the new
                    // best, given that local utility stays below localUb.
                    lb = Double.max(lb, maxUtil - localUb);
                }
            } else {
                basicOperation++;

                extendedUtility += getValue(partialAssignment);
                maxUtil = Double.max(maxUtil, extendedUtility);
            }

            partialAssignment.remove(andNode.id);
        }

        return maxUtil;
    }

    /**
     * Builds, for each target value, a TreeMap from rounded-up utility keys to an and/or tree of
     * the assignments in that key's group. Paths follow orderedId with the target included, so
     * every or-node gets at most one child.
     */
    public void artGd2pSort(int target) {
        List<Integer> orderedIdList = new LinkedList<>();

        for (int id : orderedId) {
            if (id == target) {
                continue;
            }

            orderedIdList.add(id);
        }

        Map<Integer, TreeMap<Double, AndNode>> sortedUtilities = new HashMap<>();

        for (int targetVal = 0; targetVal < domainLength.get(target); targetVal++) {
            SearchSpace space = new SearchSpace(orderedIdList, domainLength);
            TreeMap<Double, AndNode> andOrTrees = new TreeMap<>();

            while (space.hasNext()) {
                Map<Integer, Integer> assign = space.next();

                assign.put(target, targetVal);
                double actualUtil = getValue(assign);
                // With slotSize 1, a utility of 3.4 gets key 4.0 and -3.4 gets key -2.0, since the
                // cast truncates toward zero; either way the key lies above the utility.
                int slot = (int) (actualUtil / slotSize) + 1;
                double util = slot * slotSize;

                // Nodes are reused through the add methods, so assignments sharing a prefix share
                // a path.
                andOrTrees.putIfAbsent(util, new AndNode(orderedId.get(0)));
                AndNode andNode = andOrTrees.get(util);
                OrNode orNode = andNode.add(assign.get(orderedId.get(0)));

                for (int i = 1; i < orderedId.size(); i++) {
                    int curId = orderedId.get(i);

                    andNode = orNode.add(curId);
                    orNode = andNode.add(assign.get(curId));
                }
            }

            sortedUtilities.put(targetVal, andOrTrees);
        }

        artGd2pSortedUtilities.put(target, sortedUtilities);
    }

    /**
     * Every message key needs a value in assignment.
     */
    private double accumulateMessageUtil(Map<Integer, double[]> incomeMessages, Map<Integer, Integer> assignment) {
        double sum = 0;

        for (int id : incomeMessages.keySet()) {
            sum += incomeMessages.get(id)[assignment.get(id)];
        }

        return sum;
    }

    public void setValue(Map<Integer, Integer> assign, double value) {
        int idx = this.assign2Index(assign);
        data[idx] = value;
    }

    /**
     * Writes by raw index, without the stride computation.
     */
    public void setValue(int idx, double val) {
        data[idx] = val;
    }

    /**
     * One assignment, target included, paired with its local utility.
     */
    private class Entry {
        double util;
        Map<Integer, Integer> assign;

        public Entry(double util, Map<Integer, Integer> assign) {
            this.util = util;
            this.assign = assign;
        }
    }

    /**
     * Tree node for one variable. Its children are that variable's distinct values, looked up
     * through map so that a repeated add returns the existing child.
     */
    private class AndNode {
        int id;
        List<OrNode> children;
        Map<Integer, OrNode> map;

        public AndNode(int id) {
            this.id = id;
            children = new LinkedList<>();
            map = new HashMap<>();
        }

        OrNode add(int value) {
            if (map.containsKey(value)) {
                return map.get(value);
            }

            OrNode node = new OrNode(value);
            children.add(node);
            map.put(value, node);

            return node;
        }
    }

    /**
     * Tree node for one value, whose children are nodes for the next variable, looked up through
     * map the same way.
     */
    private class OrNode {
        int value;
        List<AndNode> children;
        Map<Integer, AndNode> map;

        public OrNode(int value) {
            this.value = value;
            children = new LinkedList<>();
            map = new HashMap<>();
        }

        AndNode add(int id) {
            if (map.containsKey(id)) {
                return map.get(id);
            }

            AndNode node = new AndNode(id);
            children.add(node);
            map.put(id, node);

            return node;
        }
    }

    /**
     * Three-level lookup from variable id, informer id and informer value to a bound table. The
     * array per informer is sized by its domain on first use, and get expects contains to hold.
     */
    private class InformedEstimation {
        private Map<Integer, Map<Integer, ContinuousNDimData[]>> storage;

        public InformedEstimation() {
            this.storage = new HashMap<>();
        }

        public void put(int id, int informerId, int informerVal, ContinuousNDimData data) {
            if (!storage.containsKey(id)) {
                storage.put(id, new HashMap<>());
            }

            Map<Integer, ContinuousNDimData[]> storage = this.storage.get(id);

            if (!storage.containsKey(informerId)) {
                storage.put(informerId, new ContinuousNDimData[domainLength.get(informerId)]);
            }

            ContinuousNDimData[] estimations = storage.get(informerId);

            estimations[informerVal] = data;
        }

        public boolean contains(int id, int informerId) {
            return storage.containsKey(id) && storage.get(id).containsKey(informerId);
        }

        public ContinuousNDimData get(int id, int informerId, int informerVal) {
            return storage.get(id).get(informerId)[informerVal];
        }

        public void clear() {
            storage.clear();
        }
    }

    /**
     * Odometer over the listed ids with the last id fastest: next returns the current assignment
     * as a new map, then increments. The first id is never wrapped, so reaching its domain length
     * ends hasNext. Domains 2 and 2 yield (0,0), (0,1), (1,0), (1,1).
     */
    private class SearchSpace {
        private List<Integer> orderedId;
        private Map<Integer, Integer> domainLength;
        private Map<Integer, Integer> step;

        public SearchSpace(List<Integer> orderedId, Map<Integer, Integer> domainLength) {
            this.orderedId = orderedId;
            this.domainLength = domainLength;
            this.step = new HashMap<>();

            for (int id : orderedId) {
                step.put(id, 0);
            }
        }

        public Map<Integer, Integer> next() {
            Map<Integer, Integer> assignment = new HashMap<>(step);

            boolean carry = false;

            for (int i = orderedId.size() - 1; i >= 0; i--) {
                int curId = orderedId.get(i);
                int val = step.get(curId);

                if (i == orderedId.size() - 1 || carry) {
                    val++;
                    carry = false;

                    if (val == domainLength.get(curId) && i != 0) {
                        val = 0;
                        carry = true;
                    }
                }

                step.put(curId, val);

                if (!carry) {
                    break;
                }
            }

            return assignment;
        }

        public boolean hasNext() {
            int firstId = orderedId.get(0);

            return step.get(firstId) < domainLength.get(firstId);
        }
    }

    /**
     * Enumerates prefixes of the listed ids depth-first, with step holding values for the first k
     * ids. next either descends by setting the next id to 0 or, when all ids are set, advances the
     * last one; abort advances the deepest id and skips its subtree.
     */
    private class SearchTree {
        private List<Integer> orderedId;
        private Map<Integer, Integer> domainLength;
        private Map<Integer, Integer> step;

        public SearchTree(List<Integer> orderedId, Map<Integer, Integer> domainLength) {
            this.orderedId = orderedId;
            this.domainLength = domainLength;
            this.step = new HashMap<>();
            this.step.put(orderedId.get(0), 0);
        }

        private Map<Integer, Integer> retrieve() {
            return new HashMap<>(step);
        }

        public void next() {
            if (isFull()) {
                int lastId = orderedId.get(orderedId.size() - 1);
                int val = step.get(lastId);

                step.put(lastId, val + 1);

                checkCarry();
            } else {
                int nextId = orderedId.get(step.size());

                step.put(nextId, 0);
            }
        }

        public void abort() {
            int curId = curId();
            int val = step.get(curId);

            step.put(curId, val + 1);

            this.checkCarry();
        }

        public int curId() {
            return orderedId.get(step.size() - 1);
        }

        /**
         * When the deepest id overflows it is dropped and its parent advanced, repeating upward;
         * an empty step ends the search. With two ids of 2 values each, advancing {x:0, y:1} gives
         * {x:1}, and next then adds y:0.
         */
        private void checkCarry() {
            if (step.size() == 0) {
                return;
            }

            int lastId = orderedId.get(step.size() - 1);
            boolean carry = step.get(lastId) >= domainLength.get(lastId);

            if (carry) {
                step.remove(lastId);
            }

            Set<Integer> removeIds = new HashSet<>();

            for (int i = step.size() - 1; i >= 0; i--) {
                int curId = orderedId.get(i);
                int val = step.get(curId);

                if (!carry) {
                    break;
                }

                carry = false;
                val++;

                if (val >= domainLength.get(curId)) {
                    carry = true;
                    removeIds.add(curId);
                } else {
                    step.put(curId, val);
                }
            }

            for (int id : removeIds) {
                step.remove(id);
            }
        }

        public boolean hasNext() {
            return step.size() > 0;
        }

        public boolean isFull() {
            return orderedId.size() == step.size();
        }
    }
}
