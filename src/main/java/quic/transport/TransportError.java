/*
 * Checked exception carrying one transport error code: its message is the constant's name, and
 * getErrorCode returns the constant's numeric value.
 */
package quic.transport;

import net.p2p.CodecUtils;

public final class TransportError extends Exception {

	/**
	 * Each constant's code is cast to short; every listed value fits, the largest being 0x53F8.
	 */
	public enum TransportErrorCode {
		NO_ERROR(0x00),
		INTERNAL_ERROR(0x01),
		CONNECTION_REFUSED(0x02),
		FLOW_CONTROL_ERROR(0x03),
		STREAM_LIMIT_ERROR(0x04),
		STREAM_STATE_ERROR(0x05),
		FINAL_SIZE_ERROR(0x06),
		FRAME_ENCODING_ERROR(0x07),
		TRANSPORT_PARAMETER_ERROR(0x08),
		CONNECTION_ID_LIMIT_ERROR(0x09),
		PROTOCOL_VIOLATION(0x0A),
		INVALID_TOKEN(0x0B),
		APPLICATION_ERROR(0x0C),
		CRYPTO_BUFFER_EXCEEDED(0x0D),
		KEY_UPDATE_ERROR(0x0E),
		AEAD_LIMIT_REACHED(0x0F),
		NO_VIABLE_PATH(0x10),
		CRYPTO_ERROR(0x100),
		VERSION_NEGOTIATION_ERROR(0x53F8);

		private final short code;

		TransportErrorCode(int code) {
			this.code = (short) code;
		}

		public short getCode() {
			return code;
		}
	}

	private final long errorCode;

	public TransportError(TransportErrorCode code) {
		super(code.name());
		this.errorCode = code.getCode();
		// Only NO_ERROR, whose code is 0, skips the debug log.
		if (this.errorCode != 0) {
			CodecUtils.debug("TransportError " + code.name());
		}
	}

	public long getErrorCode() {
		return errorCode;
	}

}
