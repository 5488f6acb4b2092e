/*
 * Runs a single shared ticket-inspection watcher that scans for beacons with one fixed UUID and
 * reports to registered listeners. The first listener starts a low-power BLE scan whose filter
 * matches that UUID; every accepted scan result becomes a BeaconScanResult and is added to the
 * BeaconSet. The set calls back into this class when the closest beacon changes or all beacons
 * time out, and those calls are fanned out to listeners as inspection in progress or finished.
 * Removing the last listener stops the scan and detaches from the set.
 */
package de.rendavia.mticket.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.rendavia.mticket.common.ByteUtils;
import de.rendavia.mticket.common.LogCat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconTicketInspection implements BeaconSet.BeaconSetChangedListener {
	private static final String logTag = BeaconTicketInspection.class.getSimpleName();
	/**
	 * The UUID that the scan filter in startScan matches against.
	 */
	private static final byte[] inspectionUuidBytes = ByteUtils.hexToBytes("A77A1B6849A74DBF914C760D07FBB87B");

	private static BeaconTicketInspection instance = null;

	/**
	 * Copy-on-write, so the callbacks below can iterate while listeners are added or removed on
	 * another thread.
	 */
	private final CopyOnWriteArraySet<BeaconTicketInspectionListener> listeners = new CopyOnWriteArraySet<BeaconTicketInspectionListener>();
	
	private final BeaconSet beaconSet = new BeaconSet();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner leScanner;
	/**
	 * Holds startScan's last result, so a later addTicketInspectionListener retries a scan that
	 * failed to start.
	 */
	private boolean scanStarted = false;

	@SuppressLint("NewApi")
	private ScanCallback scanCallback = new ScanCallback() {
		public void onBatchScanResults(final List<ScanResult> results) {
			LogCat.i(logTag, "onBatchScanResults");
			for (final ScanResult scanResult : results) {
				LogCat.v(logTag, scanResult.toString());
			}
		}

		public void onScanFailed(final int errorCode) {
			LogCat.w(logTag, "onScanFailed errorCode=" + errorCode);
		}

		public void onScanResult(final int callbackType, final ScanResult result) {
			if (result != null) {
				try {
					// Packets that fail BeaconScanResult's format checks throw
					// IllegalArgumentException and are logged and skipped.
					beaconSet.add(new BeaconScanResult(result));
				} catch (final IllegalArgumentException e) {
					LogCat.w(logTag, e.getClass().getSimpleName() + " in onScanResult() " + e.getMessage());
				}
			}
		}
	};

	private BeaconTicketInspection() {};

	public static BeaconTicketInspection getInstance() {
		// Created on first call and shared afterwards, so all listeners share one scan and one
		// BeaconSet.
		if (instance == null) {
			instance = new BeaconTicketInspection();
		}

		return instance;
	}

	@SuppressLint("NewApi")
	private boolean startScan(final Context context) {
		boolean scanStarted = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LogCat.v(logTag, "startScan");
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			final boolean btPermission = context.getPackageManager().checkPermission(android.Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			final boolean btAdminPermission = context.getPackageManager().checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

			if (btPermission && btAdminPermission && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
				// The listener is attached before the scan starts, so the first results already
				// reach this class.
				beaconSet.setBeaconSetChangedListener(this);

				final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
				final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

				// The filter data holds the type byte, the length byte and the UUID; the major,
				// minor and power bytes are not part of it.
				final ByteBuffer scanFilterDataBB = ByteBuffer.allocate(inspectionUuidBytes.length + BeaconScanResult.uuidOffset);
				// beacon type
				scanFilterDataBB.put(0, BeaconScanResult.beaconType);
				// beacon length
				scanFilterDataBB.put(1, BeaconScanResult.beaconLength);
				// UUID
				for (int i = 0; i < inspectionUuidBytes.length; i++) {
					scanFilterDataBB.put(BeaconScanResult.uuidOffset + i, inspectionUuidBytes[i]);
				}
				final byte[] scanFilterData = scanFilterDataBB.array();

				scanFilterBuilder.setManufacturerData(BeaconScanResult.appleManufacturerId, scanFilterData);
				scanFilters.add(scanFilterBuilder.build());

				final ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
				settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
				leScanner.startScan(scanFilters, settingsBuilder.build(), scanCallback);
				scanStarted = true;
			}
		}

		return scanStarted;
	}

	@SuppressLint("NewApi")
	private boolean stopScan() {
		boolean scanStopped = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LogCat.v(logTag, "stopScan");
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && leScanner != null) {
				leScanner.stopScan(scanCallback);
				beaconSet.setBeaconSetChangedListener(null);
				scanStopped = true;
			}
		}
		return scanStopped;
	}

	private static boolean hasBluetoothPermission(final Context context) {
		return context.getPackageManager().checkPermission(android.Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasBluetoothAdminPermission(final Context context) {
		return context.getPackageManager().checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	@SuppressLint("NewApi")
	private static ScanSettings createScanSettings() {
		final ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
		settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

		return settingsBuilder.build();
	}

	@SuppressLint("NewApi")
	private static List<ScanFilter> createScanFilters() {
		final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

		final ByteBuffer scanFilterDataBB = ByteBuffer.allocate(inspectionUuidBytes.length + BeaconScanResult.uuidOffset);
		// beacon type
		scanFilterDataBB.put(0, BeaconScanResult.beaconType);
		// beacon length
		scanFilterDataBB.put(1, BeaconScanResult.beaconLength);
		// UUID
		for (int i = 0; i < inspectionUuidBytes.length; i++) {
			scanFilterDataBB.put(BeaconScanResult.uuidOffset + i, inspectionUuidBytes[i]);
		}
		final byte[] scanFilterData = scanFilterDataBB.array();

		scanFilterBuilder.setManufacturerData(BeaconScanResult.appleManufacturerId, scanFilterData);
		scanFilters.add(scanFilterBuilder.build());

		return scanFilters;
	}

	/**
	 * The result is true when the listener was not already registered; it does not show whether
	 * the scan started. A null listener is ignored and gives false.
	 */
	public boolean addTicketInspectionListener(final Context context, final BeaconTicketInspectionListener listener) {
		boolean addedAndScanStarted = false;

		if (listener != null) {
			addedAndScanStarted = listeners.add(listener);

			// the first listener starts the scan; a later one retries a start that failed
			if (listeners.size() == 1 || !scanStarted) {
				scanStarted = startScan(context);
			} else {
				// A listener that was already registered gets no extra notification.
				if (addedAndScanStarted && beaconSet.getCachedClosestBeacon() != null) {
					// notify new listener about current beacon which is in
					// range
					listener.onTicketInspectionInProgress(beaconSet.getCachedClosestBeacon());
				}
			}
		}

		return addedAndScanStarted;
	}

	public boolean removeTicketInspectionListener(final BeaconTicketInspectionListener listener) {
		// The scan is stopped whenever the set ends up empty, even when the listener was not
		// registered.
		final boolean removed = listeners.remove(listener);

		if (listeners.size() == 0) {
			stopScan();
		}

		return removed;
	}

	@Override
	public void onClosestBeaconChanged(final BeaconScanResult beacon) {
		LogCat.d(logTag, "onClosestBeaconChanged " + beacon);

		for (final BeaconTicketInspectionListener listener : listeners) {
			listener.onTicketInspectionInProgress(beacon);
		}
	}

	@Override
	public void onBeaconListEmpty() {
		LogCat.d(logTag, "onBeaconListEmpty()");
		for (final BeaconTicketInspectionListener listener : listeners) {
			listener.onTicketInspectionFinished();
		}
	}
	
}
