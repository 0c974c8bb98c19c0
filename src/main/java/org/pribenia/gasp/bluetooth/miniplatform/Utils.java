package org.pribenia.gasp.bluetooth.miniplatform;

/**
 * Log lines of the platform, one per call, on the error stream like the rest of the library.
 */
public class Utils {

	/**
	 * The prefix shows which side wrote each line, since all four share the error stream.
	 */
	public static void logGASPBT(String s) {
		System.err.println("GASPBT : " + s);
	}

	public static void logClient(String s) {
		System.err.println("CLIENT : " + s);
	}

	public static void logClientUni(String s) {
		System.err.println("CLIENT UNI : " + s);
	}

	public static void logClientHyb(String s) {
		System.err.println("CLIENT HYB : " + s);
	}
}
