package edu.prisario.core;

/**
 * A message from one agent to another: a type and a value whose kind the type decides.
 */
public class Message {
    private int sender;
    private int receiver;
    private String type;
    private Object value;

    public Message(int sender, int receiver, String type, Object value) {
        this.sender = sender;
        this.receiver = receiver;
        this.type = type;
        this.value = value;
    }

    public int getSender() {
        return sender;
    }

    public int getReceiver() {
        return receiver;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * A table is shown by its variables, any other value by its own string.
     */
    @Override
    public String toString() {
        // A table is shown only by its variables, so a printed message stays one line.
        Object shown = value instanceof ContinuousNDimData ? ((ContinuousNDimData) value).getId() : value;
        return type + " " + sender + "->" + receiver + " " + shown;
    }
}
