/*
 * Application subclass holding Google Analytics settings: a TrackerName enum and a map that keeps
 * at most one Tracker per name and starts empty.
 */
package tw.com.zalverel.ah.utils;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class CSConst extends Application {
	  private static final String PROPERTY_ID = "UA-00000000-0";

	  private static final String TAG  = "Analytics";
	  
		public enum TrackerName {
		    APP_TRACKER,
		    GLOBAL_TRACKER,
		    ECOMMERCE_TRACKER,
		  }
		
		public static int GENERAL_TRACKER =0;
		
		HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

}
