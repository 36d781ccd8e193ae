/*
 * Interface for turning a peer record into a DataFrame.
 */
package net.p2p;

public interface RecordHandler {

    DataFrame resolve(PeerRecord record);

}
