/*
 * Runs lookup queries in waves on an executor. queryPeers takes up to 5 unqueried candidates from
 * the bucket, marks each queried and submits a task per entry. Each successful send starts the
 * next wave, so the lookup continues while the bucket has unqueried entries and the executor runs.
 */
package dht;

import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import net.p2p.CodecUtils;
import routing.RoutingTable;

interface QueryRunner {
    /**
     * Every outcome marks the entry failed, which lets tryAdd evict it from a full bucket. Only a
     * send that returns normally starts another wave. Timeouts and connect errors also remove the
     * peer from the peer store.
     */
    private static void queryOne(DhtLookup.QuerySender queryer, KBucket queried,
                                 PeerEntry entry, ExecutorService executor, RoutingTable routing) {
        try {
            queryer.send(queried, entry);
            entry.markFailed();
            queryPeers(executor, routing, queried, queryer);
        } catch (TimeoutException | ConnectException connectException) {
            entry.markFailed();
            DhtLookup.forgetPeer(routing, entry);
        } catch (InterruptedException ignore) {
            entry.markFailed();
        } catch (Throwable throwable) {
            CodecUtils.onError(throwable);
            entry.markFailed();
        }
    }

    static void startQueries(ExecutorService executor, RoutingTable routing,
                             KBucket queried, DhtLookup.QuerySender queryer) {
        queryPeers(executor, routing, queried, queryer);
    }


    static void queryPeers(ExecutorService executor, RoutingTable routing,
                           KBucket queried, DhtLookup.QuerySender queryer) {
        if (executor.isShutdown()) {
            return;
        }
        List<PeerEntry> list = queried.selectPeers();
        for (PeerEntry entry : list) {
            // Marked before scheduling so later selectPeers calls do not return it again.
            entry.markQueried();
            executor.execute(() -> queryOne(queryer, queried, entry, executor, routing));
        }
    }
}
