/*
 * An immutable directory node that is never a link or remote and always reports itself as a
 * directory. The constructor rejects a null name, children or data, any non-empty data, a negative
 * size and names longer than Short.MAX_VALUE characters. equals, hashCode and toString all work
 * from the same five-element field array, so they agree on which fields count.
 */
package net.p2p;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import records.RecordBase;
import wire.codec.ValueHash;
import wire.codec.Strings;

public final class DirectoryEntry extends RecordBase implements FsDirectory {

    private final long id;
    private final long size;
    private final String name;
    private final List children;
    private final byte[] data;

    public DirectoryEntry(long id, long size, String name, List children, byte[] data) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(data);
        Objects.requireNonNull(children);
        // A directory carries no bytes of its own, so only a zero-length data array passes;
        // FsDirectory.EMPTY_DATA fits.
        CodecUtils.check(data.length == 0, "Dir has no data");
        CodecUtils.check(size >= 0, "Invalid size");
        CodecUtils.check(name.length() <= Short.MAX_VALUE, "Invalid name length");
        this.id = id;
        this.size = size;
        this.name = name;
        this.children = children;
        this.data = data;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    /**
     * Requires the exact DirectoryEntry class, so another FsDirectory implementation never
     * compares equal, even with the same values.
     */
    private boolean sameContents(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> clazz = o.getClass();
        if (DirectoryEntry.class != clazz) {
            return false;
        }
        return Arrays.equals(fieldValues(), ((DirectoryEntry) o).fieldValues());
    }


    private Object[] fieldValues() {
        return new Object[]{id, size, name, children, data};
    }

    @Override
    public final boolean equals(Object o) {
        return sameContents(o);
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(
                DirectoryEntry.class, fieldValues());
    }

    @Override
    public final String toString() {
        // The semicolon-separated names must follow the order in fieldValues; adding a field means
        // changing both.
        return Strings.describe(
                fieldValues(), DirectoryEntry.class, "id;size;name;children;data");
    }
}
