package de.rendavia.mticket.beacon;

import java.util.Comparator;

/**
 * Orders scan results by distance, nearest first.
 */
public class BeaconScanResultDistanceComperator implements Comparator<BeaconScanResult> {
	@Override
	public int compare(BeaconScanResult lhs, BeaconScanResult rhs) {
		return Double.compare(lhs.getDistance(), rhs.getDistance());
	}
}
