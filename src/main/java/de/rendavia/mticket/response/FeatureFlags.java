/*
 * Holds a single compile-time switch, ENABLED, which is fixed at false.
 */
package de.rendavia.mticket.response;

public final class FeatureFlags {
	public static final boolean ENABLED = false;
}
