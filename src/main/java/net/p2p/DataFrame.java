/*
 * Holds a short code and a ByteBuffer in final fields, and builds equals, hashCode and toString
 * from the same two-element fields array.
 */
package net.p2p;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

/**
 * Pairs a short code with a buffer. ByteBuffer equality and hash depend on the bytes between
 * position and limit, so reading the buffer changes both.
 */
public final class DataFrame extends RecordBase {
    private final short code;
    private final ByteBuffer buffer;

    public DataFrame(short code, ByteBuffer buffer) {
        this.code = code;
        this.buffer = buffer;
    }

    /**
     * Arrays.equals compares element by element, so the boxed codes must match and the buffers
     * must be equal as ByteBuffer defines equality.
     */
    private boolean fieldsEqual(Object other) {
        if (other == null) {
            return false;
        } else if (getClass() != other.getClass()) {
            return false;
        } else return Arrays.equals(fields(), ((DataFrame) other).fields());
    }

    private Object[] fields() {
        return new Object[]{code, buffer};
    }

    /**
     * Gives a frame whose buffer has capacity 0.
     */
    public static DataFrame ofCode(short s) {
        return new DataFrame(s, ByteBuffer.allocate(0));
    }

    public static DataFrame of(short s, ByteBuffer buffer) {
        // The factory rejects a null buffer, while the public constructor accepts one.
        Objects.requireNonNull(buffer);
        return new DataFrame(s, buffer);
    }

    @Override
    public final boolean equals(Object other) {
        return fieldsEqual(other);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(DataFrame.class, fields());
    }

    public short getCode() {
        return code;
    }

    @Override
    public final String toString() {
        return Strings.describe(fields(), DataFrame.class, "code;buffer");
    }
}
