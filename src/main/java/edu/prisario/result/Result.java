package edu.prisario.result;

/**
 * What a run ends with: the cost of the final assignment, the cycles, the messages and the time.
 */
public class Result {
    /**
     * cost is the total over all constraints as a long, and time is in milliseconds.
     */
    private long cost;
    private int cycles;
    private long messages;
    private long time;

    public Result(long cost, int cycles, long messages, long time) {
        this.cost = cost;
        this.cycles = cycles;
        this.messages = messages;
        this.time = time;
    }

    public long getCost() {
        return cost;
    }

    @Override
    public String toString() {
        return "cost: " + cost + ", cycles: " + cycles + ", messages: " + messages + ", time: " + time + " ms";
    }
}
