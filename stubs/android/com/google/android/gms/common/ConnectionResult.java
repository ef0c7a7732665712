// Stand-in for Google Play services' ConnectionResult (a part of the device): the result code
// GooglePlayServicesUtil reports.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
