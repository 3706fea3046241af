// Stand-in for Google Analytics' Tracker (analytics service, not rebuilt here): the type alone,
// since the app only declares a map of trackers.
package com.google.android.gms.analytics;

public class Tracker {
}
