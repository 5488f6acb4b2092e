/*
 * Keeps the latest sighting of each beacon by device address and tracks which one is closest. Each
 * add replaces the entry for that device, recomputes the closest beacon and notifies the listener
 * when its identity changes. A periodic Timer task drops entries not seen within the cleanup
 * interval; when the set empties it clears the cached closest beacon, reports that the list is
 * empty and stops itself. add and the cleaner share the object lock, so they never interleave.
 */
package de.rendavia.mticket.beacon;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconSet {
	protected static final String logTag = BeaconSet.class.getSimpleName();

	private static final long cleanupIntervalMillis = 5000L;

	/**
	 * A newer scan from the same device overwrites the older one, so each entry's timestamp is
	 * that device's last sighting.
	 */
	private final ConcurrentHashMap<String, BeaconScanResult> beaconsByAddress = new ConcurrentHashMap<String, BeaconScanResult>();
	private final BeaconScanResultDistanceComperator distanceComparator = new BeaconScanResultDistanceComperator();

	private volatile boolean cleanerScheduled = false;
	/**
	 * A clone of the closest beacon at the last add, or null after the cleaner empties the set; it
	 * is read without the lock by getCachedClosestBeacon.
	 */
	private volatile BeaconScanResult cachedClosestBeacon = null;
	private Timer cleanerTimer = null;

	private BeaconSetChangedListener changedListener = null;

	/**
	 * Synchronized with the cleaner, so it neither drops this result nor reports the set empty
	 * while it is stored.
	 */
	public synchronized void add(final BeaconScanResult beacon) {
		beaconsByAddress.put(beacon.getDeviceAddress(), beacon);
		// This is never null here, because the beacon was stored on the line above.
		final BeaconScanResult closestBeacon = (BeaconScanResult) findClosestBeacon().clone();
		
		if (changedListener != null) {
			// After the set was empty, the new beacon is reported even if it is not the closest
			// one already stored.
			if (cachedClosestBeacon == null) {
				changedListener.onClosestBeaconChanged(beacon);
			} else if (!cachedClosestBeacon.equals(closestBeacon)) {
				changedListener.onClosestBeaconChanged(closestBeacon);
			}
		}
		
		cachedClosestBeacon = closestBeacon;
		
		// One cleaner runs at a time. It clears this flag when it cancels its Timer, so the next add
		// starts a fresh Timer.
		if (cleanerScheduled == false) {
			cleanerScheduled = true;
			cleanerTimer = new Timer();
			cleanerTimer.schedule(new BeaconSetCleanerTask(), cleanupIntervalMillis, cleanupIntervalMillis);
		}
	} 

	public BeaconScanResult getCachedClosestBeacon() {
		return cachedClosestBeacon;
	}

	/**
	 * Sorts a copy of the values with distanceComparator and takes the first; returns null for an
	 * empty map.
	 */
	private BeaconScanResult findClosestBeacon() {
		BeaconScanResult closestBeacon = null;

		if (beaconsByAddress.size() > 0) {
			final List<BeaconScanResult> allBeacons = new ArrayList<BeaconScanResult>(beaconsByAddress.values());
			Collections.sort(allBeacons, distanceComparator);
			closestBeacon = allBeacons.get(0);
		}

		return closestBeacon;
	}

	private class BeaconSetCleanerTask extends TimerTask {
		private String logTag = BeaconSetCleanerTask.class.getSimpleName();

		@Override
		public void run() {
			synchronized (BeaconSet.this) {
				final long now = System.currentTimeMillis();

				for (final BeaconScanResult beacon : beaconsByAddress.values()) {
					final long timestamp = beacon.getTimestamp();

					// Entries older than 5000 ms are removed; ConcurrentHashMap allows removal
					// while its values are being iterated.
					if (now - timestamp > cleanupIntervalMillis) {
						LogCat.v(logTag, "Removing beacon: " + beacon);
						beaconsByAddress.remove(beacon.getDeviceAddress());
					}
				}

				// if there are no beacons present, stop this task
				if (beaconsByAddress.size() == 0) {
					cachedClosestBeacon = null;
				
					if (changedListener != null) {
						changedListener.onBeaconListEmpty();
					}
				
					cleanerTimer.cancel();
					cleanerScheduled = false;
				}
			}
		}
	}
	
	public void setBeaconSetChangedListener(final BeaconSetChangedListener changedListener) {
		this.changedListener = changedListener;
	}
	
	public interface BeaconSetChangedListener {
		void onClosestBeaconChanged(BeaconScanResult beacon);
		void onBeaconListEmpty();
	}
}
