/*
 * Bounded set of lookup candidates ordered by distance to the key through PeerEntry.compareTo and
 * shared by concurrent query tasks. Entries enter through insert during seeding and tryAdd for
 * peers learned later. selectPeers feeds the closest unqueried ones back to QueryRunner.
 */
package dht;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KBucket {
    /**
     * Ordering and duplicate checks both use compareTo, so two entries at equal distance count as
     * one.
     */
    private final ConcurrentSkipListSet<PeerEntry> peers =
            new ConcurrentSkipListSet<>();
    private final Lock lock = new ReentrantLock();
    public final int capacity;


    public KBucket(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Below capacity this is a plain add without the lock. At capacity a peer gets in only if
     * closer than the farthest entry, which is then removed only if it has failed. A full bucket
     * of 30 whose farthest entry has not failed grows to 31.
     */
    public boolean tryAdd(PeerEntry peer) {
        if (peers.size() < capacity) {
            return peers.add(peer);
        }
        lock.lock();
        try {
            PeerEntry furthestPeer = farthest();
            Objects.requireNonNull(furthestPeer);
            if (peer.compareDistance(furthestPeer) < 0) {
                boolean add = peers.add(peer);
                if (add) {
                    if (furthestPeer.isFailed()) {
                        peers.remove(furthestPeer);
                    }
                }
                return add;
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Always drops the farthest entry once over capacity, even if that is the one just inserted.
     */
    public void insert(PeerEntry peer) {
        peers.add(peer);
        if (peers.size() > capacity) {
            PeerEntry farthest = peers.last();
            peers.remove(farthest);
        }
    }


    public PeerEntry farthest() {
        return peers.last();
    }

    /**
     * Returns up to 5 unqueried entries, closest first; it does not mark them, and QueryRunner
     * does.
     */
    public List<PeerEntry> selectPeers() {
        List<PeerEntry> results = new ArrayList<>();
        int counter = 0;
        for (PeerEntry entry : peers) {
            if (entry.isQueried()) {
                continue;
            }
            results.add(entry);
            counter = counter + 1;
            if (counter == 5) {
                break;
            }
        }
        return results;
    }


}
