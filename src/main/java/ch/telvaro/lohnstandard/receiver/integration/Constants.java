/*
 * Holds shared integer codes for dependency types and the string names of common insurances and
 * taxes; the private constructor keeps the class from being instantiated.
 */
package ch.telvaro.lohnstandard.receiver.integration;

public final class Constants {
	private Constants() {
	}

	public static final int DEPENDENCY_TYPE_NONE = 0; // dependency is not set
	public static final int DEPENDENCY_TYPE_SUBSTITUTION = 1; // substitution is set
	public static final int DEPENDENCY_TYPE_DUPLICATE = 2;
	public static final int DEPENDENCY_TYPE_EXISTING = 3;

	// common insurance names
	public static final String AHV = "AHV";
	public static final String UVG = "UVG";
	public static final String UVGZ = "UVGZ";
	public static final String KTG = "KTG";
	public static final String BVG = "BVG";

	// common tax names
	public static final String TAS = "TAS";
	public static final String TAX = "TAX";
}
