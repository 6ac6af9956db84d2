package edu.prisario.core;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the messages sent in a cycle and delivers them once the agents have iterated over it,
 * counting cycles and messages.
 */
public class SyncMailer implements AgentIteratedOverListener {
    private List<Message> messages = new LinkedList<>();
    private int cycleCount = 0;
    private long messageCount = 0;
    private boolean printCycles;
    private boolean printMessages;

    public SyncMailer(boolean printCycles, boolean printMessages) {
        this.printCycles = printCycles;
        this.printMessages = printMessages;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    public boolean hasMessages() {
        return !messages.isEmpty();
    }

    /**
     * Starts the next cycle: delivers the messages of the last one, while what the agents send
     * now waits for the cycle after.
     */
    @Override
    public void agentIteratedOver(Map<Integer, SyncAgent> agentMap) {
        // Swapped before delivery, so messages sent while handling these go to the next cycle.
        List<Message> delivered = messages;
        messages = new LinkedList<>();
        cycleCount++;
        // Counts delivered messages. The solver stops only once the queue is empty, so every
        // message is counted.
        messageCount += delivered.size();
        if (printCycles) {
            System.out.println("cycle " + cycleCount + ": " + delivered.size() + " messages");
        }
        for (Message message : delivered) {
            if (printMessages) {
                System.out.println(message);
            }
            // Messages are delivered in sending order. The receiver must be in the map.
            agentMap.get(message.getReceiver()).disposeMessage(message);
        }
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public long getMessageCount() {
        return messageCount;
    }
}
