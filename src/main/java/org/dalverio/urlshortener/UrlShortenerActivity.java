/*
 * Runs the main screen, where the user enters a long URL and optional alias, password, validity
 * window, click limit, delete-link and NoRef settings, and turns them into a short link. A click
 * on the shorten button trims and checks the URL and runs validateDates. It then asks LinkLibrary
 * for matching links and either reuses or lists them, or has UrlShortener create a new link. The
 * result is rendered as HTML in statusOutput, which gets a context menu to share or copy each
 * shown link. The date and time pickers write into start and end fields where -1 means "not chosen
 * yet", and presetTime fills a default time after a date is picked. onCreate also runs a chain of
 * first-start dialogs, and the lifecycle methods set UrlShortenerService's static flags and keep
 * backups, preferences and theme in line with the settings.
 */
package org.dalverio.urlshortener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Diese Activity bildet die Hauptseite der App ab.
 */
public class UrlShortenerActivity extends Activity implements
		TextWatcher, ActionHandler {

	/**
	 * Scrolled back to the top after each shorten click, but only on Ice Cream Sandwich and older.
	 */
	private ScrollView mainScrollView;
	/**
	 * Default shared preferences, read in onCreate before super.onCreate so the theme can be
	 * chosen first. Most keys are read with an inline default, and the same key can carry
	 * different defaults in different places, so changing a default means checking every read.
	 */
	private SharedPreferences prefs;
	/**
	 * Theme flag in effect when this instance was created; onResume compares it with the current
	 * preference and restarts the activity when they differ.
	 */
	private boolean darkColors = false;
	/**
	 * Built in onCreate; startShortenService and stopShortenService both pass it on, so neither
	 * may run before onCreate has set it.
	 */
	private Intent serviceIntent;

	/**
	 * Legacy text clipboard taken from CLIPBOARD_SERVICE, used both for auto-copy after shortening
	 * and for the copy entries of the context menu.
	 */
	private ClipboardManager clipboardManager;

	/**
	 * Created once with the activity and never moved forward, so "today", the current hour and
	 * minute used by presetTime and the pickers' start values all refer to the moment this
	 * instance was constructed; its time zone also feeds timezoneOffset.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Used only to turn "d.M.yyyy" strings built from the numeric fields into dates at midnight,
	 * so two calendar days can be compared with equals; unpadded numbers such as "5.3.2030" still
	 * parse.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Parses the full timestamps that validateDates builds from the numeric fields; seconds are
	 * always written as 00.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");
	/**
	 * Passed to DatePickerFragment.setDateKind and presetTime to choose whether the start or the
	 * end fields are written.
	 */
	private final int pickerStartKind = 1;
	private final int pickerEndKind = 2;

	private Button shortButton;
	private Button showOptionsButton;
	private Button startDateButton;
	private Button startTimeButton;
	private Button endDateButton;
	private Button endTimeButton;
	private Button urlInsertButton;
	private Button urlClearButton;
	private Button resetFieldsButton;
	/**
	 * The two reset icons are made INVISIBLE on narrow screens, which keeps their layout space.
	 */
	private ImageButton urlWishResetButton;
	private ImageButton passwordResetButton;
	/**
	 * Toggled between VISIBLE and GONE by showOptionsButton; its visibility is saved and restored
	 * across recreation.
	 */
	private ViewGroup optionsLayout;
	private CheckBox deleteLinkCheckBox;
	private CheckBox noRefCheckBox;
	/**
	 * The user's own NoRef choice. A non-empty password forces the checkbox on, and this value is
	 * written back once the password field is emptied.
	 */
	private boolean lastNoRef;
	private Spinner startSpinner;
	private Spinner endSpinner;
	private Spinner maxHitsSpinner;
	private Spinner serviceDomainSpinner;
	/**
	 * 0 = no dates, 1 = start only, 2 = end only, 3 = start and end. validateDates sets it and the
	 * shorten click handler reads it to decide which date strings go into the request.
	 */
	private int addDateMode = 0;
	private EditText urlInput;
	private EditText urlWishInput;
	private EditText passwordInput;
	private EditText maxHitsInput;
	private TextView statusOutput;

	/**
	 * Screen size in density-independent pixels, worked out in onCreate; a width under 320 dp sets
	 * narrowScreen, which widens the date buttons and shortens the shown year.
	 */
	private float screenHeightDp;
	private float screenWidthDp;
	private boolean narrowScreen;

	/**
	 * Start date picked in the dialog, -1 while unset. The month is zero-based as DatePicker
	 * delivers it, so every string built from it adds 1.
	 */
	private int startDay = -1;
	private int startMonth = -1;
	private int startYear = -1;

	/**
	 * End date, same conventions as the start date fields.
	 */
	private int endDay = -1;
	private int endMonth = -1;
	private int endYear = -1;

	/**
	 * Start time, -1 while unset; set by the time picker or by presetTime. startTimezoneOffset is
	 * filled by validateDates in the "+hhmm" form returned by timezoneOffset.
	 */
	private int startHour = -1;
	private int startMinute = -1;
	private String startTimezoneOffset;

	/**
	 * End time, same conventions as the start time.
	 */
	private int endHour = -1;
	private int endMinute = -1;
	private String endTimezoneOffset;

	/**
	 * Created in onCreate with this activity and used for validation, networking, sharing and
	 * helper functions throughout.
	 */
	private UrlShortener shortenerApi;
	/**
	 * Set when the last click showed existing links "in doubt". isSameRequest reads and clears it,
	 * and the click handler clears it again before deciding, so it only describes the result of
	 * the most recent click.
	 */
	private boolean alreadyExistsPending = false;

	/**
	 * Snapshot of the last request shown in doubt, written by rememberRequest and compared by
	 * isSameRequest.
	 */
	private String lastUrl;
	private String lastUrlWish;
	private String lastStartTimezone;
	private String lastEndTimezone;
	private String lastPassword;
	private String lastMaxHits;
	private Integer lastMaxClicks;
	private boolean lastDeleteLink;
	private boolean lastNoRefFlag;

	/**
	 * Links currently shown in statusOutput, in context-menu order; null until the first result.
	 * onCreateContextMenu and onContextItemSelected both index into it.
	 */
	private ArrayList<ShortenedLink> shortenedLinks = null;

	/**
	 * Value of the fetchMetaTitles preference at the last check; onResume compares it with the
	 * preference to notice a change made in the settings.
	 */
	private boolean fetchMetaTitlesEnabled = false;
	/**
	 * True while the first-start dialogs run, so the onResume that follows onCreate does not also
	 * ask for storage permission; onResume clears it at its end.
	 */
	private boolean initialSetupRunning = false;

	/**
	 * Text lengths before and after the latest change of the URL field, both -1 until the watcher
	 * has run.
	 */
	private int previousTextLength = -1;
	private int currentTextLength = -1;
	/**
	 * The next arrays are three-step histories, index 0 newest, that the URL watcher uses to spot
	 * a space an input method inserted right after a multi-character insert, within 50 ms of the
	 * previous change.
	 */
	private boolean[] spaceTypedFlags = new boolean[]{false, false, false};
	private int[] cursorPositions = new int[]{-1, -1, -1};
	private long[] keystrokeTimes = new long[]{-1, -1, -1};
	/**
	 * Raised while the URL watcher rewrites the field itself, so that its own setText is not
	 * analysed as typing.
	 */
	private boolean suppressUrlWatcher = false;
	/**
	 * Last three texts of the URL field; index 0 is the current text.
	 */
	private String[] urlHistory = new String[]{"", "", ""};
	/**
	 * Start offset of the latest URL edit, recorded by beforeTextChanged and used by the third
	 * space-removal rule.
	 */
	private int urlChangeStart = -1;

	/**
	 * Konstruktor der Hauptactivity.
	 */
	public UrlShortenerActivity() {
	}

	/**
	 * Diese Methode berechnet den Offset einer Zeitzone von der UTC Zeit,
	 * bezogen auf ein {@link Date}-Objekt.
	 *
	 * @param day Das Datum, bezogen auf welches der Offset berechnet werden soll
	 *
	 * @return Den Zeitzonenoffset von UTC
     */
	private String timezoneOffset(final Date day) {

		// Fallback returned if reading the zone offset throws.
		String result = "+0000";

		try {

			// getOffset gives milliseconds including daylight saving at that instant; dividing by
			// 1000 and 60 gives minutes. Example: UTC+5:30 gives 19,800,000 ms, so 330 minutes, 5
			// hours and 30 minutes, and the result is "+0530"; -150 minutes gives "-0230".
			long offset = calendar.getTimeZone().getOffset(day.getTime()) / 1000 / 60;
			String prefix = offset < 0 ? "-" : "+";
			// The sign is split off first so that both division and remainder work on a positive
			// number; with -150, -150 % 60 would give -30 and a wrong format.
			offset = Math.abs(offset);
			long hours = offset / 60;
			long minutes = offset % 60;
			result = prefix + String.format("%02d",hours) + String.format("%02d",minutes);
		}
		catch(Exception exc) {
			ErrorLog.getInstance(getApplicationContext()).logError(exc);
			Log.e(LOGTAG,"Failed to calculate time zone.");
		}

		return result;
	}

	/**
	 * Diese Hilfsmethode baut den HTML-Text auf, welcher die Parameter eines bereits existierenden
	 * Links auflistet, die von den Angaben des Benutzers abweichen.
	 *
	 * @param link Bereits existierender Link, mit dem die Angaben verglichen werden
	 * @param service Vom Benutzer gewählter Shortener Service
	 * @param password Vom Benutzer angegebenes Passwort
	 * @param urlWish Vom Benutzer angegebene Wunsch-URL
	 * @param startDate Formatierter Startzeitpunkt oder null
	 * @param endDate Formatierter Endzeitpunkt oder null
	 * @param maxClicks Vom Benutzer angegebene maximale Zahl der Klicks oder null
	 * @param deleteLink Benutzerangabe, ob ein Deletelink erstellt werden soll
	 * @param noRef Benutzerangabe, ob NoRef gesetzt werden soll
	 *
	 * @return HTML mit den abweichenden Parametern des existierenden Links
	 */
	private String buildDifferenceText(ShortenedLink link, String service, String password,
			String urlWish, String startDate, String endDate, Integer maxClicks, Boolean deleteLink,
			Boolean noRef) {
		// Each block below adds one "<br>"-prefixed line only where the existing link differs from
		// the request, so the result is empty when everything matches.
		StringBuilder result = new StringBuilder("");

		// The three alternatives together mean "not both null and not equal". The request's
		// formatted start string is compared as text with the link's stored value, so both must
		// use the same format. The line shows the link's value, or "not defined" when the link has
		// none.
		if((link.getStartDateTime() == null && startDate != null) ||
				(link.getStartDateTime() != null && startDate == null) ||
				(link.getStartDateTime() != null && startDate != null && !startDate.equals(link.getStartDateTime()))) {
			if(link.getStartDateTime() == null) {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_start) +
						" <i>" +
						getString(R.string.your_short_url_already_exists_difference_not_defined) +
						"</i>");
			}
			else {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_start_since) +
						" <i>" +
						link.getStartDateTime() +
						"</i>");
			}
		}

		// Same test for the end time; the shown value is the link's end, or "not defined".
		if((link.getEndDateTime() == null && endDate != null) ||
				(link.getEndDateTime() != null && endDate == null) ||
				(link.getEndDateTime() != null && endDate != null && !endDate.equals(link.getEndDateTime()))) {
			if(link.getEndDateTime() == null) {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_end) +
						" <i>" +
						getString(R.string.your_short_url_already_exists_difference_not_defined) +
						"</i>");
			}
			else {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_end) +
						" <i>" +
						link.getEndDateTime() +
						"</i>");
			}

		}

		// Password difference; the link's stored password is written into the HTML as plain text.
		if((link.getPassword() != null && password == null) ||
				(link.getPassword() == null && password != null) ||
				(link.getPassword() != null && password != null && !password.equals(link.getPassword()))) {
			if(link.getPassword() == null) {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_password) +
						" <i>" +
						getString(R.string.your_short_url_already_exists_difference_not_defined) +
						"</i>");
			}
			else {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_password) +
						" <i>" +
						link.getPassword() +
						"</i>");
			}
		}

		// Click limits are compared with Integer.equals, so equal numbers count as equal even when
		// they are different Integer objects.
		if((link.getMaxClicks() != null && maxClicks == null) ||
				(link.getMaxClicks() == null && maxClicks != null) ||
				(link.getMaxClicks() != null && maxClicks != null && !link.getMaxClicks().equals(maxClicks))) {
			if(link.getMaxClicks() == null) {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_maxclicks) +
						" <i>" +
						getString(R.string.your_short_url_already_exists_difference_not_defined) +
						"</i>");
			}
			else {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_maxclicks) +
						" <i>" +
						link.getMaxClicks() +
						"</i>");
			}
		}

		// Any existing delete link is reported, whatever the user chose in the delete-link
		// checkbox.
		if(link.getDeleteLink() != null) {
			result.append("<br>" +
					getString(R.string.your_short_url_already_exists_difference_delete_link_exists));
		}

		// Reports the link's NoRef setting as yes or no when it differs from the user's choice.
		if(link.isNoref() != noRef) {
			if(link.isNoref()) {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_noref) +
						" <i>" +
						getString(R.string.yes) +
						"</i>");
			}
			else {
				result.append("<br>" +
						getString(R.string.your_short_url_already_exists_difference_noref) +
						" <i>" +
						getString(R.string.no) +
						"</i>");
			}
		}

		return result.toString();
	}

	/**
	 * Wählt die vom Benutzer gespeicherte Standarddomain aus oder, wenn noch keine definiert wurde,
	 * eine zufällig gewählte aus den Servicedomains.
     */
	private void selectFavoriteService() {
		// "-" is the marker for "no favorite saved"; in that case a random entry of serviceDomains
		// is picked for this call.
		String favoriteService;
		if(prefs.getString("favoriteService","-").equals("-")) {
			Random random = new Random();
			int randomNumber = random.nextInt(serviceDomains.length);
			favoriteService = serviceDomains[randomNumber];
		}
		else {
			favoriteService = prefs.getString("favoriteService","0cn.de");
		}

		// Spinner entries end in "/", so the favorite is compared with "/" appended; if no entry
		// matches, the current selection stays.
		for(int i=0; i<serviceDomainSpinner.getCount(); i++) {
			if(serviceDomainSpinner.getItemAtPosition(i).toString().equals(favoriteService+"/")) {
				serviceDomainSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Diese Methode wird aufgerufen, nachdem der Nutzer ein Start- oder Enddatum ausgewählt hat,
	 * und belegt die zugehörige Uhrzeit vor, falls noch keine gewählt wurde. Für ein Startdatum am
	 * heutigen Tag wird die nächste bzw. übernächste volle Stunde gewählt, sonst 00:00. Für ein
	 * Enddatum wird 23:59 gewählt.
	 * @param pickerType Angabe, ob ein Startdatum (1) oder ein Enddatum (2) gewählt wurde
	 */
	private void presetTime(int pickerType) {
		// Building "today" through dateFormat drops the time of day, so it compares equal to a
		// parsed picked date, which is also at midnight.
		try {
			Date today = dateFormat.parse(calendar.get(Calendar.DAY_OF_MONTH) + "."
					+ (calendar.get(Calendar.MONTH) + 1) + "."
					+ calendar.get(Calendar.YEAR));

			// Only presets a start time when none has been chosen yet, so a time the user picked
			// before is kept when the date changes.
			if(pickerType == pickerStartKind && startHour == -1 && startMinute == -1) {
				Date startDate = dateFormat.parse(startDay + "." + (startMonth + 1) + "." + startYear);

				if(startDate.equals(today)) {
					int thisMinute = calendar.get(Calendar.MINUTE);
					int hour;
					int minute;

					// Past minute 55 the start skips to the hour after next, so it lies at least a
					// few minutes ahead. Example: at 14:57 it becomes 16:00, at 14:30 it becomes
					// 15:00.
					if(thisMinute > 55) {
						hour = calendar.get(Calendar.HOUR_OF_DAY) + 2;
					}
					else {
						hour = calendar.get(Calendar.HOUR_OF_DAY) + 1;
					}

					// If that hour passes midnight (say the clock shows 23:10, giving 24), the
					// start is kept on today at a late minute. If the end is already today at
					// 23:59, the start goes before it: 23:58 after minute 40, otherwise 23:45.
					if(hour >= 24) {
						Date endDate = dateFormat.parse(endDay + "." + (endMonth + 1) + "." + endYear);

						if(endHour == 23 && endMinute == 59 && endDate.equals(today)) {
							if(thisMinute > 40) {
								hour = 23;
								minute = 58;
							}
							else {
								hour = 23;
								minute = 45;
							}
						}
						else {
							// Without such an end: before minute 25 it becomes 23:30, after minute
							// 40 it becomes 23:59, otherwise 23:45. Example: at 22:57 the hour is
							// 22 + 2 = 24 and minute 57 > 40, so 23:59.
							if(thisMinute < 25) {
								hour = 23;
								minute = 30;
							}
							else if(thisMinute > 40){
								hour = 23;
								minute = 59;
							}
							else {
								hour = 23;
								minute = 45;
							}
						}
					}
					else {
						// The usual case starts on the full hour.
						minute = 0;
					}

					startHour = hour;
					startMinute = minute;
				}
				else {
					// A start date other than today starts at midnight.
					startHour = 0;
					startMinute = 0;
				}

				// The button shows zero-padded HH:mm, for example "09:00".
				startTimeButton.setText(String.format("%02d", startHour) + ":" +
						String.format("%02d", startMinute));
			}
			else if(pickerType == pickerEndKind && endHour == -1 && endMinute == -1) {
				// An end date without a chosen time defaults to the last minute of that day.
				endHour = 23;
				endMinute = 59;
				endTimeButton.setText(String.format("%02d", endHour) + ":" +
						String.format("%02d", endMinute));
			}
		}
		catch(Exception exc) {
			// Any failure is logged; fields already assigned before the failure keep their new
			// values.
			Log.e(LOGTAG,"Exception in preSetTime()");
			ErrorLog.getInstance(getApplicationContext()).logError(exc);
		}
	}

	/**
	 * Stores the request shown "in doubt" so the next click can be recognised by isSameRequest.
	 * The click handler calls it right after setting alreadyExistsPending.
	 */
	private void rememberRequest(String url, String urlWish, String startTimezone,
								 String endTimezone, String password, String maxHits,
								 Integer maxClicks, Boolean deleteLink, Boolean noRef) {
		lastUrl = url;
		lastUrlWish = urlWish;
		lastStartTimezone = startTimezone;
		lastEndTimezone = endTimezone;
		lastPassword = password;
		lastMaxHits = maxHits;
		lastMaxClicks = maxClicks;
		lastDeleteLink = deleteLink;
		lastNoRefFlag = noRef;
	}

	/**
	 * Only between Honeycomb and before Lollipop: moves the embedded CalendarView 24 months ahead
	 * and back, so it is redrawn at the given date. The passed calendar is changed and restored by
	 * the same two add calls; adding and then removing 24 months keeps the month, so the day stays
	 * as it was.
	 */
	@SuppressLint("NewApi")
	private void adjustCalendarView(Calendar calendar, DatePicker picker) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CalendarView calendarView;
			calendarView = picker.getCalendarView();

			if(calendarView != null) {
				calendar.add(Calendar.MONTH, 24);
				calendarView.setDate(calendar.getTimeInMillis(), false, true);
				calendar.add(Calendar.MONTH, -24);
				calendarView.setDate(calendar.getTimeInMillis(), false, true);
			}
		}
	}

	/**
	 * Fordert die Berechtigung zum Beschreiben des Gerätespeichers an, auf Wunsch nach einem
	 * erklärenden Dialog.
	 */
	private void requestStoragePermission(boolean showExplanation, Integer code) {

		// A null code falls back to the general code, whose permission result is ignored.
		if(code == null) {
			code = PERMISSIONS_REQUEST_STORAGE_GENERAL;
		}

		// With an explanation, a dialog that cannot be cancelled is shown first and its only
		// button makes the request. The code is copied into a final local because the anonymous
		// listener can only capture effectively final values.
		if(showExplanation) {
			final int finalCode = code;
			new AlertDialog.Builder(this)
					.setTitle(R.string.permission_request_storage_title)
					.setMessage(R.string.permission_request_storage)
					.setNeutralButton(R.string.permission_request_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(UrlShortenerActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									finalCode);
						}
					})
					.setCancelable(false)
					.show();
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					code);
		}
	}

	/**
	 * Fragt den Benutzer, ob Backups der Blacklist und der Library angelegt werden sollen.
	 */
	private void offerBlacklistBackup() {
		// "Yes" stores both backup flags only when permission is already granted; otherwise only
		// the permission request is made and nothing is written. This class reads both preferences
		// with default true. "No" stores false for both, after which onResume deletes existing
		// backup files.
		DialogInterface.OnClickListener backupListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						if(hasStoragePermission()) {
							prefsEditor.putBoolean("createBlacklistBackup", true);
							prefsEditor.putBoolean("createLibraryBackup", true);
							prefsEditor.commit();
						}
						else {
							requestStoragePermission(true, PERMISSIONS_REQUEST_STORAGE_GENERAL);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						prefsEditor.putBoolean("createBlacklistBackup", false);
						prefsEditor.putBoolean("createLibraryBackup", false);
						prefsEditor.commit();
						break;
				}
			}
		};
		new AlertDialog.Builder(UrlShortenerActivity.this)
				.setTitle(R.string.initial_setup_title_enable_backup)
				.setMessage(R.string.initial_setup_backups)
				.setPositiveButton(R.string.yes_recommended, backupListener)
				.setNegativeButton(R.string.no, backupListener)
				.setCancelable(false)
				.show();
	}

	/**
	 * Prüft, ob die Anfrage mit der zuletzt gemerkten Anfrage übereinstimmt, für die bereits
	 * existierende Links angezeigt wurden. Die gemerkte Anfrage wird dabei verworfen.
	 *
     * @return true, wenn die Anfrage unverändert wiederholt wird
     */
	private boolean isSameRequest(String url, String urlWish, String startTimezone,
							   String endTimezone, String password, String maxHits,
							   Integer maxClicks, Boolean deleteLink, Boolean noRef) {
		// Returns true only right after a click that left alreadyExistsPending set. The flag is
		// cleared on every call, so only one repeat can be recognised.
		boolean result = false;
		if(alreadyExistsPending) {
			alreadyExistsPending = false;
			try {
				// Each pair counts as equal when both are null or equals holds. A null current
				// value against a non-null remembered value throws NullPointerException inside the
				// condition; the catch below leaves the result false.
				if(url.equals(lastUrl) &&
						urlWish.equals(lastUrlWish) &&
						(startTimezone == null && lastStartTimezone == null ||
								startTimezone.equals(lastStartTimezone)) &&
						(endTimezone == null && lastEndTimezone == null ||
								endTimezone.equals(lastEndTimezone)) &&
						(password == null && lastPassword == null ||
								password.equals(lastPassword)) &&
						(maxHits == null && lastMaxHits == null ||
								maxHits.equals(lastMaxHits)) &&
						(maxClicks == null && lastMaxClicks == null ||
								maxClicks.equals(lastMaxClicks)) &&
						deleteLink == lastDeleteLink &&
						noRef == lastNoRefFlag) {
					result = true;
				}
			}
			catch(NullPointerException e) {
			}
		}
		return result;
	}

	/**
	 * Es wird nachgesehen, ob die Library leer ist und ob ein Backup existiert. In diesem Fall
	 * wird die Wiederherstellung angeboten.
	 */
	private void offerLibraryRestore() {
		// Offers a restore only when the library is empty and a backup exists. "Yes" restores at
		// once, or asks for permission with the library-restore code so that
		// onRequestPermissionsResult restores once permission is granted; "No" does nothing.
		if(LinkLibrary.getInstance(getApplicationContext()).size() == 0
				&& LinkLibrary.getInstance(getApplicationContext()).hasBackup()) {

			DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							if(hasStoragePermission()) {
								LinkLibrary.getInstance(getApplicationContext()).restoreBackup();
							}
							else {
								requestStoragePermission(true, PERMISSIONS_REQUEST_STORAGE_LIBRARY_RESTORE);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			new AlertDialog.Builder(UrlShortenerActivity.this)
					.setTitle(R.string.initial_setup_title_backup_found)
					.setMessage(R.string.initial_setup_link_backup_found)
					.setPositiveButton(R.string.yes, restoreListener)
					.setNegativeButton(R.string.no, restoreListener)
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * Es wird nachgesehen, ob die Blacklist leer ist und ob ein Backup existiert. In diesem Fall
	 * wird die Wiederherstellung angeboten.
	 */
	private void offerBlacklistRestore() {
		// Same flow as the library restore, for the blacklist, using the blacklist-restore code.
		if(BlacklistManager.getInstance(getApplicationContext()).getRuleCount() == 0
				&& BlacklistManager.getInstance(getApplicationContext()).hasBackup()) {

			DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							if(hasStoragePermission()) {
								BlacklistManager.getInstance(getApplicationContext()).restoreBackup();
							}
							else {
								requestStoragePermission(true, PERMISSIONS_REQUEST_STORAGE_BLACKLIST_RESTORE);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			new AlertDialog.Builder(UrlShortenerActivity.this)
					.setTitle(R.string.initial_setup_title_backup_found)
					.setMessage(R.string.initial_setup_blacklist_backup_found)
					.setPositiveButton(R.string.yes, restoreListener)
					.setNegativeButton(R.string.no, restoreListener)
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * Prüft die eingegebene Wunsch-URL auf Gültigkeit und Verfügbarkeit beim gewählten Service
	 * und zeigt das Ergebnis an.
	 *
	 * @return true, wenn keine Wunsch-URL angegeben wurde oder diese verfügbar ist
	 */
	private boolean checkUrlWish() {
		// An empty alias needs no check and counts as acceptable.
		boolean result = true;
		if(urlWishInput.getText().toString().length() != 0) {
			// Aliases must be 1 to 255 letters, digits or hyphens; anything else is rejected
			// before any network call.
			if(!urlWishInput.getText().toString().matches("[A-Za-z0-9\\-]{1,255}")) {
				statusOutput.setText(R.string.urlavailable_not_valid);
				result = false;
			}
			else {
				try {
					// Returns true as soon as the service reports the alias as free; every other
					// outcome, including each exception below, ends at result = false.
					if(shortenerApi.isAliasAvailable(serviceDomainSpinner.getSelectedItem().toString(),
							urlWishInput.getText().toString())) {
						statusOutput.setText(R.string.urlavailable_available);
						return result;
					}
					statusOutput.setText(R.string.urlavailable_not_available);
				}
				catch(UnsupportedAddressTypeException exc) {
					statusOutput.setText(R.string.urlavailable_not_valid);
				}
				catch(InterruptedException exc) {
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
					statusOutput.setText(R.string.error_occured);
				}
				catch(ExecutionException exc) {
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
					statusOutput.setText(R.string.error_occured);
				}
				catch(IOException exc) {
					statusOutput.setText(R.string.urlavailable_check_fail);
				}
				catch(Exception exc) {
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
					statusOutput.setText(R.string.error_occured);
				}
				result = false;
			}
		}
		return result;
	}

	/**
	 * Prüft die gewählten Start- und Endzeitpunkte, berechnet deren Zeitzonenoffsets und legt fest,
	 * welche Zeitpunkte der Anfrage hinzugefügt werden.
	 *
	 * @return false, wenn ein gewählter Zeitpunkt ungültig ist
	 */
	private boolean validateDates() {
		// Spinner position 0 means "no date" and 1 means "use a date". Each handled combination
		// checks that its fields are complete, computes the zone offsets and sets addDateMode for
		// the click handler.
		boolean result = true;
		if(startSpinner.getSelectedItemPosition() == 0 && endSpinner.getSelectedItemPosition() == 0) {
			addDateMode = 0;
		}
		else {
			if(startSpinner.getSelectedItemPosition() == 1 && endSpinner.getSelectedItemPosition() == 0) {
				// Any -1 component means the date or the time has not been picked yet.
				if(startDay == -1 || startMonth == -1 || startYear == -1 || startHour == -1 || startMinute == -1) {
					statusOutput.setText(R.string.entered_start_date_not_valid);
					addDateMode = 0;
					return false;
				}
				try {
					// The string uses unpadded numbers; day 5, month index 2, year 2030, 9:05
					// gives "5.3.2030 9:5:00", which the format still parses.
					Date startDate = dateTimeFormat.parse(startDay + "." + (startMonth + 1) + "." + startYear +
							" " + startHour + ":" + startMinute + ":00");
					startTimezoneOffset = timezoneOffset(startDate);
					// The chosen time must lie strictly after the present moment.
					if(new Date().before(startDate)) {
						addDateMode = 1;
						return result;
					}
					statusOutput.setText(R.string.date_in_past);
					addDateMode = 0;
					return false;
				}
				catch(ParseException exc) {
					Log.e(LOGTAG, "Failed to parse date");
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
				}
			}
			else if(startSpinner.getSelectedItemPosition() == 0 && endSpinner.getSelectedItemPosition() == 1) {
				if(endDay == -1 || endMonth == -1 || endYear == -1 || endHour == -1 || endMinute == -1) {
					statusOutput.setText(R.string.entered_end_date_not_valid);
					addDateMode = 0;
					return false;
				}
				try {
					Date endDate = dateTimeFormat.parse(endDay + "." + (endMonth + 1) + "." + endYear +
							" " + endHour + ":" + endMinute + ":00");
					endTimezoneOffset = timezoneOffset(endDate);
					if(new Date().before(endDate)) {
						addDateMode = 2;
						return result;
					}
					statusOutput.setText(R.string.date_in_past);
					addDateMode = 0;
					return false;
				}
				catch(ParseException exc) {
					Log.e(LOGTAG, "Failed to parse date");
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
				}
			}
			else if(startSpinner.getSelectedItemPosition() == 1 && endSpinner.getSelectedItemPosition() == 1) {
				// Both dates are required. If the end is complete the start must be the missing
				// one; otherwise the end message is shown.
				if(startDay == -1 || startMonth == -1 || startYear == -1 || startHour == -1 || startMinute == -1 ||
						endDay == -1 || endMonth == -1 || endYear == -1 || endHour == -1 || endMinute == -1) {
					if(endDay != -1 && endMonth != -1 && endYear != -1 && endHour != -1 && endMinute != -1) {
						statusOutput.setText(R.string.entered_start_date_not_valid);
					}
					else {
						statusOutput.setText(R.string.entered_end_date_not_valid);
					}
					addDateMode = 0;
					return false;
				}
				try {
					Date startDate = dateTimeFormat.parse(startDay + "." + (startMonth + 1) + "." + startYear +
							" " + startHour + ":" + startMinute + ":00");
					startTimezoneOffset = timezoneOffset(startDate);
					Date endDate = dateTimeFormat.parse(endDay + "." + (endMonth + 1) + "." + endYear +
							" " + endHour + ":" + endMinute + ":00");
					endTimezoneOffset = timezoneOffset(endDate);
					Date now = new Date();
					// Both must lie in the future and the start must be strictly before the end;
					// equal times are rejected.
					if(now.before(startDate) && now.before(endDate)) {
						if(!startDate.before(endDate)) {
							statusOutput.setText(R.string.end_date_not_after_start_date);
							addDateMode = 0;
							return false;
						}
						addDateMode = 3;
						return result;
					}
					statusOutput.setText(R.string.date_in_past);
					addDateMode = 0;
					return false;
				}
				catch(ParseException exc) {
					Log.e(LOGTAG, "Failed to parse date");
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
				}
			}
			// Reached by spinner combinations not handled above and after a parse failure; no
			// dates are added.
			addDateMode = 0;
		}
		return result;
	}

	/**
	 * Prüft, ob die Berechtigung zum Beschreiben des Gerätespeichers vorliegt.
	 * @return true, wenn die Berechtigung erteilt wurde
	 */
	private boolean hasStoragePermission() {

		// Runtime check of the write permission for external storage, used before every backup or
		// restore.
		boolean result = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		return result;
	}

	/**
	 * Diese Methode ist Teil der TextWatcher-Schnittstelle und wird nach jeder Änderung der
	 * Wunsch-URL oder des Passworts ausgeführt. Sie weist auf eine ungültige Wunsch-URL hin und
	 * erzwingt NoRef, solange ein Passwort eingegeben ist.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Shared by the alias and password fields, which both register this activity. The changed
		// field is told apart by comparing the hash code of the Editable with that of each field's
		// current text.
		if(s.hashCode() == urlWishInput.getText().hashCode()) {
			final String urlWish = urlWishInput.getText().toString();
			// Only a hint; checkUrlWish enforces the rule when shortening. A valid or empty alias
			// clears the status line, which also removes any other message shown there.
			if(urlWish.length() > 0 &&
					!urlWish.matches("[A-Za-z0-9\\-]{1,255}")) {
				statusOutput.setText(R.string.url_wish_not_valid_hint);
			}
			else {
				statusOutput.setText("");
			}
		}

		// While a password is entered, NoRef is forced on and locked. The checkbox is disabled
		// before it is checked so that its listener, which records only while enabled, does not
		// overwrite lastNoRef.
		if(s.hashCode() == passwordInput.getText().hashCode()) {
			if(passwordInput.getText().toString().length() == 0) {
				noRefCheckBox.setEnabled(true);
				noRefCheckBox.setChecked(lastNoRef);
			}
			else {
				noRefCheckBox.setEnabled(false);
				noRefCheckBox.setChecked(true);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Behandelt die Auswahl im Kontextmenü: Einträge mit gerader ID teilen einen Link, Einträge
	 * mit ungerader ID kopieren ihn in die Zwischenablage.
	 *
	 * @param item Ausgewähltes Menüelement
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu IDs come in pairs from onCreateContextMenu: 2i shares link i and 2i+1 copies it.
		// Example: ID 3 gives index (3-1)/2 = 1, so the second link is copied. The lookup assumes
		// shortenedLinks has not changed since the menu was built.
		boolean result = super.onContextItemSelected(item);

		int itemId = item.getItemId();

		if(itemId%2 == 0) {
			// shareLink
			final int index = itemId/2;
			shortenerApi.shareLink(shortenedLinks.get(index));
		}
		else {
			// copyToClipboard
			final int index = (itemId-1)/2;
			// The full link goes to the clipboard, while the toast shows it with the protocol
			// stripped.
			clipboardManager.setText(shortenedLinks.get(index).getShortenedLink());
			String shortUrlToShow = shortenerApi.stripProtocol(shortenedLinks.get(index).getShortenedLink(), true, false,
					false);
			Toast.makeText(this.getApplicationContext(),
					shortUrlToShow + " " + this.getString(R.string.copied_to_clipboard),
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie initialisiert die Oberfläche, belegt
	 * die Bedienelemente mit ihren Listenern und führt bei Bedarf durch die Ersteinrichtung.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			// Preferences are read and the theme set before super.onCreate and setContentView, so
			// the inflated views use the dark theme when it is enabled.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int runCounter = prefs.getInt("runCounter", 0);
			darkColors = prefs.getBoolean("useDarkColors",false);

			if(darkColors) {
				setTheme(R.style.AppBaseThemeDark);
			}
			super.onCreate(savedInstanceState);

			// Keeps the keyboard hidden when the screen opens.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.activity_url_shortener);

			// Held true while this activity is started or resumed; onPause and onDestroy set it
			// back to false.
			UrlShortenerService.monitoringPaused = true;

			clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

			// Pixels divided by density give dp; 720 px at density 2.0 gives 360 dp.
			screenHeightDp = metrics.heightPixels / metrics.density;
			screenWidthDp = metrics.widthPixels / metrics.density;

			this.mainScrollView = (ScrollView) findViewById(R.id.main_ui);
			this.shortButton = (Button) findViewById(R.id.main_button_short_link);
			this.showOptionsButton = (Button) findViewById(R.id.main_button_show_options);
			startDateButton = (Button) findViewById(R.id.main_button_start_date);
			startTimeButton = (Button) findViewById(R.id.main_button_start_time);
			endDateButton = (Button) findViewById(R.id.main_button_end_date);
			endTimeButton = (Button) findViewById(R.id.main_button_end_time);
			urlInsertButton = (Button) findViewById(R.id.main_button_url_insert);
			urlClearButton = (Button) findViewById(R.id.main_button_url_clear);
			optionsLayout = (ViewGroup) findViewById(R.id.main_layout_options);
			serviceDomainSpinner = (Spinner) findViewById(R.id.main_spinner_servicedomain);
			startSpinner = (Spinner) findViewById(R.id.main_spinner_start);
			endSpinner = (Spinner) findViewById(R.id.main_spinner_end);
			maxHitsSpinner = (Spinner) findViewById(R.id.main_spinner_max_hits);
			urlInput = (EditText) findViewById(R.id.main_input_url);
			urlWishInput = (EditText) findViewById(R.id.main_input_urlwish);
			passwordInput = (EditText) findViewById(R.id.main_input_password);
			maxHitsInput = (EditText) findViewById(R.id.main_input_max_hits);
			deleteLinkCheckBox = (CheckBox) findViewById(R.id.main_checkbox_create_delete_link);
			noRefCheckBox = (CheckBox) findViewById(R.id.main_checkbox_noref);
			statusOutput = (TextView) findViewById(R.id.main_shorturl_status_output);
			urlWishResetButton = (ImageButton) findViewById(R.id.main_reset_urlwish);
			passwordResetButton = (ImageButton) findViewById(R.id.main_reset_password);
			resetFieldsButton = (Button) findViewById(R.id.main_reset_fields);

			shortenerApi = new UrlShortener(this);

			// A URL passed in the INPUT_URL extra is taken only if valid, and any previous result
			// list and its context menu are dropped. Exceptions here are ignored.
			if(getIntent() != null && getIntent().getExtras() != null &&
					getIntent().getExtras().getString("INPUT_URL") != null) {
				try {
					String possibleUrl = getIntent().getExtras().getString("INPUT_URL");

					if(shortenerApi.isValidUrl(possibleUrl)) {
						urlInput.setText(possibleUrl);
					}

					shortenedLinks = null;
					this.unregisterForContextMenu(statusOutput);
				}
				catch(Exception exc) {

				}
			}

			// The status line starts with either the "no network" note or the service's welcome
			// message.
			if(!shortenerApi.isNetworkAvailable()) {
				statusOutput.setText(R.string.no_network);
			}
			else {
				statusOutput.setText(shortenerApi.getWelcomeMessage());
			}

			// Below 320 dp the date buttons get a fixed 90 dp width and the reset icons are hidden
			// to save room.
			if(screenWidthDp < 320) {
				narrowScreen = true;
				int ninetyDp = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
						getResources().getDisplayMetrics()));
				startDateButton.setWidth(ninetyDp);
				endDateButton.setWidth(ninetyDp);
				urlWishResetButton.setVisibility(View.INVISIBLE);
				passwordResetButton.setVisibility(View.INVISIBLE);
			}

			// Date, time and click-limit inputs start disabled; the spinner listeners enable them
			// once an option other than position 0 is chosen.
			startDateButton.setEnabled(false);
			startTimeButton.setEnabled(false);
			endDateButton.setEnabled(false);
			endTimeButton.setEnabled(false);
			maxHitsInput.setEnabled(false);

			selectFavoriteService();

			urlWishResetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					urlWishInput.setText("");
				}
			});

			passwordResetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					passwordInput.setText("");
				}
			});

			// Resets everything except the URL to its defaults and sets the date and time fields
			// back to -1. Setting the spinners to 0 triggers their listeners, which disable the
			// date and time buttons; validateDates recomputes addDateMode on the next click.
			resetFieldsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					passwordInput.setText("");
					urlWishInput.setText("");
					selectFavoriteService();
					if(prefs.getBoolean("noRefDefault",false)) {
						noRefCheckBox.setChecked(true);
					}
					else {
						noRefCheckBox.setChecked(false);
					}
					startSpinner.setSelection(0);
					endSpinner.setSelection(0);
					maxHitsSpinner.setSelection(0);
					maxHitsInput.setText("");
					deleteLinkCheckBox.setChecked(false);
					startDateButton.setText(R.string.choose_date);
					endDateButton.setText(R.string.choose_date);
					startTimeButton.setText(R.string.choose_time);
					endTimeButton.setText(R.string.choose_time);
					startDay = -1;
					startMonth = -1;
					startYear = -1;
					endDay = -1;
					endMonth = -1;
					endYear = -1;
					startHour = -1;
					startMinute = -1;
					endHour = -1;
					endMinute = -1;
				}
			});

			shortButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Resolves the theme's link colour as an ARGB int; dropping the first two hex
					// digits removes alpha. Example: 0xFF3366CC gives "ff3366cc", so "#3366cc" for
					// the HTML font tags.
					TypedValue value = new TypedValue();
					UrlShortenerActivity.this.getTheme().resolveAttribute(R.attr.colorLinkInText, value,true);
					String linkColor = "#"+Integer.toHexString(value.data).substring(2);

					// The button stays disabled while the request is handled; the paths below
					// either enable it again at once or the timer at the end does so after 2.5
					// seconds.
					shortButton.setEnabled(false);

					// The trimmed text is written back so that validation, the request and the
					// shown field all use the same value; this also runs the URL watcher.
					urlInput.setText(urlInput.getText().toString().trim());

					if(shortenerApi.isValidUrl(urlInput.getText().toString()) &&
							urlInput.getText().toString().trim().length() > 0) {

						// Must run before the switch below, because it sets addDateMode and the
						// zone offsets that the date strings use.
						if(validateDates()) {
							boolean processRequest = true;
							Integer maxClicks = null;
							// Position 1 means a click limit is wanted; the text must parse as a
							// positive int, so "0", "-3" or "abc" stop the request with a message.
							if(maxHitsSpinner.getSelectedItemPosition() == 1) {
								try {
									maxClicks = Integer.valueOf(maxHitsInput.getText().toString());
									if(maxClicks <= 0) {
										statusOutput.setText(R.string.maxclicks_no_number);
										processRequest = false;
									}
								}
								catch(NumberFormatException e) {
									statusOutput.setText(R.string.maxclicks_no_number);
									Log.e(LOGTAG,"NumberFormatException");
									processRequest = false;
								}
							}

							if(!processRequest) {
								shortButton.setEnabled(true);
							}
							else {
								String url = urlInput.getText().toString();
								String password = null;
								String startDate = null;
								String endDate = null;
								String urlWish = null;

								// Empty fields become null so they are left out of the request; an
								// alias of only spaces also counts as none.
								if(passwordInput.getText().toString().length() > 0) {
									password = passwordInput.getText().toString();
								}

								if(urlWishInput.getText().toString().trim().length() > 0) {
									urlWish = urlWishInput.getText().toString();
								}

								// The service is the spinner text, including its trailing "/".
								String service = serviceDomainSpinner.getSelectedItem().toString();
								Boolean deleteLink;
								if(deleteLinkCheckBox.isChecked()) {
									deleteLink = true;
								}
								else {
									deleteLink = false;
								}

								Boolean noRef;
								if(noRefCheckBox.isChecked()) {
									noRef = true;
								}
								else {
									noRef = false;
								}

								// Builds "dd.MM.yyyy HH:mm:00 ±hhmm" strings; 5 March 2030, 9:05
								// with offset +0100 gives "05.03.2030 09:05:00 +0100". Case 3 sets
								// both strings and then reaches default, which only breaks.
								switch(UrlShortenerActivity.this.addDateMode) {

									case 1: // start date

										startDate = String.format("%02d", startDay) + "." + String.format("%02d", (startMonth + 1)) +
												"." + startYear + " " + String.format("%02d", startHour) +
												":" + String.format("%02d", startMinute) + ":00 " +
												startTimezoneOffset;

										break;

									case 2: // end date
										endDate = String.format("%02d", endDay) + "." + String.format("%02d", (endMonth + 1)) +
												"." + endYear + " " + String.format("%02d", endHour) +
												":" + String.format("%02d", endMinute) + ":00 " + endTimezoneOffset;

										break;
									case 3: // start and end date
										startDate = String.format("%02d", startDay) + "." + String.format("%02d", (startMonth + 1)) +
												"." + startYear + " " + String.format("%02d", startHour) +
												":" + String.format("%02d", startMinute) + ":00 " + startTimezoneOffset;
										endDate = String.format("%02d", endDay) + "." + String.format("%02d", (endMonth + 1)) +
												"." + endYear + " " + String.format("%02d", endHour) +
												":" + String.format("%02d", endMinute) + ":00 " + endTimezoneOffset;
									default:
										break;
								}

								// True only for a repeat right after links were shown in doubt;
								// the library lookup is then skipped, both lists stay null and the
								// request goes on to create a new link.
								boolean sameRequest = isSameRequest(url, service,
										urlWish, password, startDate, endDate,
										maxClicks, deleteLink, noRef);

								try {
									// Cleared here so that only the doubt branches below can mark
									// this click's result as pending.
									alreadyExistsPending = false;

									ArrayList<ShortenedLink> existingLinksNoDoubt = null;
									ArrayList<ShortenedLink> existingLinksDoubt = null;
									if(!sameRequest) {
										// findLinks returns a map of two lists; the sizes of both
										// are read directly below, so on this path both keys are
										// expected to be present.
										HashMap<String, ArrayList<ShortenedLink>> searchResults =
												LinkLibrary.getInstance(getApplicationContext()).findLinks(url, service, password, urlWish,
														startDate, endDate, maxClicks, deleteLink, noRef);

										existingLinksNoDoubt = searchResults.get("CATCH_EXISTING_LINKS_NO_DOUBT");
										existingLinksDoubt = searchResults.get("CATCH_EXISTING_LINKS_DOUBT");
									}

									StringBuilder resultText = new StringBuilder();
									ShortenedLink link = null;
									boolean success = false;

									boolean createShortUrl = false;
									boolean showDoubtLinks = false;

									// Decision order: any match in the first list is reused at
									// once and shown like a new link; exactly one link in doubt is
									// reused and marked pending; several links in doubt are
									// listed; otherwise a new link is created. The !sameRequest
									// checks come first, so the null lists are never touched on a
									// repeat.
									if(!sameRequest && existingLinksNoDoubt.size() > 0) {
										shortButton.setEnabled(true);
										success = true;
										link = existingLinksNoDoubt.get(0);
									}
									else if(!sameRequest && existingLinksDoubt.size() == 1) {
										alreadyExistsPending = true;
										rememberRequest(url, service, urlWish, password, startDate,
												endDate, maxClicks, deleteLink, noRef);
										success = true;
										link = existingLinksDoubt.get(0);
										shortButton.setEnabled(true);
									}
									else if(!sameRequest && existingLinksDoubt.size() > 1) {
										alreadyExistsPending = true;
										rememberRequest(url, service, urlWish, password, startDate,
												endDate, maxClicks, deleteLink, noRef);
										shortButton.setEnabled(true);
										showDoubtLinks = true;
									}
									else {
										createShortUrl = true;
									}

									// Creating needs both a network connection and an accepted
									// alias; if either fails, success stays false and the status
									// keeps the message just shown.
									if(createShortUrl) {

										if(!shortenerApi.isNetworkAvailable()) {
											createShortUrl = false;
											statusOutput.setText(R.string.no_network);
										}
										else {
											if(!checkUrlWish()) {
												createShortUrl = false;
											}

											if(createShortUrl) {
												link = shortenerApi.shortenUrlWithOptions(url, service,
														urlWish, password, startDate, endDate, maxClicks,
														deleteLink, noRef, 0);

												// A link without an exception counts as created.
												// Each error flag adds a line of text; the warnings
												// keep success, while the other flags turn it false.
												if(link.getException() == null) {
													success = true;

													if(link.getErrorFlags() != null && link.getErrorFlags().length > 0) {
														String[] messages = link.getErrorFlags();

														for(String message : messages) {
															if(message.equals("URL_REPAIRED")) {
																resultText.append(getString(R.string.error_url_repaired) +
																		" " + link.getOriginalLink() + "<br>");
															}
															if(message.equals("INVALID_WISH_URL_GENERATED_ONE")) {
																resultText.append(getString(R.string.error_invalid_url_wish_generated_one) + "<br>");
															}
															if(message.equals("MALWARE_WARNING")) {
																resultText.append(getString(R.string.error_malware_warning) + "<br>");
															}

															if(message.equals("PHISHING_WARNING")) {
																resultText.append(getString(R.string.error_phishing_warning) + "<br>");
															}
															if(message.equals("REQUEST_ERROR_UPDATE_YOUR_APP_BUT_LINK_CREATED")) {
																resultText.append(getString(R.string.error_outdated_but_link_created) + "<br>");
															}

															if(message.equals("REQUEST_ERROR_UPDATE_YOUR_APP_NO_LINK_CREATED")) {
																success = false;
																resultText.append(getString(R.string.error_outdated_no_link_created) + "<br>");
															}

															if(message.equals("INVALID_URL")) {
																success = false;
																resultText.append(getString(R.string.error_invalid_url) + "<br>");
															}

															if(message.equals("SECURITY_ISSUE_SELF_LINKING")) {
																success = false;
																resultText.append(getString(R.string.error_security_issue_self_linking) + "<br>");
															}

															if(message.equals("SECURITY_ISSUE_SHORTENER_LINKING")) {
																success = false;
																resultText.append(getString(R.string.error_security_issue_shortener_linking) + "<br>");
															}

															if(message.equals("SECURITY_ISSUE_DO_NOT_LINK_THIS_WEBSITE")) {
																success = false;
																resultText.append(getString(R.string.error_security_issue_do_not_link_this_site) + "<br>");
															}

															if(message.equals("SECURITY_ISSUE_WAIT_SOME_MINUTES")) {
																success = false;
																resultText.append(getString(R.string.error_security_issue_wait_some_minutes) + "<br>");
															}

															if(message.equals("SECURITY_ISSUE_WAIT_SOME_MINUTES_FOR_THIS_SITE")) {
																success = false;
																resultText.append(getString(R.string.error_security_issue_wait_some_minutes_for_this_site) + "<br>");
															}

															if(message.equals("VALIDITY_ERROR")) {
																success = false;
																resultText.append(getString(R.string.error_validity_error) + "<br>");
															}
														}

														// Shown here only when flags exist. On success the
														// block below rewrites statusOutput, and its
														// headline is inserted at position 0 so it comes
														// before these lines.
														statusOutput.setText(Html.fromHtml("<html>"+resultText.toString()+"</html>"));
													}
												}
												else {
													success = false;
													statusOutput.setText(R.string.general_or_network_failure);
												}
											}
										}
									}

									// After each attempt the library is tidied while title
									// fetching is enabled and a network is available; the forced
									// variant runs once and then clears its flag.
									if(prefs.getBoolean("fetchMetaTitles", true) && shortenerApi.isNetworkAvailable()) {
										if(prefs.getBoolean("fetchMetaTitlesForce", false)) {
											LinkLibrary.getInstance(getApplicationContext()).cleanUp(true,true, false);
											SharedPreferences.Editor prefEditor = prefs.edit();
											prefEditor.putBoolean("fetchMetaTitlesForce", false);
											prefEditor.commit();
										}
										else {
											LinkLibrary.getInstance(getApplicationContext()).cleanUp(false,false,false);
										}
									}

									// Every successful single-link result replaces the list with
									// just this link and enables the context menu on the status
									// text.
									if(success && link != null) {
										shortenedLinks = new ArrayList<>();
										UrlShortenerActivity.this.registerForContextMenu(statusOutput);
										shortenedLinks.add(link);

										// A pending result gets the "already exists" headline with
										// the differences from buildDifferenceText; otherwise the
										// headline says the link was created or copied.
										if(!alreadyExistsPending) {
											if(prefs.getBoolean("autoCopyShortlinks", true)) {
												resultText.insert(0, getString(R.string.your_short_url) + " <b><big><font color=\"" + linkColor + "\">" +
														link.getShortenedLink() + "</font></big>"+"</b> " +
														getString(R.string.copied_to_clipboard) + "<br><br>");
											}
											else {
												resultText.insert(0, getString(R.string.a_short_url_has_been_created) + " <b><big><font color=\"" + linkColor + "\">" +
														link.getShortenedLink() + "</font></big>" + "</b> <br><br>");
											}
										}
										else {
											shortButton.setEnabled(true);

											String differenceText = buildDifferenceText(link, service, password, urlWish, startDate, endDate, maxClicks, deleteLink, noRef);

											resultText.insert(0, getString(R.string.your_short_url_already_exists)
													+ "<br><br><b><big><font color=\"" + linkColor + "\">" + link.getShortenedLink() + "</font></big><br><br>"
													+ getString(R.string.your_short_url_already_exists_parameter)
													+ "</b>" + differenceText + "<br>");
										}

										// Automatic copying is on unless the preference was turned
										// off.
										if(prefs.getBoolean("autoCopyShortlinks", true)) {
											clipboardManager.setText(link.getShortenedLink());
										}

										// The following lines describe the link's own stored
										// settings, not the request's.
										if(link.getStartDateTime() != null) {
											resultText.append(getString(R.string.shortlink_info_valid_start) + " <i>" + link.getStartDateTime() + "</i><br>");
										}

										if(link.getEndDateTime() != null) {
											resultText.append(getString(R.string.shortlink_info_valid_end) + " <i>" + link.getEndDateTime() + "</i><br>");
										}

										if(link.getMaxClicks() != null) {
											resultText.append(getString(R.string.shortlink_info_maxclicks) + " <i>" + link.getMaxClicks() + "</i><br>");
										}

										if(link.getPassword() != null) {
											resultText.append(getString(R.string.shortlink_info_password) + " <i>" + link.getPassword() + "</i><br>");
										}

										// Left out for pending results because buildDifferenceText
										// already reports an existing delete link.
										if(!alreadyExistsPending && link.getDeleteLink() != null) {
											resultText.append(getString(R.string.shortlink_info_deletelink_created) + "<br>");
										}

										// For pending results, the hint tells the user how to
										// force a new link; the text depends on whether a delete
										// link was requested.
										if(alreadyExistsPending) {
											if(prefs.getBoolean("autoCopyShortlinks", true)) {
												resultText.append("<br>"+
														getString(R.string.your_short_url_already_exists_copied)
														+"<br><br/>");
											}
											if(!deleteLink) {
												resultText.append(getString(R.string.your_short_url_redo_hint) + "<br>");
											}
											else {
												resultText.append(getString(R.string.your_short_url_redo_hint_delete_link) + "<br>");
											}
										}

										if(prefs.getBoolean("autoCopyShortlinks", true)) {
											resultText.append("<br>" + getString(R.string.hint_share) + "<br>");
										}
										else {
											resultText.append("<br>" + getString(R.string.hint_share_copy) + "<br>");
										}

										statusOutput.setText(Html.fromHtml("<html>"+resultText.toString()+"</html>"));
									}
									else if(showDoubtLinks) {
										shortButton.setEnabled(true);
										ShortenedLink foundLink = null;

										for(ShortenedLink possibleLink : existingLinksDoubt) {
											if(possibleLink.getMaxClicks() == null &&
													possibleLink.getStartDateTime() == null &&
													possibleLink.getEndDateTime() == null) {
												foundLink = possibleLink;
												break;
											}
											else if(possibleLink.getMaxClicks() == null && possibleLink.getEndDateTime() == null) {
												foundLink = possibleLink;
												break;
											}
											else if(possibleLink.getStartDateTime() == null && possibleLink.getEndDateTime() == null) {
												foundLink = possibleLink;
												break;
											}
											else if(possibleLink.getEndDateTime() == null) {
												foundLink = possibleLink;
												break;
											}
										}

										if(foundLink == null) {
											foundLink = existingLinksDoubt.get(0);
										}

										// foundLink goes first and the others follow in list
										// order, so the context menu offers it first.
										shortenedLinks = new ArrayList<>();
										UrlShortenerActivity.this.registerForContextMenu(statusOutput);
										shortenedLinks.add(foundLink);

										if(prefs.getBoolean("autoCopyShortlinks", true)) {
											clipboardManager.setText(foundLink.getShortenedLink());
										}

										String resultList = "";
										// Every link in doubt, foundLink included, is listed with
										// its differences to the request.
										for(ShortenedLink tmpLink : existingLinksDoubt) {
											if(tmpLink != foundLink) {
												shortenedLinks.add(tmpLink);
											}

											String differenceText = buildDifferenceText(tmpLink, service, password, urlWish, startDate, endDate, maxClicks, deleteLink, noRef);
											resultList += "<b><font color=\"" + linkColor + "\">" + tmpLink.getShortenedLink() + "</font>" + "<br>" +
													getString(R.string.your_short_url_already_exists_parameter)
													+ "</b>" + differenceText + "<br><br>";
										}

										String multipleShortlinkMsg = getString(R.string.your_short_url_already_exists_multiple) +
												"<br><br>" + resultList;

										if(prefs.getBoolean("autoCopyShortlinks", true)) {
											multipleShortlinkMsg += "<br>" + getString(R.string.your_short_url_already_exists_multiple2)
													+ " <big><b><font color=\"" + linkColor + "\">" + foundLink.getShortenedLink() + "</b></big> " +
													getString(R.string.your_short_url_already_exists_multiple3) +
													"<br>";
										}

										// alreadyExistsPending was set in the same branch that set
										// showDoubtLinks, so one of the two redo hints is added
										// here.
										if(alreadyExistsPending) {
											if(!deleteLink) {
												multipleShortlinkMsg += "<br>" + getString(R.string.your_short_url_redo_hint) + "<br>";
											}
											else {
												multipleShortlinkMsg += "<br>" + getString(R.string.your_short_url_redo_hint_delete_link) + "<br>";
											}
										}

										if(prefs.getBoolean("autoCopyShortlinks", true)) {
											multipleShortlinkMsg += "<br>" + getString(R.string.hint_share_multiple) + "<br>";
										}
										else {
											multipleShortlinkMsg += "<br>" + getString(R.string.hint_share_copy_multiple) + "<br>";
										}

										statusOutput.setText(Html.fromHtml("<html>"+multipleShortlinkMsg+"</html>"));
									}

								}
								catch(Exception exc) {
									statusOutput.setText(R.string.general_or_network_failure);
									ErrorLog.getInstance(getApplicationContext()).logError(exc);
								}
								// Re-enables the button after 2500 ms. The Timer runs on its own
								// thread, so the view change goes through runOnUiThread, and
								// cancel ends that thread after its single task.
								if(!shortButton.isEnabled()) {
									final Timer enableTimer = new Timer();
									enableTimer.schedule(new TimerTask() {
										@Override
										public void run() {
											// The one task is done, so the timer's thread ends.
											enableTimer.cancel();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													shortButton.setEnabled(true);
												}
											});
										}
									},2500);
								}
							}
						}
						else {
							shortButton.setEnabled(true);
						}
					}
					else {
						shortButton.setEnabled(true);
						statusOutput.setText(R.string.please_enter_a_valid_url);
					}

					// Puts the cursor at the end of the URL after the click.
					urlInput.setSelection(urlInput.getText().toString().length());

					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mainScrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				}
			});

			startDateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The fragment is never attached through a FragmentManager; onCreateDialog is
					// called directly and the returned dialog is shown, so the fragment's own
					// lifecycle plays no part.
					DialogFragment datePicker = new DatePickerFragment();
					((DatePickerFragment)datePicker).setDateKind(pickerStartKind);
					datePicker.onCreateDialog(null).show();
				}
			});

			endDateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DialogFragment datePicker = new DatePickerFragment();
					((DatePickerFragment)datePicker).setDateKind(pickerEndKind);
					datePicker.onCreateDialog(null).show();
				}
			});

			startTimeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The target button decides whether the start or the end time fields are
					// written.
					DialogFragment timePicker = new TimePickerFragment();
					((TimePickerFragment)timePicker).setTargetButton(startTimeButton);
					timePicker.onCreateDialog(null).show();
				}
			});

			endTimeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DialogFragment timePicker = new TimePickerFragment();
					((TimePickerFragment)timePicker).setTargetButton(endTimeButton);
					timePicker.onCreateDialog(null).show();

				}
			});

			showOptionsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Toggles the options and the button label together; onRestoreInstanceState
					// uses performClick on this button for the same reason.
					if(optionsLayout.getVisibility() == View.GONE) {
						showOptionsButton.setText(R.string.button_hide_options);
						optionsLayout.setVisibility(View.VISIBLE);
					}
					else {
						showOptionsButton.setText(R.string.button_show_options);
						optionsLayout.setVisibility(View.GONE);
					}
				}
			});

			urlInsertButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Replaces the whole URL field with the clipboard text, or shows a toast when
					// the clipboard holds no text.
					ClipboardManager clipboard =
							(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

					if(clipboard.hasText()) {
						urlInput.setText(clipboard.getText());
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.clipboard_empty,
								Toast.LENGTH_LONG).show();
					}
				}
			});

			urlClearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					urlInput.setText("");
				}
			});

			startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Any position other than 0 enables the date button. The time button follows
					// only when the date button no longer shows the placeholder, that is, once a
					// date has been picked or restored.
					if(startSpinner.getSelectedItemPosition() != 0) {
						startDateButton.setEnabled(true);

						if(!startDateButton.getText().toString().equals(
								getApplicationContext().getString(R.string.choose_date))) {
							startTimeButton.setEnabled(true);
						}
					}
					else {
						startDateButton.setEnabled(false);
						startTimeButton.setEnabled(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if(endSpinner.getSelectedItemPosition() != 0) {
						endDateButton.setEnabled(true);
						if(!endDateButton.getText().toString().equals(
								getApplicationContext().getString(R.string.choose_date))) {
							endTimeButton.setEnabled(true);
						}
					}
					else {
						endDateButton.setEnabled(false);
						endTimeButton.setEnabled(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			maxHitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// The click-limit field can be edited only while a limit option is selected.
					if(maxHitsSpinner.getSelectedItemPosition() != 0) {
						maxHitsInput.setEnabled(true);
					}
					else {
						maxHitsInput.setEnabled(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			this.urlInput.addTextChangedListener(new TextWatcher() {


				/**
				 * Diese Methode ist Teil der TextWatcher-Schnittstelle. Sie steuert das Verhalten der
				 * Hauptactivity, nachdem der Nutzer eine URL in das dazugehörige Textfeld eingibt.
				 *
				 */
				@Override
				public void afterTextChanged(Editable editable) {
					// Code for suppressing AutoCorrect
					// when a space is typed in a URL

					urlHistory[2] = urlHistory[1];
					// The history is shifted before the suppress check, so texts written by the
					// watcher itself are recorded too.
					urlHistory[1] = urlHistory[0];
					urlHistory[0] = urlInput.getText().toString();

					// The whole analysis is skipped for the watcher's own rewrite, which would
					// otherwise be analysed again.
					if(!suppressUrlWatcher) {
						try {
							previousTextLength = currentTextLength;
							currentTextLength = urlHistory[0].length();
							// Only growing text is analysed; a shrink is handled at the end of
							// this chain.
							if(currentTextLength > previousTextLength) {
								keystrokeTimes[2] = keystrokeTimes[1];
								keystrokeTimes[1] = keystrokeTimes[0];
								keystrokeTimes[0] = System.currentTimeMillis();

								String newString = null;
								int j = cursorPositions[1];

								// First rule: the previous cursor position now holds a space, the
								// change two steps back was a multi-character insert, and the last
								// two changes came less than 50 ms apart; the space is cut out.
								if(currentTextLength > cursorPositions[1]+1 &&
										cursorPositions[1] > -1 &&
										urlHistory[0].charAt(cursorPositions[1]) == ' ' &&
										spaceTypedFlags[2] == true &&
										keystrokeTimes[0]-keystrokeTimes[1] < 50) {
									newString = urlHistory[0].substring(0, cursorPositions[1])
											+ urlHistory[0].substring((cursorPositions[1] + 1));
								}

								// The flags and cursor positions are shifted after the first rule,
								// so the second rule compares the current change with the two
								// before it.
								spaceTypedFlags[2] = spaceTypedFlags[1];
								spaceTypedFlags[1] = spaceTypedFlags[0];
								cursorPositions[2] = cursorPositions[1];
								cursorPositions[1] = cursorPositions[0];
								cursorPositions[0] = urlInput.getSelectionStart();

								// Marks a change that grew the text by more than one character at
								// once, such as an inserted word.
								if(currentTextLength > 0 && currentTextLength > previousTextLength+1) {
									spaceTypedFlags[0] = true;
								}
								else {
									spaceTypedFlags[0] = false;
								}

								try {
									// Second rule: a multi-character insert follows two
									// single-character changes, the cursor has moved past the
									// position two steps back, and that position now holds a
									// space, within 50 ms. An index of -1 or past the end throws
									// and is ignored here.
									if(spaceTypedFlags[0] &&
											!spaceTypedFlags[1] &&
											!spaceTypedFlags[2] &&
											cursorPositions[0] > cursorPositions[2] &&
											urlHistory[0].charAt(cursorPositions[2]) == ' ' &&
											keystrokeTimes[0]-keystrokeTimes[1] < 50) {
										j = cursorPositions[2];
										newString = urlHistory[0].substring(0, cursorPositions[2])
												+ urlHistory[0].substring((cursorPositions[2] + 1));
									}
								}
								catch(IndexOutOfBoundsException e) {

								}

								// Third rule, used only when the first two found nothing: a fast
								// multi-character change raised the number of spaces compared with
								// two texts back, and the character just before the change start
								// is a space. Example: change start 12 with a space at index 11
								// removes index 11.
								if(newString == null &&
										spaceTypedFlags[0] &&
										urlChangeStart > 0 &&
										keystrokeTimes[0]-keystrokeTimes[1] < 50 &&
										shortenerApi.countOccurrences(urlHistory[0]," ") >
												shortenerApi.countOccurrences(urlHistory[2]," ") &&
										urlHistory[0].charAt(urlChangeStart-1) == ' ') {
									j = urlChangeStart-1;
									newString = urlHistory[0].substring(0, j) +
											urlHistory[0].substring(j+1);
								}

								// Before the rewrite the length is lowered by one and every
								// recorded cursor at or after the removed index is moved one place
								// left. Example: removing index 8 with the cursor at 10 leaves it
								// at 9.
								if(newString != null) {
									suppressUrlWatcher = true;
									currentTextLength = currentTextLength - 1;
									int curloc = urlInput.getSelectionStart();

									if(cursorPositions[0] >= j) {
										cursorPositions[0]--;
									}
									if(cursorPositions[1] >= j) {
										cursorPositions[1]--;
									}
									if(cursorPositions[2] >= j) {
										cursorPositions[2]--;
									}
									// setText triggers this watcher again, which the suppress flag
									// stops from analysing; the selection is restored one place
									// left.
									urlInput.setText(newString);
									urlInput.setSelection(curloc - 1);
									suppressUrlWatcher = false;
								}
							}
							else if(currentTextLength < previousTextLength) {
								// After a deletion the timing and insert flags start over, so old
								// keystrokes are not combined with new typing.
								keystrokeTimes = new long[]{-1, -1, -1};
								spaceTypedFlags = new boolean[]{false, false, false};
							}
						}
						catch(Exception exc) {
							ErrorLog.getInstance(getApplicationContext()).logError(exc);
						}
					}

					// Code for checking the validity of the Long URL
					if(!shortenerApi.isValidUrl(urlHistory[0]) && urlHistory[0].length() > 0) {
						statusOutput.setText(R.string.please_enter_a_valid_url);
					}
					else {
						if(statusOutput.getText().toString().equals(
								getString(R.string.please_enter_a_valid_url))) {
							statusOutput.setText("");
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Records where the next edit starts, for the third space-removal rule.
					urlChangeStart = start;
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

			});
			// The activity's own afterTextChanged handles alias and password changes.
			urlWishInput.addTextChangedListener(this);
			passwordInput.addTextChangedListener(this);

			urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Outside extra-large screens, the clear and insert buttons are shown only
					// while the URL field has focus.
					if((getResources().getConfiguration().screenLayout &
							Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						if(hasFocus) {
							urlClearButton.setVisibility(View.VISIBLE);
							urlInsertButton.setVisibility(View.VISIBLE);
						}
						else {
							urlClearButton.setVisibility(View.GONE);
							urlInsertButton.setVisibility(View.GONE);
						}
					}
				}
			});


		this.serviceIntent = new Intent(this, UrlShortenerService.class);

		// On the very first run (runCounter still 0) the service is not started here; the setup
		// dialogs ask about it first.
		if(prefs.getBoolean("useService", true) && runCounter > 0) {
			startShortenService();
		}

		// The NoRef default comes from the preferences and is remembered as the user's choice.
		noRefCheckBox.setChecked(prefs.getBoolean("noRefDefault",false));
		lastNoRef = noRefCheckBox.isChecked();

		noRefCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only changes made while the checkbox is enabled are remembered, so the state
				// forced by a password is not stored.
				if(noRefCheckBox.isEnabled()) {
					lastNoRef = noRefCheckBox.isChecked();
				}
			}
		});

		// Decided before the example rules are added, so that an empty blacklist with a backup
		// gets a restore offer instead of examples on first start.
		boolean restoreBlacklist = false;

		if(BlacklistManager.getInstance(this.getApplicationContext()).getRuleCount() == 0
				&& BlacklistManager.getInstance(this.getApplicationContext()).hasBackup()) {
			restoreBlacklist = true;
		}

		// Example rules are added on the first start unless the blacklist's backup is to be
		// offered, and again whenever the blacklist is empty and disabled.
		if((!prefs.getBoolean("initialSetupDone",false) && !restoreBlacklist) ||
				(BlacklistManager.getInstance(this.getApplicationContext()).getRules().size() == 0 &&
						!prefs.getBoolean("useBlacklist",true))) {
			// Two sample rules are added, each stored under its localised title.
			BlacklistManager.getInstance(this.getApplicationContext()).addRule(
					getString(R.string.blacklist_example_images_title),
					new BlacklistRule("*://*/*.[jp(e)g|gif|png|bmp]",
							getString(R.string.blacklist_example_images_title),
							false));

			BlacklistManager.getInstance(this.getApplicationContext()).addRule(
					getString(R.string.blacklist_example_google_title),
					new BlacklistRule("http(s)://(www.)google.[de|com](/(*))",
							getString(R.string.blacklist_example_google_title),
							false));
		}

		if(!prefs.getBoolean("initialSetupDone",false)) {
			// Marks the setup as running so the following onResume does not show its own
			// permission dialog on top of these dialogs.
			initialSetupRunning = true;

			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("fetchMetaTitles", true);
			prefsEditor.commit();

			boolean restoreLibrary = false;

			if(LinkLibrary.getInstance(this.getApplicationContext()).size() == 0
					&& LinkLibrary.getInstance(this.getApplicationContext()).hasBackup()) {
				restoreLibrary = true;
			}

			// When a library or blacklist backup is found, both backup flags are turned on.
			if(restoreLibrary || restoreBlacklist) {
				prefsEditor.putBoolean("createLibraryBackup", true);
				prefsEditor.putBoolean("createBlacklistBackup", true);
				prefsEditor.commit();
			}

			final boolean finalRestoreBlacklist = restoreBlacklist;
			final boolean finalRestoreLibrary = restoreLibrary;
			// Dialog chain. "Start setup" asks about clipboard monitoring, then about the
			// blacklist, and then either offers backups or, when backups were found, offers
			// restores. "Load defaults" shows a toast and offers restores only.
			DialogInterface.OnClickListener setupListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {


					switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {

							DialogInterface.OnClickListener cbListener = new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor prefsEditor = prefs.edit();

									switch(which) {
										case DialogInterface.BUTTON_POSITIVE:
											prefsEditor.putBoolean("useService", true);
											prefsEditor.commit();
											startShortenService();

											DialogInterface.OnClickListener blacklistListener = new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													SharedPreferences.Editor prefsEditor = prefs.edit();
													switch(which) {
														case DialogInterface.BUTTON_POSITIVE:
															prefsEditor.putBoolean("useBlacklist",true);
															prefsEditor.commit();
															if(!finalRestoreBlacklist && !finalRestoreLibrary) {
																offerBlacklistBackup();
															}
															else {
																offerBlacklistRestore();
																offerLibraryRestore();
															}
															break;

														case DialogInterface.BUTTON_NEGATIVE:
															prefsEditor.putBoolean("useBlacklist",false);
															prefsEditor.commit();
															if(!finalRestoreBlacklist && !finalRestoreLibrary) {
																offerBlacklistBackup();
															}
															else {
																offerBlacklistRestore();
																offerLibraryRestore();
															}
															break;
													}
												}
											};
											new AlertDialog.Builder(UrlShortenerActivity.this)
													.setTitle(R.string.initial_setup_blacklist_title)
													.setMessage(R.string.initial_setup_blacklist)
													.setPositiveButton(R.string.yes_recommended, blacklistListener)
													.setNegativeButton(R.string.no, blacklistListener)
													.setCancelable(false)
													.show();
											break;

										// Declining the service stops it and still continues the
										// chain. The backup offer appears only when nothing was
										// found, while the restore offers run their own checks and
										// show a dialog only for an empty list with a backup.
										case DialogInterface.BUTTON_NEGATIVE:
											prefsEditor.putBoolean("useService", false);
											prefsEditor.commit();
											stopShortenService();
											if(!finalRestoreBlacklist && !finalRestoreLibrary) {
												offerBlacklistBackup();
											}
											offerBlacklistRestore();
											offerLibraryRestore();
									}

								}
							};
							new AlertDialog.Builder(UrlShortenerActivity.this)
									.setTitle(R.string.initial_setup_watch_clipboard_title)
									.setMessage(R.string.initial_setup_watch_clipboard)
									.setPositiveButton(R.string.yes_recommended, cbListener)
									.setNegativeButton(R.string.no, cbListener)
									.setCancelable(false)
									.show();
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
							Toast.makeText(getApplicationContext(),
									R.string.initial_setup_default_settings_loaded,
									Toast.LENGTH_LONG).show();
							offerBlacklistRestore();
							offerLibraryRestore();
							break;
					}

					// initialSetupDone is written as soon as the first question is answered, even
					// though later dialogs of the chain may still be open.
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("initialSetupDone",true);
					prefsEditor.commit();
				}
			};
			new AlertDialog.Builder(this)
					.setTitle(R.string.initial_setup_first_question_title)
					.setMessage(R.string.initial_setup_first_question)
					.setPositiveButton(R.string.initial_setup_start_setup, setupListener)
					.setNegativeButton(R.string.initial_setup_load_defaults, setupListener)
					.setCancelable(false)
					.show();
			if(prefs.getString("initialInstallVersion", defaultInstallVersion) == null){
				prefsEditor.putString("initialInstallVersion",shortenerApi.getAppVersion());
				prefsEditor.commit();

			}
		}
		else if(!prefs.contains("fetchMetaTitles")) {

			// For an installation that has finished setup but never stored fetchMetaTitles, the
			// choice is asked once. "Yes" tidies the library now if online, and otherwise sets the
			// force flag so a later start or click does it.
			DialogInterface.OnClickListener fetchMetaTitlesListener =
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									prefsEditor.putBoolean("fetchMetaTitles", true);

									if(shortenerApi.isNetworkAvailable()) {
										LinkLibrary.getInstance(getApplicationContext()).cleanUp(
												false, false, true);
									}
									else {
										prefsEditor.putBoolean("fetchMetaTitlesForce", true);
									}

									prefsEditor.commit();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									prefsEditor.putBoolean("fetchMetaTitles", false);
									prefsEditor.commit();
									break;
							}

						}
					};
			new AlertDialog.Builder(this)
					.setTitle(R.string.new_function_activate_fetch_meta_titles_title)
					.setMessage(R.string.new_function_activate_fetch_meta_titles_msg)
					.setPositiveButton(R.string.yes_recommended, fetchMetaTitlesListener)
					.setNegativeButton(R.string.no, fetchMetaTitlesListener)
					.setCancelable(false)
					.show();
		}

		// The run counter grows only on a fresh start, not when the activity is recreated from
		// saved state that carries resetInformation.
		if(savedInstanceState == null || !savedInstanceState.containsKey("resetInformation") ||
				!savedInstanceState.getBoolean("resetInformation")) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("runCounter",++runCounter);
			prefsEditor.commit();
		}

		// Asks for a rating once after setup, when there have been 12 or more runs or the library
		// holds 10 or more links. The flag is stored right after the dialog is shown, so it is not
		// asked again whatever the answer.
		if(!prefs.getBoolean("askedForRating",false) &&
				prefs.getBoolean("initialSetupDone",false) &&
				(prefs.getInt("runCounter",0) >= 12 ||
						LinkLibrary.getInstance(getApplicationContext()).size() >= 10)) {
			DialogInterface.OnClickListener ratingListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							shortenerApi.openAppStore();
							break;
					}
				}
			};
			new AlertDialog.Builder(UrlShortenerActivity.this)
					.setTitle(R.string.reminder_rate_play_store_title)
					.setMessage(R.string.reminder_rate_play_store)
					.setPositiveButton(R.string.reminder_rate_play_store_open_rate_store,
							ratingListener)
					.setNegativeButton(R.string.reminder_rate_play_store_not_now,
							ratingListener)
					.setCancelable(false)
					.show();

			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("askedForRating",true);
			prefsEditor.commit();
		}

		// Snapshot for the comparison in onResume.
		fetchMetaTitlesEnabled = prefs.getBoolean("fetchMetaTitles", true);

		// A pending forced tidy-up runs now if online; with title fetching off, a leftover force
		// flag is simply cleared.
		if(prefs.getBoolean("fetchMetaTitles", true)) {
			if(shortenerApi.isNetworkAvailable() && prefs.getBoolean("fetchMetaTitlesForce", false)) {
				LinkLibrary.getInstance(getApplicationContext()).cleanUp(true,true, false);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("fetchMetaTitlesForce", false);
				prefsEditor.commit();
			}
		}
		else {
			if(prefs.getBoolean("fetchMetaTitlesForce", false)) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("fetchMetaTitlesForce", false);
				prefsEditor.commit();
			}
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Stores the version of this run for later starts.
		prefsEditor.putString("lastRunVersion",shortenerApi.getAppVersion());
		prefsEditor.commit();
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie ist der Hook für die Generierung von
	 * Kontextmenüs.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only statusOutput gets this menu. Each shown link adds a share item and a copy item with
		// consecutive IDs, so link 0 gets 0 and 1 and link 1 gets 2 and 3; with a single link its
		// address becomes the header.
		if(v == statusOutput) {
			menu.setHeaderTitle(getString(R.string.context_menu_title_share_and_copy));

			int i = 0;
			for(ShortenedLink link : shortenedLinks) {
				String shortUrlToShow = shortenerApi.stripProtocol(link.getShortenedLink(), true, false, false);
				menu.add(Menu.NONE, i++, Menu.NONE, shortUrlToShow + " " + getString(R.string.share));
				menu.add(Menu.NONE, i++, Menu.NONE, shortUrlToShow + " " + getString(R.string.copy));
				if(shortenedLinks.size() == 1) {
					menu.setHeaderTitle(shortUrlToShow);
				}
			}
		}
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie erzeugt das Optionsmenü.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.url_shortener, menu);
		return true;
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie wird beim Beenden der Activity
	 * ausgeführt und meldet dem Service, dass die Activity nicht mehr aktiv ist.
	 */
	@Override
	public void onDestroy() {
		// Counterpart of the true value set in onCreate, onStart and onResume.
		UrlShortenerService.monitoringPaused = false;

		super.onDestroy();
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie behandelt die Auswahl im
	 * Optionsmenü.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Settings, blacklist and library open their own activities; the FAQ item opens a web page
		// through ACTION_VIEW.
		if(id == R.id.menu_action_settings) {
			Intent settingsIntent = new Intent(UrlShortenerActivity.this,SettingsActivity.class);
			startActivityForResult(settingsIntent, 0);

			return true;

		}
		else if(id == R.id.menu_action_blacklist) {
			Intent blacklistIntent = new Intent(UrlShortenerActivity.this, BlacklistActivity.class);
			startActivityForResult(blacklistIntent, 0);
			return true;
		}
		else if(id == R.id.menu_action_library) {
			Intent blacklistIntent = new Intent(UrlShortenerActivity.this, ShortLinkLibraryActivity.class);
			startActivityForResult(blacklistIntent, 0);
			return true;
		}
		else if(id == R.id.menu_action_faq) {
			UrlShortenerActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://kurzelinks.de/faq")));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie wird jedesmal ausgeführt, wenn die
	 * Activity pausiert wird.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Set back to false whenever the activity leaves the foreground; onResume sets it to true
		// again.
		UrlShortenerService.monitoringPaused = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

		boolean returnValue = super.onPrepareOptionsMenu(menu);

		// Item index 1 depends on the order in the menu resource; it is shown and enabled only
		// while both the blacklist and the service are enabled.
		if(prefs.getBoolean("useBlacklist",true) && prefs.getBoolean("useService",true)) {
			menu.getItem(1).setVisible(true);
			menu.getItem(1).setEnabled(true);
		}
		else {
			menu.getItem(1).setVisible(false);
			menu.getItem(1).setEnabled(false);
		}
		return returnValue;
	}

	/**
	 * Request-Code der Speicherberechtigung für das Backup der Blacklist
	 */
	private final int PERMISSIONS_REQUEST_STORAGE_BLACKLIST = 25838;

	/**
	 * Request-Code der Speicherberechtigung für die Backups von Library und Blacklist
	 */
	private final int PERMISSIONS_REQUEST_STORAGE_LIBRARY = 75838;

	/**
	 * Request-Code der Speicherberechtigung für die Wiederherstellung der Blacklist
	 */
	private final int PERMISSIONS_REQUEST_STORAGE_BLACKLIST_RESTORE = 52343;

	/**
	 * Request-Code der Speicherberechtigung für die Wiederherstellung der Library
	 */
	private final int PERMISSIONS_REQUEST_STORAGE_LIBRARY_RESTORE = 57234;
	/**
	 * Request-Code der Speicherberechtigung ohne anschließende Dateioperation
	 */
	private final int PERMISSIONS_REQUEST_STORAGE_GENERAL = 123443;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a granted first permission does anything; a denial is ignored. The library code
		// also writes a missing blacklist backup, because onResume asks only once when both
		// backups are due.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if(requestCode == PERMISSIONS_REQUEST_STORAGE_GENERAL) {
				return;
			}
			else if(requestCode == PERMISSIONS_REQUEST_STORAGE_LIBRARY) {
				if(prefs.getBoolean("createLibraryBackup",true) &&
						!LinkLibrary.getInstance(this.getApplicationContext()).backupFile.exists() &&
						LinkLibrary.getInstance(this.getApplicationContext()).getLinks().size() > 0) {
					LinkLibrary.getInstance(this.getApplicationContext()).save();
				}

				if(prefs.getBoolean("createBlacklistBackup", true) &&
						!BlacklistManager.getInstance(this.getApplicationContext()).backupFile.exists() &&
						BlacklistManager.getInstance(this.getApplicationContext()).getRules().size() > 0) {
					BlacklistManager.getInstance(this.getApplicationContext()).saveRulesNow();
				}
				return;
			}
			else if(requestCode == PERMISSIONS_REQUEST_STORAGE_BLACKLIST) {
				if(prefs.getBoolean("createBlacklistBackup", true) &&
						!BlacklistManager.getInstance(this.getApplicationContext()).backupFile.exists() &&
						BlacklistManager.getInstance(this.getApplicationContext()).getRules().size() > 0) {
					BlacklistManager.getInstance(this.getApplicationContext()).saveRulesNow();
				}
				return;
			}
			else if(requestCode == PERMISSIONS_REQUEST_STORAGE_BLACKLIST_RESTORE) {
				BlacklistManager.getInstance(this.getApplicationContext()).restoreBackup();
				return;
			}
			else if(requestCode == PERMISSIONS_REQUEST_STORAGE_LIBRARY_RESTORE) {
				LinkLibrary.getInstance(this.getApplicationContext()).restoreBackup();
				return;
			}
		}
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie stellt die in
	 * {@link #onSaveInstanceState(Bundle)} gesicherten Eingaben und Zustände wieder her.
	 * @param savedInstanceState Zuvor gesicherter Zustand der Activity
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Only acts when resetInformation is true, which onSaveInstanceState always writes. It
		// runs after onCreate, so these values override the defaults set there.
		super.onRestoreInstanceState(savedInstanceState);

		if(savedInstanceState != null && savedInstanceState.containsKey("resetInformation") &&
				savedInstanceState.getBoolean("resetInformation") == true) {
			// Visibility is changed with performClick so the button label follows the layout.
			if(savedInstanceState.containsKey("options_visible") &&
					((optionsLayout.getVisibility() == View.VISIBLE && savedInstanceState.getBoolean("options_visible") == false) ||
							(optionsLayout.getVisibility() != View.VISIBLE && savedInstanceState.getBoolean("options_visible") == true))) {
				showOptionsButton.performClick();
			}
			if(savedInstanceState.containsKey("lastNorefValue")) {
				lastNoRef = savedInstanceState.getBoolean("lastNorefValue");
			}
			if(savedInstanceState.containsKey("addDateToQuery")) {
				addDateMode = savedInstanceState.getInt("addDateToQuery");
			}

			if(savedInstanceState.containsKey("start_date_day")) {
				startDay = savedInstanceState.getInt("start_date_day");
			}

			if(savedInstanceState.containsKey("start_date_month")) {
				startMonth = savedInstanceState.getInt("start_date_month");
			}

			if(savedInstanceState.containsKey("start_date_year")) {
				startYear = savedInstanceState.getInt("start_date_year");
			}

			if(savedInstanceState.containsKey("end_date_day")) {
				endDay = savedInstanceState.getInt("end_date_day");
			}

			if(savedInstanceState.containsKey("end_date_month")) {
				endMonth = savedInstanceState.getInt("end_date_month");
			}

			if(savedInstanceState.containsKey("end_date_year")) {
				endYear = savedInstanceState.getInt("end_date_year");
			}

			if(savedInstanceState.containsKey("start_time_hour")) {
				startHour = savedInstanceState.getInt("start_time_hour");
			}

			if(savedInstanceState.containsKey("start_time_min")) {
				startMinute = savedInstanceState.getInt("start_time_min");
			}

			if(savedInstanceState.containsKey("end_time_hour")) {
				endHour = savedInstanceState.getInt("end_time_hour");
			}

			if(savedInstanceState.containsKey("end_time_min")) {
				endMinute = savedInstanceState.getInt("end_time_min");
			}

			if(savedInstanceState.containsKey("start_date_timezone_offset")) {
				startTimezoneOffset = savedInstanceState.getString("start_date_timezone_offset");
			}

			if(savedInstanceState.containsKey("end_date_timezone_offset")) {
				endTimezoneOffset = savedInstanceState.getString("end_date_timezone_offset");
			}
			if(savedInstanceState.containsKey("cb_deletelink_value")) {
				deleteLinkCheckBox.setChecked(savedInstanceState.getBoolean("cb_deletelink_value"));
			}

			if(savedInstanceState.containsKey("cb_noref_value")) {
				// The password is restored further down, and its watcher then forces NoRef on
				// again if a password was saved.
				noRefCheckBox.setChecked(savedInstanceState.getBoolean("cb_noref_value"));
			}

			if(savedInstanceState.containsKey("b_start_date_text")) {
				startDateButton.setText(savedInstanceState.getString("b_start_date_text"));
			}
			if(savedInstanceState.containsKey("b_start_time_text")) {
				startTimeButton.setText(savedInstanceState.getString("b_start_time_text"));
			}
			if(savedInstanceState.containsKey("b_end_date_text")) {
				endDateButton.setText(savedInstanceState.getString("b_end_date_text"));
			}
			if(savedInstanceState.containsKey("b_end_time_text")) {
				endTimeButton.setText(savedInstanceState.getString("b_end_time_text"));
			}

			if(savedInstanceState.containsKey("et_url_text")) {
				urlInput.setText(savedInstanceState.getString("et_url_text"));
			}

			if(savedInstanceState.containsKey("et_urlwish_text")) {
				urlWishInput.setText(savedInstanceState.getString("et_urlwish_text"));
			}

			if(savedInstanceState.containsKey("et_password_text")) {
				passwordInput.setText(savedInstanceState.getString("et_password_text"));
			}

			if(savedInstanceState.containsKey("et_max_hits_text")) {
				maxHitsInput.setText(savedInstanceState.getString("et_max_hits_text"));
			}

			if(savedInstanceState.containsKey("sp_servicedomain_value")) {
				serviceDomainSpinner.setSelection(
						savedInstanceState.getInt("sp_servicedomain_value"));
			}

			// Setting the spinners runs their listeners, which enable the date and time buttons to
			// match the restored labels.
			if(savedInstanceState.containsKey("sp_start_value")) {
				startSpinner.setSelection(
						savedInstanceState.getInt("sp_start_value"));
			}

			if(savedInstanceState.containsKey("sp_end_value")) {
				endSpinner.setSelection(
						savedInstanceState.getInt("sp_end_value"));
			}

			if(savedInstanceState.containsKey("sp_max_hits_value")) {
				maxHitsSpinner.setSelection(
						savedInstanceState.getInt("sp_max_hits_value"));
			}

			// The status text is saved as HTML or plain text and restored through Html.fromHtml in
			// both cases.
			if(savedInstanceState.containsKey("tv_status_output_text")) {
				statusOutput.setText(Html.fromHtml(
						savedInstanceState.getString("tv_status_output_text")));
			}
		}
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie wird immer dann ausgeführt, wenn
	 * die Activity wieder in den Vordergrund kommt.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Set again on each resume, because onPause sets it to false.
		UrlShortenerService.monitoringPaused = true;

		// As long as the launching intent carries INPUT_URL, each resume writes that URL into the
		// field again, replacing any edit.
		if(getIntent() != null && getIntent().getExtras() != null &&
				getIntent().getExtras().getString("INPUT_URL") != null) {
			try {
				String possibleUrl = getIntent().getExtras().getString("INPUT_URL");

				if(shortenerApi.isValidUrl(possibleUrl)) {
					urlInput.setText(possibleUrl);
				}
			}
			catch(Exception exc) {

			}
		}

		// The service is started or stopped on every resume to match the current preference.
		if(prefs.getBoolean("useService", true)) {
			startShortenService();
		}
		else {
			stopShortenService();
		}

		// The NoRef default can only switch the checkbox on here, never off.
		if(prefs.getBoolean("noRefDefault",false)) {
			noRefCheckBox.setChecked(true);
		}

		// Unlike selectFavoriteService, no random domain is chosen here when no favorite is saved.
		if(!prefs.getString("favoriteService","-").equals("-")) {
			for(int i=0; i<serviceDomainSpinner.getCount(); i++) {
				if(serviceDomainSpinner.getItemAtPosition(i).toString().equals(
						prefs.getString("favoriteService","0cn.de")+"/")) {
					serviceDomainSpinner.setSelection(i);
					break;
				}
			}
		}

		boolean permissionAsked = false;

		// Library backup: when disabled and the storage is mounted, an existing backup file and
		// its directory are deleted. When enabled with permission and links present, a missing
		// backup is written. Otherwise, when enabled without permission and not during setup,
		// permission is asked once.
		if(!prefs.getBoolean("createLibraryBackup", true) && shortenerApi.isExternalStorageMounted() &&
				LinkLibrary.getInstance(getApplicationContext()).backupFile.exists()) {
			LinkLibrary.getInstance(getApplicationContext()).backupFile.delete();
			LinkLibrary.getInstance(getApplicationContext()).appDir.delete();
		}
		else if(hasStoragePermission() && prefs.getBoolean("createLibraryBackup", true) &&
				!LinkLibrary.getInstance(getApplicationContext()).backupFile.exists() &&
				LinkLibrary.getInstance(getApplicationContext()).getLinks().size() > 0) {
			LinkLibrary.getInstance(getApplicationContext()).save();
		}
		else if(!initialSetupRunning && prefs.getBoolean("createLibraryBackup", true) && !hasStoragePermission()) {
			requestStoragePermission(true, PERMISSIONS_REQUEST_STORAGE_LIBRARY);
			// Stops the blacklist branch below from asking a second time; the library code's
			// result handler also covers the blacklist.
			permissionAsked = true;
		}

		// Same three cases for the blacklist backup, using the blacklist directory and request
		// code.
		if(!prefs.getBoolean("createBlacklistBackup", true) && shortenerApi.isExternalStorageMounted() &&
				BlacklistManager.getInstance(getApplicationContext()).backupFile.exists()) {
			BlacklistManager.getInstance(getApplicationContext()).backupFile.delete();
			BlacklistManager.getInstance(getApplicationContext()).blacklistDir.delete();
		}
		else if(hasStoragePermission() && prefs.getBoolean("createBlacklistBackup", true) &&
				!BlacklistManager.getInstance(getApplicationContext()).backupFile.exists() &&
				BlacklistManager.getInstance(getApplicationContext()).getRules().size() > 0) {
			BlacklistManager.getInstance(getApplicationContext()).saveRulesNow();
		}
		else if(!initialSetupRunning && !hasStoragePermission() && !permissionAsked && prefs.getBoolean("createBlacklistBackup", true)) {
			requestStoragePermission(true, PERMISSIONS_REQUEST_STORAGE_BLACKLIST);
		}

		// A change of the title-fetching setting made elsewhere is picked up here: switching it on
		// tidies the library at once if online, and otherwise sets the force flag for later.
		if(fetchMetaTitlesEnabled != prefs.getBoolean("fetchMetaTitles", true)) {
			fetchMetaTitlesEnabled = prefs.getBoolean("fetchMetaTitles", true);
			if(fetchMetaTitlesEnabled) {
				if(shortenerApi.isNetworkAvailable()) {
					LinkLibrary.getInstance(getApplicationContext()).cleanUp(
							true, true, false);
				}
				else {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("fetchMetaTitlesForce", true);
					prefsEditor.commit();
				}
			}
		}
		// A theme change needs a new instance, so this one finishes and starts a fresh one.
		if(darkColors != prefs.getBoolean("useDarkColors", false)) {
			finish();
			startActivity(new Intent(UrlShortenerActivity.this,UrlShortenerActivity.class));
		}
		// Cleared at the end of the first resume, so the setup only holds back the permission
		// prompt in the resume right after onCreate.
		initialSetupRunning = false;
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie sichert die Eingaben und Zustände
	 * der Activity, damit diese nach einer Neuerstellung wiederhergestellt werden können.
	 * @param outState Bundle, in welches der Zustand geschrieben wird
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marker read by onCreate, which skips the run counter, and by onRestoreInstanceState,
		// which only restores when it is set.
		outState.putBoolean("resetInformation", true);

		// Styled status text is saved as HTML so bold text and colours survive; plain text is
		// saved as it is.
		if(statusOutput.getText() instanceof Spanned) {
			Spanned spanned = (Spanned)statusOutput.getText();
			outState.putString("tv_status_output_text", Html.toHtml(spanned));
		}
		else {
			outState.putString("tv_status_output_text", statusOutput.getText().toString());
		}
		outState.putBoolean("options_visible", optionsLayout.getVisibility() == View.VISIBLE);

		outState.putBoolean("lastNorefValue",lastNoRef);
		outState.putInt("addDateToQuery", addDateMode);

		outState.putInt("start_date_day", startDay);
		outState.putInt("start_date_month", startMonth);
		outState.putInt("start_date_year", startYear);

		outState.putInt("end_date_day", endDay);
		outState.putInt("end_date_month", endMonth);
		outState.putInt("end_date_year", endYear);

		outState.putInt("start_time_hour", startHour);
		outState.putInt("start_time_min", startMinute);

		outState.putInt("end_time_hour", endHour);
		outState.putInt("end_time_min", endMinute);

		outState.putString("start_date_timezone_offset", startTimezoneOffset);
		outState.putString("end_date_timezone_offset", endTimezoneOffset);

		outState.putString("b_start_date_text", startDateButton.getText().toString());
		outState.putString("b_start_time_text", startTimeButton.getText().toString());
		outState.putString("b_end_date_text", endDateButton.getText().toString());
		outState.putString("b_end_time_text", endTimeButton.getText().toString());
		outState.putString("et_url_text", urlInput.getText().toString());
		outState.putString("et_urlwish_text",
				urlWishInput.getText().toString());
		outState.putString("et_password_text",
				passwordInput.getText().toString());
		outState.putString("et_max_hits_text",
				maxHitsInput.getText().toString());

		outState.putBoolean("cb_deletelink_value",
				deleteLinkCheckBox.isChecked());
		outState.putBoolean("cb_noref_value", noRefCheckBox.isChecked());

		outState.putInt("sp_servicedomain_value",
				serviceDomainSpinner.getSelectedItemPosition());
		outState.putInt("sp_start_value",
				startSpinner.getSelectedItemPosition());
		outState.putInt("sp_end_value",
				endSpinner.getSelectedItemPosition());
		outState.putInt("sp_max_hits_value",
				maxHitsSpinner.getSelectedItemPosition());
	}

	/**
	 * Diese Methode ist Teil der Activity-Schnittstelle. Sie übernimmt eine per Intent
	 * übergebene URL in das Eingabefeld.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The URL handling here matches onResume and is repeated on every start while the intent
		// carries INPUT_URL.
		UrlShortenerService.monitoringPaused = true;

		if(getIntent() != null && getIntent().getExtras() != null &&
				getIntent().getExtras().getString("INPUT_URL") != null) {
			try {
				String possibleUrl = getIntent().getExtras().getString("INPUT_URL");

				if(shortenerApi.isValidUrl(possibleUrl)) {
					urlInput.setText(possibleUrl);
				}
			}
			catch(Exception exc) {

			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Startet den Hintergrundservice.
	 */
	private void startShortenService() {
		// The static flag is set before the start request; startService returns null when no
		// matching service exists, which is only logged.
		UrlShortenerService.monitoring = true;

		if(startService(serviceIntent) == null) {
			Log.e(LOGTAG, "Can't start the service ");
		}
	}

	/**
	 * Beendet den Hintergrundservice.
	 */
	private void stopShortenService() {
		Log.i(LOGTAG, "Stopping service ...");

		// The flag is cleared before the stop request.
		UrlShortenerService.monitoring = false;
		stopService(serviceIntent);

	}

	/**
	 * Erzeugt einen Dialog, in welchem die Uhrzeit für einen zeitbasierten Shortlink
	 * festgelegt werden kann.
	 */
	@SuppressLint("ValidFragment")
	class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		/**
		 * Compared by reference with startTimeButton and endTimeButton to choose which fields are
		 * written.
		 */
		private Button targetButton;

		public void setTargetButton(Button button) {
			targetButton = button;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// An unset time opens at the hour and minute stored in calendar, otherwise at the time
			// chosen before; the dialog uses 24-hour mode.
			if((targetButton == startTimeButton && startHour == -1 &&
					startMinute == -1) ||
					(targetButton == endTimeButton && endHour == -1 &&
							endMinute == -1)) {
				return new TimePickerDialog(UrlShortenerActivity.this, this,
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						true);
			}
			else {
				if(targetButton == startTimeButton) {
					return new TimePickerDialog(UrlShortenerActivity.this, this, startHour,
							startMinute, true);
				}
				else {
					return new TimePickerDialog(UrlShortenerActivity.this, this, endHour,
							endMinute, true);
				}

			}
		}

		@Override
		public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
			// Writes the chosen time and shows it as HH:mm, for example 7 and 5 as "07:05".
			if(targetButton == startTimeButton) {
				startHour = hourOfDay;
				startMinute = minute;
			}
			else if(targetButton == endTimeButton) {
				endHour = hourOfDay;
				endMinute = minute;
			}

			targetButton.setText(String.format("%02d", hourOfDay) + ":"
					+ String.format("%02d", minute));

		}
	}

	/**
	 * Erzeugt einen Dialog, in welchem das Datum für einen zeitbasierten Shortlink
	 * festgelegt werden kann.
	 */
	@SuppressLint("ValidFragment")
    public class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * 1 or 2 as in pickerStartKind and pickerEndKind; chooses the fields written in onDateSet.
		 */
		private int dateKind;
		private DatePickerDialog datePickerDialog;

		public void setDateKind(int dateKind) {
			this.dateKind = dateKind;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// An unset date opens at the calendar's date with that date as the minimum. The limit
			// is built in UTC from the local year, month and day, so it is midnight UTC of that
			// date; setMinDate may throw IllegalArgumentException, which is logged.
			if((dateKind == pickerStartKind && startDay == -1 &&
					startMonth == -1 && startYear == -1) ||
					(dateKind == pickerEndKind && endDay == -1 &&
							endMonth == -1 && endYear == -1)) {
				datePickerDialog = new DatePickerDialog(UrlShortenerActivity.this, this,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				GregorianCalendar dateLimit = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				dateLimit.clear();
				dateLimit.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				try {
					datePickerDialog.getDatePicker().setMinDate(dateLimit.getTimeInMillis());
					adjustCalendarView(dateLimit, datePickerDialog.getDatePicker());
				}
				catch(IllegalArgumentException exc) {
					ErrorLog.getInstance(getApplicationContext()).logError(exc);
				}

			}
			else if(dateKind == pickerStartKind) {
				// A date chosen before opens the dialog there without any minimum date.
				datePickerDialog = new DatePickerDialog(UrlShortenerActivity.this, this,
						startYear, startMonth, startDay);
			}
			else {
				datePickerDialog = new DatePickerDialog(UrlShortenerActivity.this, this,
						endYear, endMonth, endDay);
			}
			datePickerDialog.setTitle(R.string.choose_date);
			return datePickerDialog;
		}

		@Override
		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Stores the date, enables the matching time button and then lets presetTime fill a
			// default time; presetTime needs the new date fields, so this order matters.
			if(dateKind == pickerStartKind) {
				startDay = dayOfMonth;
				startMonth = monthOfYear;
				startYear = year;
				startTimeButton.setEnabled(true);
			}
			else if(dateKind == pickerEndKind) {
				endDay = dayOfMonth;
				endMonth = monthOfYear;
				endYear = year;
				endTimeButton.setEnabled(true);
			}

			presetTime(dateKind);

			if(dateKind == pickerStartKind) {
				String yearText = String.valueOf(year);
				// On narrow screens the year is cut to two digits, so 2030 is shown as "30".
				if(yearText.length() > 2 && narrowScreen) {
					yearText = yearText.substring(2);
				}

				startDateButton.setText(String.format("%02d", dayOfMonth)
						+ "." + String.format("%02d", (monthOfYear + 1))
						+ "." + yearText);
			}
			else {
				String yearText = String.valueOf(year);
				if(yearText.length() > 2 && narrowScreen) {
					yearText = yearText.substring(2);
				}

				endDateButton.setText(String.format("%02d", dayOfMonth)
						+ "." + String.format("%02d", (monthOfYear + 1))
						+ "." + yearText);
			}

		}
	}


	/**
	 * Tag for all Log calls of this activity.
	 */
	private final String LOGTAG = "Kurzlink App";
}
