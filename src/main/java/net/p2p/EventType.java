/*
 * Two kinds of event: an outgoing reserve and an incoming connect.
 */
package net.p2p;

public enum EventType {

    OUTGOING_RESERVE_EVENT,
    INCOMING_CONNECT_EVENT
}
