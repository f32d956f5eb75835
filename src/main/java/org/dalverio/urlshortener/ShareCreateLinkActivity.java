/*
 * Handles text shared into the app and turns it into a short link. It first checks that the text
 * is a URL and not already a short link. It then reuses a matching entry from the LinkLibrary or
 * asks UrlShortener to shorten the URL, and shows the result in a label and a text view. The copy
 * and share buttons start disabled and are enabled only on the success paths; an already-short
 * link enables copy alone. The shortUrl field carries the result from onCreate to the copy and
 * share click handlers.
 */
package org.dalverio.urlshortener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ShareCreateLinkActivity extends Activity implements ActionHandler {
	private Button copyButton;
	private Button shareButton;
	private Button dismissButton;
	private TextView shortUrlLabel;
	private TextView shortenedUrlView;
	/**
	 * Set only in onCreate: from the library entry, from the shortener result, or from the trimmed
	 * shared text when it is already a short link. It stays null when none of these applies.
	 */
	private String shortUrl = null;
	private String originalUrl = null;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	//load user preference for dark/light colors
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useDarkColors = appPrefs.getBoolean("useDarkColors", false);
		if (useDarkColors){
			// The dark preference selects the dark theme, set before super.onCreate so the window
			// is built with it.
			this.setTheme(R.style.AppBaseDialogDark); //app-wide dark theme
		}
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_create_link);
        
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        final UrlShortener urlShortener = new UrlShortener(getApplicationContext());
        this.copyButton = (Button) findViewById(R.id.asc_button_copy);
        // Both action buttons start disabled; only the success branches further down enable them.
        this.copyButton.setEnabled(false);
        this.shareButton = (Button) findViewById(R.id.asc_button_share);
        this.shareButton.setEnabled(false);
    	this.dismissButton = (Button) findViewById(R.id.asc_button_dismiss);
    	this.shortUrlLabel = (TextView) findViewById(R.id.asc_your_short_url_is);
    	this.shortenedUrlView = (TextView) findViewById(R.id.asc_shortened_url);
    	this.shortenedUrlView.setText("");
    	
        //got url to shorten?
        boolean isAlreadyShortUrl = false;
    	boolean isError = false;
    	// Each check guards the next call: a null intent, no extras, empty extras or a missing
    	// EXTRA_TEXT key all lead to the no-URL label at the end.
    	if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0 && getIntent().getExtras().containsKey(Intent.EXTRA_TEXT)){
    		isAlreadyShortUrl = false;
			for (String currentDomain : shortenerDomains){
				if (this.getIntent().getExtras().getString(Intent.EXTRA_TEXT).trim().toLowerCase().startsWith("http://" + currentDomain) || this.getIntent().getExtras().getString(Intent.EXTRA_TEXT).trim().toLowerCase().startsWith("https://" + currentDomain)){
					//this is already a short link!
					isAlreadyShortUrl = true;
					break;
				}
			}
			if (isAlreadyShortUrl){
    			Toast.makeText(getApplicationContext(), R.string.error_thats_already_a_shortlink, Toast.LENGTH_LONG).show();    			
    			isError = true;
    		} else {
    			// Invalid text shows a toast and calls finish(). isError still skips the
    			// shortening block, so the code falls through to the failure label before the
    			// activity closes.
    			if (!urlShortener.isValidUrl(this.getIntent().getExtras().getString(Intent.EXTRA_TEXT))){
        			Toast.makeText(getApplicationContext(), R.string.share_no_url_given, Toast.LENGTH_LONG).show();
        			isError = true;
        			finish();
        		}
    		}
    		
	    	//shorten the url
	    	try {
            if (!isError){
	    	    ShortenedLink result = null;
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());	
                String generalError = null;
                // A library entry for this exact text is reused and no request is made; an entry
                // whose short link is empty is treated as absent.
                ShortenedLink sLink = LinkLibrary.getInstance(this.getApplicationContext()).findPlainLink(this.getIntent().getExtras().getString(Intent.EXTRA_TEXT));
                if (sLink != null && sLink.getShortenedLink().length() > 0){
                    this.shortUrl = sLink.getShortenedLink();
                } else {
                    result = urlShortener.shortenUrl(this.getIntent().getExtras().getString(Intent.EXTRA_TEXT), 2);
                    // The first recognised flag in array order sets generalError and stops the
                    // loop. Unrecognised flags are ignored, so a result whose flags are all
                    // unknown still uses its short link.
                    if (result.getErrorFlags() != null && result.getErrorFlags().length > 0){
                        for (String currentFlag : result.getErrorFlags()){
                            if (currentFlag.equals("REQUEST_ERROR_UPDATE_YOUR_APP_NO_LINK_CREATED")){
                                generalError = getString(R.string.error_outdated_no_link_created);
                                break;
                            } else if (currentFlag.equals("INVALID_URL")){
                                generalError = getString(R.string.error_invalid_url);
                                break;
                            } else if (currentFlag.equals("SECURITY_ISSUE_SELF_LINKING")){
                                generalError = getString(R.string.error_security_issue_self_linking);
                                break;
                            } else if (currentFlag.equals("SECURITY_ISSUE_SHORTENER_LINKING")){
                                generalError = getString(R.string.error_security_issue_shortener_linking);
                                break;
                            } else if (currentFlag.equals("SECURITY_ISSUE_DO_NOT_LINK_THIS_WEBSITE")){
                                generalError = getString(R.string.error_security_issue_do_not_link_this_site);
                                break;
                            } else if (currentFlag.equals("SECURITY_ISSUE_WAIT_SOME_MINUTES")){
                                generalError = getString(R.string.error_security_issue_wait_some_minutes);
                                break;
                            } else if (currentFlag.equals("SECURITY_ISSUE_WAIT_SOME_MINUTES_FOR_THIS_SITE")){
                                generalError = getString(R.string.error_security_issue_wait_some_minutes_for_this_site);
                                break;
                            }
                        }
                        if (generalError == null){
                            this.shortUrl = result.getShortenedLink();
                        }
                    } else {
                        this.shortUrl = result.getShortenedLink();
                    }

                    //immediately fetch the meta titles
                    if (prefs.getBoolean("fetchMetaTitles", true) && urlShortener.isNetworkAvailable()){
                        if (prefs.getBoolean("fetchMetaTitlesForce", false)){
                            LinkLibrary.getInstance(this.getApplicationContext()).cleanUp(true, true, false); //update link library immediately
                            //reset force fetch flag
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("fetchMetaTitlesForce", false);
                            editor.commit(); //commit the change to file
                        } else {
                            //clean up for only new links that have never been cleaned up before
                            LinkLibrary.getInstance(this.getApplicationContext()).cleanUp(false, false, false); //update link library immediately
                        }
                    }
                }

	    		// There are three outcomes: a mapped error goes into the label; a non-blank short
	    		// URL enables both buttons; anything else, such as a null link from the shortener,
	    		// throws into the catch below.
	    		if (generalError != null){
	    			this.shortUrlLabel.setText(getString(R.string.error_occured_colon) + " " + generalError);
	    		} else if (this.shortUrl != null && this.shortUrl.trim().length() > 0) {
	    			this.shortenedUrlView.setText(this.shortUrl);
	    			this.copyButton.setEnabled(true);
	    	        this.shareButton.setEnabled(true);
	    		} else {
	    			throw new Exception("Short-URL is empty.");
	    		}
        	} else {
        		// For an already-short link, the shared text itself becomes the copyable URL.
        		// Share stays disabled because it would send the same link.
        		if (isAlreadyShortUrl){
        			this.shortUrl = this.getIntent().getExtras().getString(Intent.EXTRA_TEXT).trim();
					this.shortUrlLabel.setText(R.string.share_thats_already_shortened);
					this.shortenedUrlView.setText(this.getIntent().getExtras().getString(Intent.EXTRA_TEXT).trim());
					this.copyButton.setEnabled(true);
					//no sense to allow sharing! The link is identical.
	    	        this.shareButton.setEnabled(false);
        		} else {
	        		// Reached after an invalid URL, where finish() has already been requested.
	        		this.shortUrlLabel.setText(R.string.general_or_network_failure);
	        		this.copyButton.setEnabled(false);
	    	        this.shareButton.setEnabled(false);
        		}
        	}
	    	} catch (Exception ex1){
	    		// Any exception from the library, the shortener or the empty-result throw ends
	    		// here, with the generic failure text and both buttons disabled.
	    		this.shortUrlLabel.setText(R.string.general_or_network_failure);
        		this.copyButton.setEnabled(false);
    	        this.shareButton.setEnabled(false);
	    	}
    	} else {
    		// Without EXTRA_TEXT, both action buttons stay disabled and only dismiss does
    		// anything.
    		this.shortUrlLabel.setText(R.string.share_no_url_given);
    	}
    	
        this.dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareCreateLinkActivity.this.finish();
			}
		});
        
        this.copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clipboard gets the full short URL, while the toast shows the shorter form
				// returned by stripProtocol. The toast uses the application context, so it still
				// appears after finish().
				clipboard.setText(ShareCreateLinkActivity.this.shortUrl);
				String urlToCopy = urlShortener.stripProtocol(ShareCreateLinkActivity.this.shortUrl, true, false, false);
				ShareCreateLinkActivity.this.finish();
				Toast.makeText(ShareCreateLinkActivity.this.getApplicationContext(), urlToCopy + " " + ShareCreateLinkActivity.this.getApplicationContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
			}
		});

        this.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the short URL to UrlShortener.shareText, then closes this activity.
				urlShortener.shareText(ShareCreateLinkActivity.this.shortUrl);
				ShareCreateLinkActivity.this.finish();
			}
		});
    }
}
