// Stand-in for OpenIAB's AmazonAppstore: there is no Amazon store here.
package org.onepf.oms.appstore;

public class AmazonAppstore {

	private AmazonAppstore() {
	}

	public static boolean hasAmazonClasses() {
		return false;
	}
}
