/*
 * Scans the network interfaces in three ways: every IPv6 address, only non-local IPv6 addresses,
 * or non-local addresses of any family. Each scan skips interfaces that are down and keeps
 * addresses in enumeration order. Any failure during a scan, checked or not, is rethrown as
 * IllegalStateException.
 */
package net.p2p;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface NetAddresses {
    static List<Inet6Address> getIpv6Addresses() {
        List<Inet6Address> ipv6Addresses = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp()) {
                    List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress address : addresses) {
                        if (address instanceof Inet6Address) {
                            ipv6Addresses.add((Inet6Address) address);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throw new IllegalStateException(throwable);
        }
        // The list is empty when no up interface has an IPv6 address.
        return ipv6Addresses;
    }

    static List<Inet6Address> getPublicIpv6Addresses() {
        List<Inet6Address> ipv6Addresses = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp()) {
                    List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress address : addresses) {

                        if (address instanceof Inet6Address) {
                            // Inet6Address does not treat unique local IPv6 addresses as
                            // site-local, so they count as public here.
                            if (!isLocalAddress(address)) {
                                ipv6Addresses.add((Inet6Address) address);
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throw new IllegalStateException(throwable);
        }
        return ipv6Addresses;
    }

    static boolean isLocalAddress(InetAddress inetAddress) {
        // Local means wildcard, link-local, loopback or site-local, as InetAddress defines them;
        // for IPv4, site-local covers the private ranges.
        return (inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() ||
                inetAddress.isLoopbackAddress() || inetAddress.isSiteLocalAddress());
    }

    /**
     * Mixes IPv4 and IPv6, with only the local check filtering, so a host that has only loopback
     * and private addresses yields an empty list.
     */
    static List<InetAddress> getPublicAddresses() {
        List<InetAddress> publicAddresses = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp()) {

                    List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress address : addresses) {
                        if (!isLocalAddress(address)) {
                            publicAddresses.add(address);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Wrapping the failure keeps this method free of checked exceptions, as in the two
            // IPv6 scans.
            throw new IllegalStateException(throwable);
        }

        return publicAddresses;
    }
}
