/*
 * Looks up the handler for a stream's protocol in a ProtocolMap and forwards the stream event to
 * it as a ConnectionListener. Data, open, close and reset events each go to the matching callback.
 * When no handler is mapped, the stream is reset with the value 100 instead. Three of the four
 * dispatchers reject a null protocol id with a NullPointerException before the lookup.
 */
package net.p2p;

import quic.transport.Http2Stream;

import java.util.Arrays;
import java.util.Objects;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

/**
 * Routes stream events to the ConnectionListener registered in handlers for a protocol. Equality
 * and hash go by handlers alone.
 */
public final class StreamHandlerRouter extends RecordBase {
    private final ProtocolMap handlers;

    public StreamHandlerRouter(ProtocolMap handlers) {
        this.handlers = handlers;
    }

    private boolean fieldsEqual(Object other) {
        if (other == null) {
            return false;
        } else if (getClass() != other.getClass()) {
            return false;
        } else return Arrays.equals(fields(), ((StreamHandlerRouter) other).fields());
    }

    private Object[] fields() {
        return new Object[]{handlers};
    }

    @Override
    public final boolean equals(Object other) {
        return fieldsEqual(other);
    }

    /**
     * Passes the bytes on unchanged, and any exception from onData reaches the caller.
     */
    public void dispatchWithPayload(Http2Stream stream, ProtocolId protocolId, byte[] bytes) throws Exception {
        Objects.requireNonNull(protocolId, "data unknown protocol");
        // Throws ClassCastException if the value mapped in handlers is not a ConnectionListener.
        ConnectionListener listener = (ConnectionListener) handlers.get(protocolId);
        if (listener != null) {
            listener.onData(stream, bytes);
        } else {
            // Resetting ends a stream whose protocol has no registered listener.
            stream.reset(100L);
        }
    }

    public void dispatchOpen(Http2Stream stream, ProtocolId protocolId) {
        Objects.requireNonNull(protocolId, "data unknown protocol");
        ConnectionListener listener = (ConnectionListener) handlers.get(protocolId);
        if (listener != null) {
            listener.onOpened(stream);
        } else {
            stream.reset(100L);
        }
    }

    /**
     * This dispatcher calls onClosed and hands protocolId to handlers.get without the null check the
     * others make.
     */
    public void dispatchClosed(Http2Stream stream, ProtocolId protocolId) {
        ConnectionListener listener = (ConnectionListener) handlers.get(protocolId);
        if (listener != null) {
            listener.onClosed(stream);
        } else {
            stream.reset(100L);
        }
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(StreamHandlerRouter.class, fields());
    }

    /**
     * A reset event for an unmapped protocol is answered with a further reset of the same stream.
     */
    public void dispatchReset(Http2Stream stream, ProtocolId protocolId) {
        Objects.requireNonNull(protocolId, "data unknown protocol");
        ConnectionListener listener = (ConnectionListener) handlers.get(protocolId);
        if (listener != null) {
            listener.onReset(stream);
        } else {
            stream.reset(100L);
        }
    }

    @Override
    public final String toString() {
        return Strings.describe(fields(), StreamHandlerRouter.class, "handlers");
    }
}
