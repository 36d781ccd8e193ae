/*
 * A stored file kept as five immutable fields. It answers the FsNode questions with fixed values:
 * never a link or a directory, always remote. Equality, hash and text all come from one array of
 * those fields.
 */
package net.p2p;

import java.util.Arrays;
import java.util.List;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

/**
 * A stored file (FID record): remote, never a link or a directory, holding its chunk children and
 * data.
 */
public final class Stream extends RecordBase implements FsNode {

    private final long id;
    private final long size;
    private final String name;
    private final List<FsNode> children;
    private final byte[] data;

    public Stream(long id, long size, String name, List<FsNode> children, byte[] data) {
        this.id = id;
        this.size = size;
        this.name = name;
        this.children = children;
        this.data = data;
    }

    /**
     * The order here is the order of the name list in toString, so a new field must be added to
     * both; equals and hashCode then pick it up with no other change.
     */
    private Object[] fieldValues() {
        return new Object[]{id, size, name, children, data};
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public final boolean equals(Object o) {
        // Matches only an object of exactly this class, then compares the five field values
        // pairwise with Arrays.equals.
        return o != null && Stream.class == o.getClass()
                && Arrays.equals(fieldValues(), ((Stream) o).fieldValues());
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(Stream.class, fieldValues());
    }

    @Override
    public final String toString() {
        return Strings.describe(fieldValues(), Stream.class, "id;size;name;children;data");
    }
}
