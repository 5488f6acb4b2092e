package de.rendavia.mticket.beacon;

/**
 * Informed by BeaconTicketInspection about inspection beacons nearby.
 */
public interface BeaconTicketInspectionListener {
	/**
	 * The closest inspection beacon changed.
	 */
	void onTicketInspectionInProgress(BeaconScanResult result);

	/**
	 * No inspection beacon is nearby any more.
	 */
	void onTicketInspectionFinished();
}
