// Stand-in for Google Play services' analytics Tracker: the app only stores and returns it, and
// it records nothing.
package com.google.android.gms.analytics;

public class Tracker {

	Tracker() {
	}
}
