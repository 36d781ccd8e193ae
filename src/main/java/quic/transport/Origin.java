package quic.transport;

/**
 * The packet number spaces and their encryption levels, in the order in which their packets are
 * coalesced into one datagram; the ordinal indexes every per-space array.
 */
public enum Origin {
    Initial, Handshake, App
}
