package org.dalverio.urlshortener;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Starts UrlShortenerService at device boot. Any other intent is only logged.
 */
public class UrlShortenerServiceStarter extends BroadcastReceiver implements ActionHandler{
    
    @Override
    public void onReceive(Context c, Intent i) {

        if (i.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // don't start the service when
            // a.) service is deactivated by preference
            // b.) this is the first run of the app

            // get app settings
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

            // useService defaults to on. A runCounter of 0 (the default) means the app has never
            // run, so the service is not started then.
            if(preferences.getBoolean("useService", true) == true && 
                    preferences.getInt("runCounter", 0) > 0){
                // startService returns null when the service cannot be found. That case is only
                // logged, with no retry.
                ComponentName componentName = c.startService(new Intent(c, UrlShortenerService.class));

                // error handling -> log only if component name is null
                if(componentName == null)
                    Log.e("Kurzlink App", "Can't start the service ");
            }
            else{
                if(preferences.getInt("runCounter", 0) == 0){
                    // this is the first run, so don't start the service
                }
            }
        }
        else{
            Log.e("Kurzlink App", "Can't handle this intent:" + i.toString());
        }
    }

}
