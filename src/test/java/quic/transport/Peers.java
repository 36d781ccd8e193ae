package quic.transport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.p2p.KeyCipher;
import net.p2p.PeerAddress;
import net.p2p.PeerId;
import net.p2p.PeerRegistry;
import net.p2p.ProtocolMap;
import net.p2p.TlsIdentity;
import routing.RoutingTable;
import signing.Signer;

/**
 * Test support: the js-libp2p peers that peers/start.mjs starts on 127.0.0.1, and a client
 * identity to reach them with.
 */
public final class Peers {

    private static List<PeerAddress> started;

    /**
     * The addresses of a chain of four peers, started once for all tests and stopped with the
     * test JVM.
     */
    public static synchronized List<PeerAddress> chain() throws Exception {
        if (started == null) {
            started = start(4);
        }
        return started;
    }

    private static List<PeerAddress> start(int count) throws Exception {
        List<PeerAddress> addresses = new ArrayList<>();
        Process process = new ProcessBuilder("node", "start.mjs", String.valueOf(count))
                .directory(new File("peers")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = reader.readLine(); !"READY".equals(line); line = reader.readLine()) {
            String[] parts = line.split(" ");
            addresses.add(new PeerAddress(PeerId.parse(parts[2]),
                    InetAddress.getLoopbackAddress().getAddress(), Integer.parseInt(parts[3])));
        }
        return addresses;
    }

    /**
     * A routing table with a new identity, the given handlers and the given routing peers.
     */
    public static RoutingTable config(ProtocolMap handlers, List<PeerAddress> routingPeers) throws Exception {
        Signer.KeyPair keys = Signer.KeyPair.generate();
        PeerId self = new PeerId(keys.getPublicKey());
        TlsIdentity identity = TlsIdentity.generateSelfSigned(new KeyCipher(self, keys.getSeed()));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        return new RoutingTable(identity, handlers, executor, routingPeers, new PeerRegistry());
    }
}
