package quic.transport;

/**
 * The kinds of frame that QuicFrame builds.
 */
public enum FrameType {
    AckFrame, ConnectionCloseFrame, CryptoFrame, DataBlockedFrame, MaxDataFrame, MaxStreamDataFrame,
    MaxStreamsFrame, NewConnectionIdFrame, PaddingFrame, PathResponseFrame, PingFrame, ResetStreamFrame,
    RetireConnectionIdFrame, StreamDataBlockedFrame, StreamFrame
}
