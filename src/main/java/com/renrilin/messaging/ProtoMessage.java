/*
 * Serializable holder of a protobuf type name and its encoded bytes, so a receiver can match the
 * name and parse the bytes.
 */
package com.renrilin.messaging;

/**
 * A protobuf message carried over the peer connection: its full type name and its encoded bytes.
 */
public final class ProtoMessage implements IMessage {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final byte[] bytes;

    /**
     * Keeps the given array without copying it, so the caller must not change the array
     * afterwards.
     */
    ProtoMessage(final String type, final byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    /** The protobuf full name of the message type, e.g. {@code renrilin.shared.migration.UsmtFilesRequestMessage}. */
    public String getType() {
        return type;
    }

    public byte[] getBytes() {
        // Returns a copy, so callers cannot change the stored bytes.
        return bytes.clone();
    }

    @Override
    public String toString() {
        return "ProtoMessage[" + type + ", " + bytes.length + " bytes]";
    }
}
