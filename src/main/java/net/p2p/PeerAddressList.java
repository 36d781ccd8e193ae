/*
 * Holds a list of peer addresses, with factories that decode protobuf entries or wrap local
 * addresses, and picks one address to dial. selectReachable decodes the entries, then drops
 * loopback, then link-local, then site-local addresses, each step only while more than one address
 * remains. If one address survives it is returned as it is; otherwise each address is probed in
 * list order and the first that answers is returned. selectForPeer first parses the peer identity
 * bytes and then does the same.
 */
package net.p2p;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public final class PeerAddressList extends ArrayList<PeerAddress> {

    private static final PeerAddressList EMPTY = new PeerAddressList(0);

    public PeerAddressList() {
    }

    public PeerAddressList(int size) {
        super(size);
    }

    public static PeerAddressList fromProtobufList(PeerId peerId, List<com.google.protobuf.ByteString> data) {
        PeerAddressList list = new PeerAddressList();
        // Entries that ProtoWire.readEntry cannot decode come back as null and are skipped, so the
        // result can be shorter than the input or empty.
        for (com.google.protobuf.ByteString protobuf : data) {
            PeerAddress address = ProtoWire.readEntry(com.google.protobuf.CodedInputStream
                    .newInstance(protobuf.toByteArray()), peerId);
            if (address != null) {
                list.add(address);
            }
        }
        return list;

    }

    private static boolean isReachable(PeerAddress address) {
        try {
            InetAddress inetAddress = InetAddress.
                    getByAddress(address.getAddressBytes());
            // The probe waits at most 250 milliseconds; any failure is passed to
            // CodecUtils.onError and counts as unreachable.
            return inetAddress.isReachable(250);
        } catch (Throwable throwable) {
            CodecUtils.onError(throwable);
            return false;
        }
    }

    public static PeerAddressList fromLocalAddresses(PeerId peerId, int port) {
        Collection<? extends InetAddress> addresses = NetAddresses.getIpv6Addresses();
        PeerAddressList list = new PeerAddressList();
        for (InetAddress inetAddress : addresses) {
            list.add(new PeerAddress(peerId, inetAddress.
                    getAddress(), port));
        }
        return list;

    }

    public static Optional<PeerAddress> selectReachable(
            PeerId peerId, List<com.google.protobuf.ByteString> protobufs) {
        PeerAddressList list = fromProtobufList(peerId, protobufs);

        if (list.isEmpty()) {
            return Optional.empty();
        }
        if (list.size() > 1) {
            removeLoopback(list);
        }
        if (list.size() > 1) {
            removeLinkLocal(list);
        }
        if (list.size() > 1) {
            removeSiteLocal(list);
        }
        // A single survivor skips the reachability check; with several, each probe can take up to
        // 250 milliseconds before the next is tried.
        if (list.size() == 1) {
            return Optional.of(list.get(0));
        } else {

            for (PeerAddress address : list) {
                if (isReachable(address)) {
                    return Optional.of(address);
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<PeerAddress> selectForPeer(byte[] peerId, List<com.google.protobuf.ByteString> address) {
        // Identity bytes that do not parse give an empty result, and no address is decoded.
        Optional<PeerId> peerIdOptional = PeerId.parseIdentity(peerId);
        if (peerIdOptional.isPresent()) {
            return selectReachable(peerIdOptional.get(), address);
        }
        return Optional.empty();
    }

    private static void removeLinkLocal(PeerAddressList list) {
        Iterator<PeerAddress> iterator = list.iterator();
        while (iterator.hasNext()) {
            PeerAddress address = iterator.next();
            // This check runs before each element, so the filter stops once one address is left
            // and never empties a list that started with two or more. Example: of two loopback
            // addresses, only the first is removed.
            if (list.size() == 1) {
                break;
            }
            try {
                InetAddress ia = InetAddress.getByAddress(address.getAddressBytes());
                if (ia.isLinkLocalAddress()) {
                    iterator.remove();
                }
            } catch (Throwable throwable) {
                // Bytes that do not form a valid InetAddress are dropped, the same as matching
                // addresses.
                iterator.remove();
            }

        }
    }

    private static void removeLoopback(PeerAddressList list) {

        Iterator<PeerAddress> iterator = list.iterator();
        while (iterator.hasNext()) {
            PeerAddress address = iterator.next();
            if (list.size() == 1) {
                break;
            }
            try {
                InetAddress ia = InetAddress.getByAddress(address.getAddressBytes());
                if (ia.isLoopbackAddress()) {
                    iterator.remove();
                }
            } catch (Throwable throwable) {
                iterator.remove();
            }

        }
    }

    private static void removeSiteLocal(PeerAddressList list) {

        Iterator<PeerAddress> iterator = list.iterator();
        while (iterator.hasNext()) {
            PeerAddress address = iterator.next();
            if (list.size() == 1) {
                break;
            }
            try {
                InetAddress ia = InetAddress.getByAddress(address.getAddressBytes());
                if (ia.isSiteLocalAddress()) {
                    iterator.remove();
                }
            } catch (Throwable throwable) {
                iterator.remove();
            }

        }
    }
}
