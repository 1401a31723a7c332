/*
 * Sets up analytics when the application process starts and keeps one shared tracker that other
 * code reaches through getGaTracker.
 */
package com.weltefen.controladores;

import android.app.Application;

import com.comscore.analytics.comScore;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public abstract class AplicacionAbstract extends Application {

    /**
     * Static, so it stays null until onCreate has run.
     */
    private static Tracker mTracker;

    @Override
    public void onCreate() {
      super.onCreate();
      
      // A NullPointerException during comScore setup is swallowed, so Google Analytics setup still
      // runs.
      try {
      	comScore.setAppContext(this.getApplicationContext());
          comScore.setCustomerC2("YOUR_COMSCORE_CUSTOMER_C2");
          comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
      }catch (NullPointerException e) {}
      
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      mTracker = analytics.getTracker(getResources().getString(R.string.ga_trackingId));
      
      // Sends an app-start event, with the session-control parameter set to start a new session.
      mTracker.send(
              MapBuilder.createEvent("UX", 
                      "appstart", null, null)
                           .set("&sc", "start")
                           .build());      	

    }
    
    /**
     * Declared for subclasses; nothing here calls it.
     */
    protected abstract void addShortcut();

    public static Tracker getGaTracker() {
      return mTracker;
    }
}
