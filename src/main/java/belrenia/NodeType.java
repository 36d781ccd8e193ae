/*
 * The three node kinds and the one-byte codes that BelreniaCodec writes for them.
 */
package belrenia;

public enum NodeType {
    FID,
    DIR,
    RAW;

    /**
     * Codes are fixed per constant (RAW 0, FID 1, DIR 2), so reordering the constants does not
     * change the encoding.
     */
    static byte toByte(NodeType nodeType) {
        return switch (nodeType) {
            case RAW -> 0;
            case FID -> 1;
            case DIR -> 2;
        };
    }

    /**
     * Checks isLink first; a node for which no predicate holds throws IllegalStateException.
     */
    static byte kindOf(net.p2p.FsNode node) {
        if (node.isLink()) {
            return toByte(NodeType.RAW);
        }
        if (node.isRemote()) {
            return toByte(NodeType.FID);
        }
        if (node.isDirectory()) {
            return toByte(NodeType.DIR);
        }
        throw new IllegalStateException();
    }

}
