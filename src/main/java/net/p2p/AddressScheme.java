/*
 * Declares six address schemes as enum constants, with https and http declared first.
 */
package net.p2p;

public enum AddressScheme {
    https, http,
    pns,
    ipfs,
    magnet,
    file
}
