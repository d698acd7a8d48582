/*
 * Static factory that packs any protobuf message into a ProtoMessage holding its descriptor's full
 * type name and its encoded bytes.
 */
package com.renrilin.messaging;

import com.google.protobuf.Message;

/**
 * Turns protobuf messages into messages the peer layer sends.
 */
public final class ProtoFactory {
    private ProtoFactory() {
    }

    public static ProtoMessage wrapMessage(final Message message) {
        return new ProtoMessage(message.getDescriptorForType().getFullName(), message.toByteArray());
    }
}
