package edu.prisario.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An agent owning one variable, run in synchronous cycles. Subclasses are created by reflection
 * with this constructor's parameters.
 */
public abstract class SyncAgent {
    protected int id;
    protected int[] domain;
    /**
     * Neighbour id to cost table, indexed [my value index][their value index].
     */
    protected Map<Integer, int[][]> constraintCosts;
    protected List<Integer> neighbours;
    protected List<Integer> allId;
    /**
     * Stays 0, the first value, until a subclass sets it. This is what the solver reads at the
     * end.
     */
    protected int valueIndex = 0;
    private SyncMailer mailer;

    /**
     * Solver looks up this exact signature by reflection, so subclasses must keep it.
     */
    public SyncAgent(int id, int[] domain, Map<Integer, int[][]> constraintCosts, List<Integer> allId, SyncMailer mailer) {
        this.id = id;
        this.domain = domain;
        this.constraintCosts = constraintCosts;
        // Any agent sharing a constraint is a neighbour. The list is sorted ascending.
        this.neighbours = new ArrayList<>(constraintCosts.keySet());
        Collections.sort(this.neighbours);
        this.allId = allId;
        this.mailer = mailer;
    }

    public abstract void initRun();

    public abstract void disposeMessage(Message message);

    protected void sendMessage(int receiver, String type, Object value) {
        // The message is queued and delivered in the next cycle, never at once.
        mailer.addMessage(new Message(id, receiver, type, value));
    }

    public int getValueIndex() {
        return valueIndex;
    }
}
