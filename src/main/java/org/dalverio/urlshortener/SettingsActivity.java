/*
 * Shows the settings screen: it loads the general preference XML, removes entries that must not
 * appear, and attaches click handlers to the button-like preferences that remain. onCreate applies
 * the optional dark theme before the superclass builds the window. onPostCreate then runs
 * initPreferenceListeners, which loads the preference hierarchy itself, so every findPreference
 * lookup happens after creation. The lifecycle callbacks share the static
 * UrlShortenerService.monitoringPaused flag: they raise it in onStart and onResume and clear it in
 * onPause, so monitoring stays paused only while this screen is in the foreground.
 */
package org.dalverio.urlshortener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends PreferenceActivity implements ActionHandler {
	/***
	 * Initialize all preference listeners.
	 */
	private void initPreferenceListeners() {
		// Must run before any lookup below, because it is the call that adds the preferences from
		// XML; without it every findPreference here would return null.
		removeHiddenPreferences();
		
		Preference donate = findPreference("button_donate");
		// Opens the donation page in whichever app handles ACTION_VIEW for it, and shows the
		// thank-you toast right after starting it. Returning true marks the click as handled.
		donate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent donateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shortener.example/spenden"));
				startActivity(donateIntent);
				Toast.makeText(SettingsActivity.this, R.string.donated, Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		// blacklist editor
		Preference blacklistPref = findPreference("blacklistEdit");
		// Opens the blacklist editor as its own activity; this screen stays on the back stack
		// beneath it.
		blacklistPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(SettingsActivity.this, BlacklistActivity.class);
						SettingsActivity.this.startActivity(intent);
						return true;
					}
				});

		//clear link library
		Preference clearLinkLibraryPref = (Preference) findPreference("button_clear_link_library");
		// The clear button starts disabled when the library holds zero links. The size is read
		// only here, when the listeners are set up, and after a confirmed clear inside the dialog.
		if (LinkLibrary.getInstance(getApplicationContext()).size() == 0)
			clearLinkLibraryPref.setEnabled(false);
		clearLinkLibraryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Both dialog buttons share this listener; only BUTTON_POSITIVE clears the
					// library, and the preference is then disabled so a second clear is not
					// offered while the screen stays open.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
					        	LinkLibrary.getInstance(SettingsActivity.this.getApplicationContext()).clear();
					        	clearLinkLibraryPref.setEnabled(false);
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
					        }
					    }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setMessage(R.string.pref_confirm_clear_link_library).setPositiveButton(R.string.yes, dialogClickListener)
					    .setNegativeButton(R.string.no, dialogClickListener).show();
					return true;
				}
			});
		
		//clear blacklist
		Preference clearBlacklistPref = (Preference) findPreference("button_clear_blacklist");
		// Uses the same pattern as the link library: the button is disabled when the blacklist has
		// zero rules, and disabled again right after a confirmed clearRules.
		if (BlacklistManager.getInstance(getApplicationContext()).getRuleCount() == 0)
			clearBlacklistPref.setEnabled(false);
		clearBlacklistPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
					        	BlacklistManager.getInstance(SettingsActivity.this.getApplicationContext()).clearRules();
					        	clearBlacklistPref.setEnabled(false);
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
					        }
					    }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setMessage(R.string.pref_confirm_clear_blacklist).setPositiveButton(R.string.yes, dialogClickListener)
					    .setNegativeButton(R.string.no, dialogClickListener).show();
					return true;
				}
			});

		// FEEDBACK preference (send feedback mail)
		Preference feedbackPref = (Preference) findPreference("button_feedback");
		feedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Builds an ACTION_SEND mail with the feedback address, a subject that
						// carries the app version from UrlShortener, and an empty body. The
						// message/rfc822 type limits the chooser to apps that accept mail
						// messages.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"kontakt@shortener.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Kurzlink App " + ((new UrlShortener(SettingsActivity.this.getApplicationContext())).getAppVersion()));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						emailIntent.setType("message/rfc822");
						startActivity(Intent.createChooser(emailIntent, "Feedback E-Mail"));
						return true;
					}
				});
		
		// ERROR REPORT preference (send error report mail)
		Preference sendErrorReportPref = (Preference) findPreference("button_send_error_report");
		sendErrorReportPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"kontakt@shortener.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.error_report) + " Kurzlink App " + ((new UrlShortener(SettingsActivity.this.getApplicationContext())).getAppVersion()));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						emailIntent.setType("text/plain");
						// The exported log is attached only when the returned file is non-null,
						// exists and is readable; in every other case only the no-file toast
						// appears and no chooser opens.
						File errorReport = ErrorLog.getInstance(SettingsActivity.this.getApplicationContext()).exportLog();
						if (errorReport == null || !errorReport.exists() || !errorReport.canRead()){
							Toast.makeText(SettingsActivity.this, R.string.error_report_no_file, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SettingsActivity.this, getString(R.string.error_report_created) + errorReport.getAbsolutePath(), Toast.LENGTH_LONG).show();
							// Before this line, the toast shows the user the absolute path of the
							// exported file; the file itself goes in as a file Uri in
							// EXTRA_STREAM.
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(errorReport));
							startActivity(Intent.createChooser(emailIntent, getString(R.string.send_error_report)));
						}
						return true;
					}
				});

		// "About" button (custom dialog)
		Preference buttonAbout = (Preference) findPreference("button_about");
		buttonAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The close button can only be found after setContentView has inflated the
						// credits layout into the dialog; an earlier lookup would have no views to
						// search.
						final Dialog dlgAbout = new Dialog(SettingsActivity.this);
						dlgAbout.setContentView(R.layout.credits_pro);
						dlgAbout.setTitle(R.string.pref_title_about);
						// the dialog has a close button, so we need this click handler
						Button btnCloseDialog = (Button) dlgAbout.findViewById(R.id.tutbl_close);
						btnCloseDialog.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								dlgAbout.dismiss();
							}
						});
						dlgAbout.show();
						return true;
					}
				});
	}

	/**
	 * Masks out the size bits of screenLayout and compares them with XLARGE. The size constants
	 * rise with screen size, so >= also accepts any larger size class.
	 */
	private static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Removes preferences from the view that shall not be displayed
	 */
	private void removeHiddenPreferences() {
		// Loads the general preferences, then takes three entries out of their categories so they
		// never show: the old-SDK notification list, the disable-ads checkbox and the buy-app
		// button.
		addPreferencesFromResource(R.xml.pref_general);
		
		//OnOldSdkChanged
		ListPreference oldSdkNotificationPref = (ListPreference) findPreference("oldSdkNotificationAdvanced");
		((PreferenceCategory) findPreference("pref_cat_watch_clipboard")).removePreference(oldSdkNotificationPref);
		
		//no "disable ads", no "buy app"
		CheckBoxPreference disableAdsPref = (CheckBoxPreference) findPreference("disableAds");
		((PreferenceCategory) findPreference("pref_cat_miscellaneous")).removePreference(disableAdsPref);
		Preference buyProAppPref = findPreference("button_buy_pro_app");
		((PreferenceCategory) findPreference("pref_cat_miscellaneous")).removePreference(buyProAppPref);
	}
	
	/**
	 * Helper method to determine which pane should be shown.
	 */
	private static boolean isSinglePaneMode(Context context) {
		// Uses a single pane when the platform is below API 11 or the screen is not extra-large;
		// for example, an extra-large screen on API 10 still gets one pane.
		return Build.VERSION.SDK_INT < 11 || !isXLargeScreen(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	//load user preference for dark/light colors
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme has to be set before super.onCreate so the window is built with it; the
		// default of false keeps the light theme.
		boolean useDarkColors = appPrefs.getBoolean("useDarkColors", false);
		if (useDarkColors){
			this.setTheme(R.style.AppBaseThemeDark); //app-wide dark theme
		}
		
		super.onCreate(savedInstanceState);
		
		//activate back button
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onIsMultiPane() {
	    // Allows two panes only for an extra-large screen on API 11 or higher. On such a screen,
	    // isSinglePaneMode reduces to the API check alone.
	    return (isXLargeScreen(this) && !isSinglePaneMode(this));
	}
	
	/**
	 * Actions to execute when the user clicks a button with an item from the options menu in the ActionBar (or on the device itself).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
		switch (item.getItemId()){

            // Up navigation targets UrlShortenerActivity through an explicit intent, and returning
            // true marks the item as handled. Every other item falls through to the superclass.
            case android.R.id.home: //back button / home button
            	//open the main activity (and handle this event)
            	Intent upIntent = new Intent(SettingsActivity.this, UrlShortenerActivity.class);
            	NavUtils.navigateUpTo(SettingsActivity.this, upIntent);
            	result = true;
            	break;
            
	   		default:
	   			//the event was not handled
	   			result = super.onOptionsItemSelected(item);
		}
		    		   
		return result;
	}

    @Override
    public void onPause() {
    	super.onPause();
        // Clears the flag that onStart and onResume set, so monitoring is no longer paused once
        // this screen leaves the foreground.
        UrlShortenerService.monitoringPaused = false;
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// initPreferenceListeners also loads the preference XML, so the preference hierarchy first
		// appears here rather than in onCreate.
		initPreferenceListeners();
	}

    @Override
    public void onResume() {
        super.onResume();
        //prevent copy/paste action in Kurzlink app while the preferences are active
    	UrlShortenerService.monitoringPaused = true;
    }

    @Override
	public void onStart(){
        // The flag is set in both onStart and onResume, so it is raised again whenever the screen
        // comes back after onPause cleared it.
        super.onStart();
        //prevent copy/paste action in Kurzlink app while the preferences are active
        UrlShortenerService.monitoringPaused = true;
    }
}
