/*
 * Immutable node value whose NodeType alone decides which of isLink, isRemote and isDirectory is
 * true. Exactly one of the three is true for each type, which is what NodeType.kindOf relies on.
 */
package belrenia;

import java.util.Arrays;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

/**
 * Equality, hashing and toString use type, id, size and name. BelreniaCodec fills the id with
 * the crc32 of the stored bytes.
 */
public final class FsNode extends RecordBase implements net.p2p.FsNode {
    private final NodeType type;
    private final long id;
    private final long size;
    private final String name;

    public FsNode(NodeType type, long id, long size, String name) {
        this.type = type;
        this.id = id;
        this.size = size;
        this.name = name;
    }

    /**
     * Requires the exact class, then compares the boxed fields element by element with equals, so
     * id and size compare by value.
     */
    private boolean sameFields(Object object) {
        if (object == null) return false;
        if (FsNode.class != object.getClass()) return false;
        FsNode other = (FsNode) object;
        return Arrays.equals(this.fields(), other.fields());
    }

    /**
     * One array feeds equals, hashCode and toString; a new field must be added here and to the
     * label string in toString.
     */
    private Object[] fields() {
        return new Object[]{this.type, this.id, this.size, this.name};
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Only FID nodes are remote; encode writes size and name for them as for directories.
     */
    @Override
    public boolean isRemote() {
        return type == NodeType.FID;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isLink() {
        return type == NodeType.RAW;
    }

    @Override
    public final boolean equals(Object object) {
        return sameFields(object);
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(
                FsNode.class, this.fields());
    }

    @Override
    public boolean isDirectory() {
        return type == NodeType.DIR;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public final String toString() {
        return Strings.describe(this.fields(), FsNode.class, "type;id;size;name");
    }
}
