/*
 * Holds one immutable set of transport parameters, with nested value types for a preferred address
 * and for version information. Each class builds equals, hashCode and toString from a single
 * fieldValues array, so the three stay in step. createDefault fills in fixed values and takes only
 * the version, connection ID length and version information from its caller. Arrays passed to the
 * constructors are stored as given, and the getters return them directly.
 */
package quic.transport;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.net.InetAddress;
import java.util.Arrays;

public final class TransportParameters extends RecordBase {

	/**
	 * Two address-and-port pairs plus a connection ID and a reset token; it has no getters, so
	 * these values are seen only through equals, hashCode and toString.
	 */
	public static final class PreferredAddress extends RecordBase {

		private final InetAddress ipv4Address;

		private final int ipv4Port;

		private final InetAddress ipv6Address;

		private final int ipv6Port;

		private final byte[] connectionId;

		private final byte[] statelessResetToken;


		public PreferredAddress(final InetAddress ipv4Address, final int ipv4Port, final InetAddress ipv6Address,
								final int ipv6Port, final byte[] connectionId, final byte[] statelessResetToken) {
			this.ipv4Address = ipv4Address;
			this.ipv4Port = ipv4Port;
			this.ipv6Address = ipv6Address;
			this.ipv6Port = ipv6Port;
			this.connectionId = connectionId;
			this.statelessResetToken = statelessResetToken;
		}

		/**
		 * Needs exactly this class before comparing the two fieldValues arrays element by element.
		 */
		private boolean fieldsEqual(final Object other) {
			if (other == null) {
				return false;
			}
			if (PreferredAddress.class != other.getClass()) {
				return false;
			}
			return Arrays.equals(fieldValues(), ((PreferredAddress) other).fieldValues());
		}

		// component values in declaration order
		private Object[] fieldValues() {
			return new Object[]{ipv4Address, ipv4Port, ipv6Address, ipv6Port, connectionId, statelessResetToken};
		}

		@Override
		public final boolean equals(final Object other) {
			return fieldsEqual(other);
		}

		@Override
		public final int hashCode() {
			return ValueHash.hash(PreferredAddress.class, fieldValues());
		}

		@Override
		public final String toString() {
			// The labels are separated by semicolons and follow the order of fieldValues.
			return Strings.describe(fieldValues(), PreferredAddress.class, "ipv4Address;ipv4Port;ipv6Address;ipv6Port;connectionId;statelessResetToken");
		}

	}

	/**
	 * A chosen version plus a list of other versions, both returned by getters as stored.
	 */
	public static final class VersionInformation extends RecordBase {

		private final int chosenVersion;

		private final int[] otherVersions;

		public VersionInformation(final int chosenVersion, final int[] otherVersions) {
			this.chosenVersion = chosenVersion;
			this.otherVersions = otherVersions;
		}

		private boolean fieldsEqual(final Object other) {
			if (other == null) {
				return false;
			}
			if (VersionInformation.class != other.getClass()) {
				return false;
			}
			return Arrays.equals(fieldValues(), ((VersionInformation) other).fieldValues());
		}

		// component values in declaration order
		private Object[] fieldValues() {
			return new Object[]{chosenVersion, otherVersions};
		}

		@Override
		public final boolean equals(final Object other) {
			return fieldsEqual(other);
		}

		public int getChosenVersion() {
			return chosenVersion;
		}

		public int[] getOtherVersions() {
			return otherVersions;
		}

		@Override
		public final int hashCode() {
			return ValueHash.hash(VersionInformation.class, fieldValues());
		}

		@Override
		public final String toString() {
			return Strings.describe(fieldValues(), VersionInformation.class, "chosenVersion;otherVersions");
		}

	}

	// Fields
	private final PreferredAddress preferredAddress;
	private final VersionInformation versionInformation;
	/**
	 * Typed as Number, so it can be null; createDefault passes null here.
	 */
	private final Number originalVersion;
	private final int idleTimeout;
	private final int initialMaxData;
	private final int initialMaxStreamDataBidiLocal;
	private final int initialMaxStreamDataBidiRemote;
	private final int initialMaxStreamDataUni;
	private final int initialMaxStreamsBidi;
	private final int initialMaxStreamsUni;
	private final int ackDelayExponent;
	private final int maxAckDelay;
	private final int connectionIdLength;
	private final int maxUdpPayloadSize;
	private final Number version;
	/**
	 * createDefault leaves this null, as it does the reset token and the preferred address.
	 */
	private final byte[] originalDestinationConnectionId;
	private final byte[] statelessResetToken;
	private final boolean migrationEnabled;
	private final int maxDatagramSize;
	private final int activeConnectionIdLimit;

	/**
	 * Stores every argument as given, with no range or null checks.
	 */
	public TransportParameters(final PreferredAddress preferredAddress,
							   final VersionInformation versionInformation,
							   final Number originalVersion,
							   final int idleTimeout,
							   final int initialMaxData,
							   final int initialMaxStreamDataBidiLocal,
							   final int initialMaxStreamDataBidiRemote,
							   final int initialMaxStreamDataUni,
							   final int initialMaxStreamsBidi,
							   final int initialMaxStreamsUni,
							   final int ackDelayExponent,
							   final int maxAckDelay,
							   final int connectionIdLength,
							   final int maxUdpPayloadSize,
							   final Number version,
							   final byte[] originalDestinationConnectionId,
							   final byte[] statelessResetToken,
							   final boolean migrationEnabled,
							   final int maxDatagramSize,
							   final int activeConnectionIdLimit) {
		this.preferredAddress = preferredAddress;
		this.versionInformation = versionInformation;
		this.originalVersion = originalVersion;
		this.idleTimeout = idleTimeout;
		this.initialMaxData = initialMaxData;
		this.initialMaxStreamDataBidiLocal = initialMaxStreamDataBidiLocal;
		this.initialMaxStreamDataBidiRemote = initialMaxStreamDataBidiRemote;
		this.initialMaxStreamDataUni = initialMaxStreamDataUni;
		this.initialMaxStreamsBidi = initialMaxStreamsBidi;
		this.initialMaxStreamsUni = initialMaxStreamsUni;
		this.ackDelayExponent = ackDelayExponent;
		this.maxAckDelay = maxAckDelay;
		this.connectionIdLength = connectionIdLength;
		this.maxUdpPayloadSize = maxUdpPayloadSize;
		this.version = version;
		this.originalDestinationConnectionId = originalDestinationConnectionId;
		this.statelessResetToken = statelessResetToken;
		this.migrationEnabled = migrationEnabled;
		this.maxDatagramSize = maxDatagramSize;
		this.activeConnectionIdLimit = activeConnectionIdLimit;
	}

	private boolean fieldsEqual(final Object other) {
		if (other == null) {
			return false;
		}
		if (TransportParameters.class != other.getClass()) {
			return false;
		}
		return Arrays.equals(fieldValues(), ((TransportParameters) other).fieldValues());
	}

	// component values in declaration order
	private Object[] fieldValues() {
		// Twenty components in declaration order, matched one to one with the labels in toString.
		return new Object[]{preferredAddress, versionInformation, originalVersion, idleTimeout, initialMaxData,
				initialMaxStreamDataBidiLocal, initialMaxStreamDataBidiRemote, initialMaxStreamDataUni,
				initialMaxStreamsBidi, initialMaxStreamsUni, ackDelayExponent, maxAckDelay, connectionIdLength,
				maxUdpPayloadSize, version, originalDestinationConnectionId, statelessResetToken, migrationEnabled,
				maxDatagramSize, activeConnectionIdLimit};
	}

	/**
	 * Arguments follow the constructor's order: idle timeout 30_000, initial max data 786_432, and
	 * 524_288 for each of the three per-stream data limits. Then come 256 bidirectional and 5
	 * unidirectional streams, ack delay exponent 3, max ack delay 26, max UDP payload 1452,
	 * migration enabled, max datagram size 1200 and an active connection ID limit of 8.
	 */
	public static TransportParameters createDefault(final Number version, final int connectionIdLength,
													final VersionInformation versionInformation) {

		return new TransportParameters(
				null,
				versionInformation,
				null,
				30_000,
				786_432,
				524_288,
				524_288,
				524_288,
				256,
				5,
				3,
				26,
				connectionIdLength,
				1452,
				version,
				null,
				null,
				true,
				1200, 8
		);
	}

	@Override
	public final boolean equals(final Object other) {
		return fieldsEqual(other);
	}

	public int getAckDelayExponent() {
		return ackDelayExponent;
	}

	public int getActiveConnectionIdLimit() {
		return activeConnectionIdLimit;
	}

	public int getConnectionIdLength() {
		return connectionIdLength;
	}

	@Override
	public final int hashCode() {
		// Hashes the same fieldValues that equals compares, so equal objects get equal hashes.
		return ValueHash.hash(TransportParameters.class, fieldValues());
	}

	public int getInitialMaxData() {
		return initialMaxData;
	}

	public int getInitialMaxStreamDataBidiLocal() {
		return initialMaxStreamDataBidiLocal;
	}

	public int getInitialMaxStreamDataBidiRemote() {
		return initialMaxStreamDataBidiRemote;
	}

	public int getInitialMaxStreamDataUni() {
		return initialMaxStreamDataUni;
	}

	public int getInitialMaxStreamsBidi() {
		return initialMaxStreamsBidi;
	}

	public int getInitialMaxStreamsUni() {
		return initialMaxStreamsUni;
	}

	/**
	 * May be null if the constructor was given null, since the type is Number rather than int.
	 */
	public Number getVersion() {
		return version;
	}

	public int getMaxAckDelay() {
		return maxAckDelay;
	}

	public int getMaxDatagramSize() {
		return maxDatagramSize;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public int getMaxUdpPayloadSize() {
		return maxUdpPayloadSize;
	}

	@Override
	public final String toString() {
		return Strings.describe(fieldValues(), TransportParameters.class, "preferredAddress;versionInformation;originalVersion;idleTimeout;initialMaxData;initialMaxStreamDataBidiLocal;initialMaxStreamDataBidiRemote;initialMaxStreamDataUni;initialMaxStreamsBidi;initialMaxStreamsUni;ackDelayExponent;maxAckDelay;connectionIdLength;maxUdpPayloadSize;version;originalDestinationConnectionId;statelessResetToken;migrationEnabled;maxDatagramSize;activeConnectionIdLimit");
	}

	/**
	 * createDefault always leaves this null, so only the full constructor can set it.
	 */
	public Number getOriginalVersion() {
		return originalVersion;
	}
	public byte[] getOriginalDestinationConnectionId() {
		return originalDestinationConnectionId;
	}
	public byte[] getStatelessResetToken() {
		return statelessResetToken;
	}
	public VersionInformation getVersionInformation() {
		return versionInformation;
	}

}
