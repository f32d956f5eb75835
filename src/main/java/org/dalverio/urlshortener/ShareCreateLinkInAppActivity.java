package org.dalverio.urlshortener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * This class is used to create a short link when the user has chosen "share" and then selects "create kurzlink"
 * in the Android share menu.
 */
public class ShareCreateLinkInAppActivity extends Activity implements ActionHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	//overwrites the activity-default transition animation
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 

    	//get user preferences
    	SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	//load user preference for dark/light colors
		boolean useDarkColors = appPrefs.getBoolean("useDarkColors", false);
		if (useDarkColors){
			this.setTheme(R.style.AppBaseThemeDark); //app-wide dark theme
		}
    	
    	super.onCreate(savedInstanceState);
    	//got url to shorten?
    	UrlShortener urlShortener = new UrlShortener(getApplicationContext());
    	boolean isError = false;
    	
    	if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0 && getIntent().getExtras().containsKey(Intent.EXTRA_TEXT)){
    		//check if the URL to shorten is already a short link
    		boolean isAlreadyShortUrl = false;
    		for (String currentDomain : shortenerDomains){
    			if (getIntent().getExtras().getString(Intent.EXTRA_TEXT).trim().toLowerCase().startsWith("http://" + currentDomain) || getIntent().getExtras().getString(Intent.EXTRA_TEXT).trim().toLowerCase().startsWith("https://" + currentDomain)){
    				//this is already a short link!
    				isAlreadyShortUrl = true;
    				break;
    			}
    		}
    		
    		if (isAlreadyShortUrl){
    			Toast.makeText(getApplicationContext(), R.string.error_thats_already_a_shortlink, Toast.LENGTH_LONG).show();    			
    			isError = true;
    		} else {
    			if (!urlShortener.isValidUrl(getIntent().getExtras().getString(Intent.EXTRA_TEXT))){
        			Toast.makeText(getApplicationContext(), R.string.share_no_url_given, Toast.LENGTH_LONG).show();
        			isError = true;
        			// finish() does not end onCreate. isError is what keeps the launch below from
        			// running.
        			finish();
        		}
    		}

    		//start UrlShortenerActivity with the URL to shorter passed on as an extra
    		if (!isError){
    			final Intent intent = new Intent(getBaseContext(), UrlShortenerActivity.class);
    			// The untrimmed text is passed on unchanged under the key INPUT_URL.
    			intent.putExtra("INPUT_URL", getIntent().getExtras().getString(Intent.EXTRA_TEXT));
    			// Required because the launch goes through the application context, not through an
    			// activity.
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			getApplication().startActivity(intent); //start main form, then exit this activity
    			finish();
    		}
    	} else {
    		// Only a toast is shown here. This branch does not finish the activity.
    		Toast.makeText(getApplicationContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
    	}
    }
}
