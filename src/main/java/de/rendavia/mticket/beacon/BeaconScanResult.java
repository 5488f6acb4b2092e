/*
 * Parses one Bluetooth LE scan result into iBeacon fields, which are UUID, major, minor and
 * calibrated transmit power, and estimates distance from the received signal strength. The
 * constructor rejects any scan whose Apple manufacturer data does not have the expected length,
 * type and length bytes, so every instance holds well-formed fields. Equality and hashing use only
 * the device address and the three ID fields, so two sightings of the same beacon compare equal
 * whatever their timestamp or distance.
 */
package de.rendavia.mticket.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import de.rendavia.mticket.common.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("InlinedApi")
public class BeaconScanResult implements Cloneable {
	protected static final String logTag = BeaconScanResult.class.getSimpleName();

	/**
	 * Bluetooth company identifier under which the scan record's manufacturer data is looked up;
	 * the scan filter in BeaconTicketInspection uses it too.
	 */
	static final int appleManufacturerId = 0x004C;
	/**
	 * Layout of the 23 bytes: type at 0, length at 1, UUID at 2 to 17, major at 18 and 19, minor
	 * at 20 and 21, and calibrated power at 22.
	 */
	private static final int manufacturerDataLength = 23;
	static final int uuidOffset = 2;
	private static final int uuidLength = 16;
	private static final int majorOffset = uuidOffset + uuidLength;
	private static final int majorLength = 2;
	private static final int minorOffset = majorOffset + majorLength;
	private static final int minorLength = 2;

	static final byte beaconType = 0x02;
	/**
	 * 0x15 is 21, the count of bytes after the length byte: 16 UUID + 2 major + 2 minor + 1 power.
	 */
	static final byte beaconLength = 0x15;

	private final long timestamp;
	private ScanResult scanResult;
	private final byte[] uuidBytes;
	private final byte[] majorBytes;
	private final byte[] minorBytes;
	private final byte txCalibratedPower;
	private final String deviceAddress;
	/**
	 * Set by the constructor, so -1 is never visible to callers.
	 */
	private double distance = -1;

	@SuppressLint("NewApi")
	public BeaconScanResult(final ScanResult result) {
		if (result == null) {
			throw new IllegalArgumentException("result is null");
		}

		scanResult = result;
		// Wall-clock time of parsing, not of reception; BeaconSet's cleaner compares it against
		// System.currentTimeMillis().
		this.timestamp = System.currentTimeMillis();

		this.deviceAddress = result.getDevice().getAddress();

		// Any failing check below throws IllegalArgumentException, which the scan callback catches
		// to drop non-beacon packets.
		final byte[] manufactData = result.getScanRecord().getManufacturerSpecificData(appleManufacturerId);

		if (manufactData == null) {
			throw new IllegalArgumentException("manufactData is null");
		}

		if (manufactData.length != manufacturerDataLength) {
			throw new IllegalArgumentException("manufactData doesn't match Apples length");
		}

		if (manufactData[0] != beaconType) {
			throw new IllegalArgumentException("data type of manufactData is wrong, not a beacon");
		}

		if (manufactData[1] != beaconLength) {
			throw new IllegalArgumentException("data length is manufactData wrong, not a beacon");
		}

		uuidBytes = new byte[uuidLength];
		// Each field is copied into its own array, so the instance does not keep a reference to
		// the scan record's buffer.
		System.arraycopy(manufactData, uuidOffset, uuidBytes, 0, uuidLength);

		majorBytes = new byte[majorLength];
		System.arraycopy(manufactData, majorOffset, majorBytes, 0, majorLength);

		minorBytes = new byte[minorLength];
		System.arraycopy(manufactData, minorOffset, minorBytes, 0, minorLength);

		// The last byte is the signed power expected at one metre, such as -59.
		txCalibratedPower = manufactData[manufactData.length - 1];

		final double ratio_linear;
		final int rssi = scanResult.getRssi();
		// The dB gap between calibrated power and RSSI is turned into a linear power ratio, and
		// its square root gives the distance under the inverse-square law. Example: tx -59 and
		// rssi -69 give (-59 + 69) / 10 = 1, so the ratio is 10 and the distance is about 3.16.
		ratio_linear = Math.pow(10, (txCalibratedPower - rssi) / 10.0);
		distance = Math.sqrt(ratio_linear);
	}

	@SuppressLint("NewApi")
	private void updateDistance() {
		final double ratio_linear;
		final int rssi = scanResult.getRssi();
		ratio_linear = Math.pow(10, (txCalibratedPower - rssi) / 10.0);
		distance = Math.sqrt(ratio_linear);
	}

	public ScanResult getScanResult() {
		return scanResult;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@SuppressLint("NewApi")
	public String getDeviceAddress() {
		return deviceAddress;
	}

	public byte[] getUuidBytes() {
		return uuidBytes;
	}

	public byte[] getMajorBytes() {
		return majorBytes;
	}

	/**
	 * ByteBuffer reads big-endian, so bytes 0x00 0x05 give 5; values above 0x7FFF come back
	 * negative because short is signed.
	 */
	public short getMajor() {
		final ByteBuffer byteBuffer = ByteBuffer.wrap(majorBytes);
		return byteBuffer.getShort();
	}

	public byte[] getMinorBytes() {
		return minorBytes;
	}

	public short getMinor() {
		final ByteBuffer byteBuffer = ByteBuffer.wrap(minorBytes);
		return byteBuffer.getShort();
	}

	public byte getTxCalibratedPower() {
		return txCalibratedPower;
	}

	public double getDistance() {
		return distance;
	}

	@Override
	public String toString() {
		String stringRepresentation = "device=" + getDeviceAddress();
		stringRepresentation += " uuid=" + ByteUtils.bytesToHex(uuidBytes);
		stringRepresentation += " major=" + getMajor();
		stringRepresentation += " minor=" + getMinor();
		stringRepresentation += " txCalibratedPower=" + txCalibratedPower;
		stringRepresentation += " distance= " + distance + "m";
		return stringRepresentation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceAddress == null) ? 0 : deviceAddress.hashCode());
		result = prime * result + Arrays.hashCode(majorBytes);
		result = prime * result + Arrays.hashCode(minorBytes);
		result = prime * result + Arrays.hashCode(uuidBytes);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BeaconScanResult other = (BeaconScanResult) obj;
		if (deviceAddress == null) {
			if (other.deviceAddress != null) {
				return false;
			}
		} else if (!deviceAddress.equals(other.deviceAddress)) {
			return false;
		}
		if (!Arrays.equals(majorBytes, other.majorBytes)) {
			return false;
		}
		if (!Arrays.equals(minorBytes, other.minorBytes)) {
			return false;
		}
		return Arrays.equals(uuidBytes, other.uuidBytes);
	}

	@Override
	public Object clone() {
		Object cloned = null;
		try {
			cloned = super.clone();
		} catch (final CloneNotSupportedException e) {
			
		}
		return cloned;
	}
}
