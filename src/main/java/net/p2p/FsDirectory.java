/*
 * A directory node type with shared constants for empty data and an empty child list.
 */
package net.p2p;

import java.util.Collections;
import java.util.List;

public interface FsDirectory extends FsNode {

    byte[] EMPTY_DATA = new byte[0];

    List EMPTY_CHILDREN = Collections.emptyList();


}
