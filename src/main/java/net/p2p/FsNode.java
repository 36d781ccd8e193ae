/*
 * A read-only view of a node: its name, link, remote and directory flags, size and id.
 */
package net.p2p;

public interface FsNode {


    String getName();

    boolean isLink();

    boolean isRemote();

    boolean isDirectory();

    long size();

    long getId();
}
