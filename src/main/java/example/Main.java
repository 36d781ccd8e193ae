package example;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dht.DhtLookup;
import net.p2p.FileStore;
import net.p2p.HashKey;
import net.p2p.KeyCipher;
import net.p2p.PeerAddress;
import net.p2p.PeerId;
import net.p2p.PeerRegistry;
import net.p2p.ProtocolMap;
import net.p2p.Stream;
import net.p2p.TlsIdentity;
import routing.RoutingTable;
import signing.Signer;

/**
 * Makes an identity, stores a file and prints its FID record, then runs a lookup for that record
 * against the peers that peers/start.mjs printed (read from the file given as argument, or from
 * standard input) and prints the peers it connected to and the peer store.
 */
public final class Main {

    private static String describe(PeerAddress peer) throws Exception {
        return peer.getPeerId().toBase58() + " "
                + InetAddress.getByAddress(peer.getAddressBytes()).getHostAddress() + ":" + peer.getPort();
    }

    public static void main(String[] args) throws Exception {
        Signer.KeyPair keys = Signer.KeyPair.generate();
        PeerId self = new PeerId(keys.getPublicKey());
        TlsIdentity identity = TlsIdentity.generateSelfSigned(new KeyCipher(self, keys.getSeed()));
        System.out.println("identity " + self.toBase58());

        FileStore store = new FileStore();
        Stream file = store.openStream("hello.txt", new ByteArrayInputStream("Hello, peers!".getBytes()));
        ByteBuffer buffer = store.read(file.getId());
        byte[] record = new byte[buffer.remaining()];
        buffer.get(record);
        System.out.println("FID record " + Long.toHexString(file.getId()) + " (" + file.getName() + ", "
                + file.size() + " bytes): " + HexFormat.of().formatHex(record));

        // The launcher's lines: "PEER <index> <peerId> <udpPort> <multiaddr>", then "READY"
        BufferedReader reader = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in));
        List<PeerAddress> peers = new ArrayList<>();
        for (String line = reader.readLine(); line != null && !line.equals("READY"); line = reader.readLine()) {
            String[] parts = line.split(" ");
            if (parts[0].equals("PEER")) {
                peers.add(new PeerAddress(PeerId.parse(parts[2]),
                        InetAddress.getLoopbackAddress().getAddress(), Integer.parseInt(parts[3])));
            }
        }
        System.out.println("routing peer " + describe(peers.get(0)));

        ExecutorService executor = Executors.newFixedThreadPool(4);
        RoutingTable routing = new RoutingTable(identity, new ProtocolMap(), executor,
                List.of(peers.get(0)), new PeerRegistry());
        ExecutorService sync = Executors.newFixedThreadPool(4);
        DhtLookup.findClosestPeers(sync, routing, HashKey.ofData(record),
                conn -> System.out.println("connected to " + conn.getRemotePeerId().toBase58()));
        // The lookup runs in the background: give it 5 s, then let the queries under way finish.
        Thread.sleep(5000);
        sync.shutdown();
        sync.awaitTermination(10, TimeUnit.SECONDS);

        System.out.println("peer store:");
        for (PeerAddress peer : routing.peerStore().getAddresses(30)) {
            System.out.println("  " + describe(peer));
        }
        store.close();
        executor.shutdownNow();
        // The connections of the lookup stay open, so exit rather than wait for their threads.
        System.exit(0);
    }
}
