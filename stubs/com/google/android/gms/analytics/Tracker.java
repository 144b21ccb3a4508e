// Stand-in for Google Analytics' Tracker: the app only creates one.
package com.google.android.gms.analytics;

public class Tracker {
}
