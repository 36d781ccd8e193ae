/*
 * Runs an iterative FIND_NODE lookup over QUIC connections. findClosestPeers builds one request
 * for the key, seeds a bucket with the 30 initial peers closest to the key, and hands QueryRunner
 * a QuerySender. The sender connects to a peer, exchanges the request and adds any new closer
 * peers from the reply to the shared bucket. A queried peer is saved to the peer store when it
 * yielded new peers. Connections to entries flagged connected are passed to the Handler on the
 * same executor, and each step stops once that executor is shut down.
 */
package dht;

import quic.transport.ConnectionFactory;
import quic.transport.QuicConnection;
import quic.transport.QuicConnector;

import com.google.protobuf.ByteString;

import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import tech.lp2p.proto.Dht.Message;

import buffers.BufferUtils;
import net.p2p.CodecUtils;
import net.p2p.HashKey;
import net.p2p.PeerAddress;
import net.p2p.PeerAddressList;
import net.p2p.ProtocolId;
import routing.RoutingTable;

public interface DhtLookup {

    /**
     * Any Throwable from the handler goes to CodecUtils.onError, so it does not escape the
     * executor task.
     */
    private static void deliver(Handler handler, QuicConnection quicConnection) {
        try {
            handler.handle(quicConnection);
        } catch (Throwable throwable) {
            CodecUtils.onError(throwable);
        }
    }

    /**
     * insert evicts the farthest entry past 30, so the seed keeps the 30 initial peers closest to
     * the key.
     */
    private static KBucket seedBucket(RoutingTable routing, HashKey key) {
        KBucket seeded = new KBucket(30);
        for (PeerEntry entry : initialPeers(routing, key)) {
            seeded.insert(entry);
        }
        return seeded;
    }

    /**
     * The checked exceptions thrown here are what QueryRunner sorts into forgetting the peer or
     * only marking it failed.
     */
    interface QuerySender {
        void send(KBucket candidates, PeerEntry peerEntry)
                throws InterruptedException, ConnectException, TimeoutException;
    }


    /**
     * The peer counts as useful only when its reply added at least one new entry to the bucket;
     * only then is it remembered.
     */
    private static void queryPeer(ExecutorService sync, RoutingTable routing,
                                  Message message, Handler handler, HashKey key,
                                  KBucket queried, PeerEntry entry)
            throws InterruptedException, ConnectException, TimeoutException {
        if (sync.isShutdown()) {
            return;
        }
        Message response = sendRequest(sync, routing, entry, message, handler);
        List<PeerEntry> learnedPeers = collectPeers(response, queried, key);
        boolean successful = !learnedPeers.isEmpty();
        if (successful) {
            rememberPeer(routing, entry);
        }
    }


    static void findClosestPeers(ExecutorService sync, RoutingTable routing,
                                 HashKey key, Handler handler) {
        Message message = buildFindNode(key);
        startLookup(sync, routing, key,
                (queried, entry) ->
                        queryPeer(sync, routing, message, handler, key, queried, entry));
    }

    /**
     * Peers with no addresses, or none selectable, are skipped. New entries are flagged connected
     * and measured against the key. Only entries the bucket accepts are returned; the skip-list
     * set compares by distance, so one at the same distance as an existing entry is rejected.
     */
    private static List<PeerEntry> collectPeers(Message response, KBucket queried, HashKey key) {
        List<PeerEntry> successful = new ArrayList<>();
        for (Message.Peer peer : response.getCloserPeersList()) {
            if (peer.getAddrsCount() > 0) {
                Optional<PeerAddress> address = PeerAddressList.selectForPeer(peer.getId().toByteArray(),
                        peer.getAddrsList());
                if (address.isPresent()) {
                    PeerEntry entry = PeerEntry.create(address.get(), true, key);
                    if (queried.tryAdd(entry)) {
                        successful.add(entry);
                    }
                }
            }
        }
        return successful;
    }

    /**
     * Only connected entries are stored, so peers seeded from routing.peers() are never added
     * here.
     */
    static void rememberPeer(RoutingTable routing, PeerEntry entry) {
        if (entry.isConnected()) {
            routing.peerStore().addAddress(entry.getPeer());
        }
    }

    /**
     * The response is returned whether or not the connection is also handed to the handler.
     */
    private static Message sendRequest(ExecutorService sync, RoutingTable routing,
                                       PeerEntry proposedPeer, Message message, Handler handler)
            throws InterruptedException, ConnectException, TimeoutException {
        QuicConnection conn = QuicConnector.connect(routing, proposedPeer.getPeer());
        Message response = exchange(conn, message);
        if (proposedPeer.isConnected() && !sync.isShutdown()) {
            sync.execute(() -> deliver(handler, conn));
        }
        return response;
    }

    private static void startLookup(ExecutorService sync, RoutingTable routing,
                                    HashKey key, QuerySender queryer) {
        QueryRunner.startQueries(sync, routing, seedBucket(routing, key), queryer);
    }


    /**
     * Called by QueryRunner when a query times out or cannot connect.
     */
    static void forgetPeer(RoutingTable routing, PeerEntry proposedPeer) {
        // Drops an unreachable peer from the peer store
        routing.peerStore().removeAddress(proposedPeer.getPeer());
    }

    /**
     * Copies the key bytes into the protobuf message and sets the cluster level to 0.
     */
    static Message buildFindNode(HashKey key) {
        return Message.newBuilder()
                .setType(Message.MessageType.FIND_NODE)
                .setKey(ByteString.copyFrom(key.getData()))
                .setClusterLevelRaw(0)
                .build();
    }

    /**
     * Frames the request with the multistream and KAD DHT protocol ids. Any failure to parse the
     * reply becomes a ConnectException, so the caller forgets the peer.
     */
    static Message exchange(QuicConnection conn, Message request)
            throws InterruptedException, ConnectException, TimeoutException {
        var clientConnection = ConnectionFactory.connect(conn);
        ByteBuffer[] buffer = CodecUtils.encodeWithProto(request, ProtocolId.MULTISTREAM, ProtocolId.KAD_DHT);

        ByteBuffer data = clientConnection.sendAndAwait(5L, buffer);
        try {
            return Message.parseFrom(BufferUtils.unwrap(data));
        } catch (Throwable throwable) {
            throw new ConnectException(throwable.getMessage());
        }
    }

    /**
     * Routing-table peers enter with connected false, and addresses from getAddresses(30) with
     * connected true.
     */
    private static List<PeerEntry> initialPeers(RoutingTable routing, HashKey key) {
        List<PeerEntry> list = new ArrayList<>();
        for (PeerAddress peer : routing.peers()) {
            list.add(PeerEntry.create(peer, false, key));
        }
        for (PeerAddress peer : routing.peerStore().getAddresses(30)) {
            list.add(PeerEntry.create(peer, true, key));
        }
        return list;
    }

}
