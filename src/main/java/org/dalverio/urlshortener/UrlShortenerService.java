/*
 * Runs a sticky background service that polls the clipboard on its own thread. When newly copied
 * text is a URL that no active blacklist rule matches, it posts a notification: either the short
 * link already stored in the library, or a prompt asking whether to shorten the URL. Buttons on
 * these notifications send broadcasts back to a receiver that the watcher thread registers. That
 * receiver checks a per-process token, then acts on the broadcast's action: it shortens the link
 * through UrlShortener, copies, shares, opens a dialog or cancels the notification. The watcher
 * loop, the receiver and other classes share the static monitoring flags, Counter.count (used as
 * both notification id and PendingIntent request code) and keys in the default SharedPreferences.
 * onCreate starts the watcher, run registers the receiver, and onDestroy unregisters it and clears
 * the watcher reference so the loop exits.
 */
package org.dalverio.urlshortener;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.UUID;

/**
 * One watcher thread is created per service instance, in onCreate, and onStartCommand only returns
 * the restart mode, so repeated start requests do not add watchers.
 */
public class UrlShortenerService extends Service implements ActionHandler {

	/**
	 * When true, the watcher still records each new clipboard text as lastCopiedContent but posts
	 * nothing, so text copied while paused is not offered after resuming unless something else is
	 * copied in between.
	 */
	protected static boolean monitoringPaused = false;
	/**
	 * Cleared elsewhere to stop monitoring: the watcher loop then exits and, because this flag is
	 * false, calls stopSelf.
	 */
	protected static boolean monitoring = true;

	/**
	 * The loop keeps running only while this field still refers to its own thread, so onDestroy
	 * setting it to null, or a new instance's watcher, ends an older loop at its next check.
	 */
	private ClipboardWatcher watcher;
	private ClipboardManager clipboardManager;

	/**
	 * The preference that records the outcome of the last shortening started from a notification.
	 */
	protected static final String STATUS_KEY = "status";

	/**
	 * Every notification intent carries NOTIFICATION_TOKEN under this extra key, and the receiver
	 * ignores any broadcast without it.
	 */
	private static final String NOTIFICATION_TOKEN_EXTRA = "NOTIFICATION_TOKEN";
	/**
	 * Generated once when the class loads, so it stays the same for the whole process. Pending
	 * intents created before a process restart carry an older token, and the receiver drops them.
	 */
	private static final String NOTIFICATION_TOKEN = UUID.randomUUID().toString();

	/**
	 * Builds the broadcast for a notification button. setPackage limits delivery to this app, and
	 * the token lets the receiver tell these broadcasts apart from any other broadcast using the
	 * same action strings.
	 */
	private Intent createNotificationIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(this.getPackageName());
		intent.putExtra(NOTIFICATION_TOKEN_EXTRA, NOTIFICATION_TOKEN);
		return intent;
	}

	/**
	 * Uses the material-style icon from API 21 (Lollipop) upward and the older image below that.
	 */
	private int getNotificationIcon() {
		boolean lPlus = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    	return lPlus ? R.drawable.notification_image_material : R.drawable.notification_image;
	}

	/**
	 * Only started, never bound, so no binder is offered.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Uses the text-only android.text.ClipboardManager, whose hasText and getText the watcher
		// polls. The manager must be set before the watcher starts, because run reads it on the
		// watcher's first pass.
		this.clipboardManager = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
		this.watcher = new ClipboardWatcher();
		this.watcher.start();
	}

	@Override
	public void onDestroy() {
		// Removes this instance's receiver and ends its watcher at its next pass, so a service that
		// is created again runs only its own.
		this.unregisterReceiver(this.watcher.notificationReceiver);
		this.watcher = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after killing it. The recreated instance's
		// onCreate starts a fresh watcher.
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Schedules a restart only if useService is on (default true) and runCounter is above
		// zero. With both defaults absent, runCounter reads 0 and nothing is scheduled.
		if (sharedPrefs.getBoolean("useService", true) && sharedPrefs.getInt("runCounter", 0) > 0) {
			Intent intent = new Intent(this.getApplicationContext(), this.getClass());
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager)this.getApplicationContext().getSystemService(ALARM_SERVICE);
			// Fires the one-shot service intent 2000 ms after now on the elapsed-realtime clock,
			// without waking the device. For example, a call at elapsedRealtime 100000 fires at
			// 102000.
			alarmService.set(
					AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 2000,
					pendingIntent);
		}
	}

	/**
	 * Does two jobs from run: it registers the receiver for notification buttons, then loops
	 * polling the clipboard. The receiver's onReceive runs on the app's main thread, not on this
	 * thread, and both paths increment Counter.count.
	 */
	private class ClipboardWatcher extends Thread {

		private NotificationManager notificationManager;
		private BroadcastReceiver notificationReceiver;
		private UrlShortener shortener;
		/**
		 * Set only at the start of run, so it is null until the thread begins, and it is assigned
		 * before the receiver is registered.
		 */
		private SharedPreferences preferences;

		/**
		 * Runs on the thread that creates the watcher, in onCreate, before start. The shortener
		 * built here is used both by the polling loop and by the receiver.
		 */
		public ClipboardWatcher() {
			this.notificationManager = (NotificationManager)UrlShortenerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
			this.shortener = new UrlShortener(UrlShortenerService.this.getApplicationContext());
		}

		public void run() {

			// These ten actions must match the strings passed to createNotificationIntent. A
			// button whose action is missing here would be silently ignored.
			IntentFilter filter = new IntentFilter();
			filter.addAction("NOTIFICATION_YES");
			filter.addAction("NOTIFICATION_ADV");
			filter.addAction("NOTIFICATION_NO");
			filter.addAction("NOTIFICATION_NO_BLACKLIST");
			filter.addAction("NOTIFICATION_SHORT_URL");
			filter.addAction("NOTIFICATION_ALREADY_SHORTENED_LINK");
			filter.addAction("NOTIFICATION_SHARE");
			filter.addAction("NOTIFICATION_COPY");
			filter.addAction("NOTIFICATION_DISMISS");
			filter.addAction("NOTIFICATION_ERROR");

			// Loaded before the receiver is created and registered, because onReceive reads
			// autoCopyShortlinks and the fetchMetaTitles keys from it.
			this.preferences = PreferenceManager.getDefaultSharedPreferences(UrlShortenerService.this.getApplicationContext());

			// Broadcast receives the click-event of the notification.
			this.notificationReceiver = new BroadcastReceiver() {
				// Each branch reads NOTIFICATION_ID from the extras to cancel the notification the
				// button belongs to. ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification panel
				// after a tap.
				@Override
				public void onReceive(Context context, Intent intent) {

					// A missing extra gives null, which never equals the token, so broadcasts
					// without it return here before any action is read.
					if (!NOTIFICATION_TOKEN.equals(intent.getStringExtra(NOTIFICATION_TOKEN_EXTRA))) {
						return;
					}

					// error message notification
					if (intent.getAction().equals("NOTIFICATION_ERROR")) {
						// Opens the error dialog with the message stored when the error
						// notification was built. FLAG_ACTIVITY_NEW_TASK is needed because the
						// activity is started from the application context, not from an activity.
						Intent displayErrMsgIntent = new Intent(UrlShortenerService.this.getBaseContext(), ErrorDialogActivity.class);
						displayErrMsgIntent.putExtra("NOTIFICATION_ERROR_MSG", intent.getExtras().getString("NOTIFICATION_ERROR_MSG"));
						displayErrMsgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						UrlShortenerService.this.getApplication().startActivity(displayErrMsgIntent);

						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}

					// rejection received
					else if (intent.getAction().equals("NOTIFICATION_NO")) {
						// A plain No only removes the prompt. The URL stays as lastCopiedContent,
						// so it is not offered again until different text is copied.
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}

					// This link has already been shortened
					else if (intent.getAction().equals("NOTIFICATION_ALREADY_SHORTENED_LINK")) {
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

						// Copies the stored short link to the clipboard and shows it in a toast.
						// The next clipboard pass then sees this link as new content.
						clipboardManager.setText(intent.getExtras().getString("INPUT_ALREADY_SHORTENED_LINK"));						
						Toast.makeText(context, intent.getExtras().getString("INPUT_ALREADY_SHORTENED_LINK") + " " + context.getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
					}

					// blacklisting
					else if (intent.getAction().equals("NOTIFICATION_NO_BLACKLIST")) {
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

						// show add-to-blacklist dialog
						Intent spawnAddToBlacklistIntent = new Intent(UrlShortenerService.this.getBaseContext(), AddToBlacklistDialog.class);
						// Hands the rejected URL to the blacklist dialog, which is reached only
						// when the prompt's No button was switched to NOTIFICATION_NO_BLACKLIST.
						spawnAddToBlacklistIntent.putExtra("INPUT_URL", intent.getExtras().getString("INPUT_URL"));
						spawnAddToBlacklistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						UrlShortenerService.this.getApplication().startActivity(spawnAddToBlacklistIntent);
					}

					// Approval received
					else if (intent.getAction().equals("NOTIFICATION_YES")) {

						// Without a network, only a toast is shown. The prompt notification is not
						// cancelled, so the user can tap Yes again later.
						if (!shortener.isNetworkAvailable()) {
							context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
							Toast.makeText(UrlShortenerService.this.getApplicationContext(), R.string.no_network_error, Toast.LENGTH_LONG).show();
						}
						else {
							String shortenedUrl = null;
							// Reserves a new id for the result notification, separate from the
							// prompt's id carried in the extras. That prompt id is used below to
							// cancel the prompt after success.
							Counter.count++;
							Intent shortUrlIntent = createNotificationIntent("NOTIFICATION_SHORT_URL");
							shortUrlIntent.putExtra("NOTIFICATION_ID", Counter.count);
							PendingIntent pendingShortUrlIntent = PendingIntent.getBroadcast(UrlShortenerService.this.getApplicationContext(), Counter.count, shortUrlIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							String blockingError = null;
							try {
								// Every exception from this call or below ends in the catch, which
								// posts an error notification instead of a result.
								ShortenedLink status = shortener.shortenUrl(intent.getExtras().getString("INPUT_URL"), 1);
								// Errors?
								if (status.getErrorFlags() != null && status.getErrorFlags().length > 0) {
									// Stops at the first flag that is one of the seven blocking
									// codes. Flags not in the list are not blocking. For example,
									// the flags ["X", "INVALID_URL"] set blockingError to the
									// invalid-URL text, and the flags ["X"] alone still return the
									// link.
									for (String err : status.getErrorFlags()) {
										if (err.equals("REQUEST_ERROR_UPDATE_YOUR_APP_NO_LINK_CREATED")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_outdated_no_link_created);
											break;
										}
										if (err.equals("INVALID_URL")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_invalid_url);
											break;
										}
										if (err.equals("SECURITY_ISSUE_SELF_LINKING")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_security_issue_self_linking);
											break;
										}
										if (err.equals("SECURITY_ISSUE_SHORTENER_LINKING")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_security_issue_shortener_linking);
											break;
										}
										if (err.equals("SECURITY_ISSUE_DO_NOT_LINK_THIS_WEBSITE")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_security_issue_do_not_link_this_site);
											break;
										}
										if (err.equals("SECURITY_ISSUE_WAIT_SOME_MINUTES")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_security_issue_wait_some_minutes);
											break;
										}
										if (err.equals("SECURITY_ISSUE_WAIT_SOME_MINUTES_FOR_THIS_SITE")) {
											blockingError = UrlShortenerService.this.getString(R.string.error_security_issue_wait_some_minutes_for_this_site);
											break;
										}
									}
									// No fatal error
									if (blockingError == null) {
										// Non-blocking flags still let the returned link be used.
										shortenedUrl = status.getShortenedLink();
									}
								}
								// All good
								else {
									shortenedUrl = status.getShortenedLink();
								}

								// Handle fatal blocking errors
								if (blockingError != null) {
									// Jumps to the catch, where blockingError replaces the default
									// network message.
									throw new Exception("blockingError");
								}

								// Success?
								if (shortenedUrl != null && shortenedUrl.trim().length() != 0) {

									// prepare code-style URL
									String simplifiedUrl = shortener.stripProtocol(shortenedUrl, true, false, false);

									// automatically copy shortlink to clipboard?
									if (preferences.getBoolean("autoCopyShortlinks", true)) {

										// store shortlink in clipboard
										clipboardManager.setText(shortenedUrl);

										// Clipboard notification
										Toast.makeText(UrlShortenerService.this.getApplicationContext(),
												simplifiedUrl + " " + UrlShortenerService.this.getApplicationContext().getString(R.string.copied_to_clipboard),
												Toast.LENGTH_LONG).show();
									}

									// Show link creation success notification
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										// Create pending intents for notification
										Intent newShortUrlCopyIntent = createNotificationIntent("NOTIFICATION_COPY");
										// The copy, share and dismiss pending intents share
										// request code Counter.count but differ in action, so they
										// stay distinct. FLAG_CANCEL_CURRENT replaces only an
										// older pending intent with the same action and code.
										newShortUrlCopyIntent.putExtra("NOTIFICATION_ID", Counter.count);
										newShortUrlCopyIntent.putExtra("SHORTENED_URL", shortenedUrl);
										PendingIntent contentIntentCopy = PendingIntent.getBroadcast(UrlShortenerService.this.getApplicationContext(), Counter.count, newShortUrlCopyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

										Intent newShortUrlShareIntent = createNotificationIntent("NOTIFICATION_SHARE");
										newShortUrlShareIntent.putExtra("NOTIFICATION_ID", Counter.count);
										newShortUrlShareIntent.putExtra("SHORTENED_URL", shortenedUrl);
										PendingIntent contentIntentShare = PendingIntent.getBroadcast(UrlShortenerService.this.getApplicationContext(), Counter.count, newShortUrlShareIntent, PendingIntent.FLAG_CANCEL_CURRENT);

										Intent dismissIntent = createNotificationIntent("NOTIFICATION_DISMISS");
										dismissIntent.putExtra("NOTIFICATION_ID", Counter.count);
										PendingIntent contentIntentDismiss = PendingIntent.getBroadcast(UrlShortenerService.this.getApplicationContext(), Counter.count, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

										// With auto-copy on, the text says the link was copied.
										// With auto-copy off, it shows the original URL instead,
										// since nothing was copied.
										String tickerText = UrlShortenerService.this.getString(R.string.copied_to_clipboard);
										if (!preferences.getBoolean("autoCopyShortlinks", true)) {
											tickerText = intent.getExtras().getString("INPUT_URL");
										}
										Notification notification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
										.setContentTitle(simplifiedUrl)
										.setContentText(tickerText)
										.setContentIntent(pendingShortUrlIntent)
										.setTicker(context.getString(R.string.noticiation_shortlink_created) + " " + simplifiedUrl)
										.setSmallIcon(getNotificationIcon())
										.setPriority(Notification.PRIORITY_MAX)
										.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.share_upper_case), contentIntentShare)
										.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.copy_upper_case), contentIntentCopy)
										.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.dismiss_upper_case), contentIntentDismiss)
										.setAutoCancel(true).build();
										// Posted under the id reserved at the start of this
										// branch, which the three buttons carry so they can cancel
										// it.
										notificationManager.notify(Counter.count, notification);
									}
									else {
										String oldSdkTickerText = context.getString(R.string.noticiation_shortlink_created) + " " + simplifiedUrl;

										@SuppressWarnings("deprecation")
										Notification newShortUrlmsg = new Notification(
												UrlShortenerService.this.getNotificationIcon(),
												oldSdkTickerText,
												System.currentTimeMillis());

										String notificationTcontentTitle = context.getString(R.string.copied_to_clipboard);
										Notification notification;
										// With auto-copy off, tapping the result copies the link.
										// With auto-copy on, tapping it runs
										// NOTIFICATION_SHORT_URL, which only cancels the
										// notification.
										if (!preferences.getBoolean("autoCopyShortlinks", true)) {
											notificationTcontentTitle = UrlShortenerService.this.getString(R.string.notification_shortlink_already_exists_text);
											// Pending Intents for old SDKs
											Intent newShortUrlCopyIntent = createNotificationIntent("NOTIFICATION_COPY");
											newShortUrlCopyIntent.putExtra("NOTIFICATION_ID", Counter.count);
											newShortUrlCopyIntent.putExtra("SHORTENED_URL", shortenedUrl);
											PendingIntent contentIntent = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													newShortUrlCopyIntent,
													PendingIntent.FLAG_CANCEL_CURRENT);

											notification = new Notification.Builder(context)
											.setContentTitle(simplifiedUrl)
											.setContentText(notificationTcontentTitle)
											.setSmallIcon(getNotificationIcon())
											.setContentIntent(contentIntent).build();
										}
										else {
											// Set the info for the views that show in the notification panel.
											newShortUrlmsg.flags |= Notification.FLAG_AUTO_CANCEL;
											notification = new Notification.Builder(context)
											.setContentTitle(simplifiedUrl) // The subject here.
											.setContentText(notificationTcontentTitle)
											.setSmallIcon(getNotificationIcon())
											.setContentIntent(pendingShortUrlIntent).build();
										}
										notificationManager.notify(Counter.count, notification);
									}

									// Cleanup notification
									notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));

									// auto cleanup
									if (preferences.getBoolean("fetchMetaTitles", true) && shortener.isNetworkAvailable()) {

										// Runs only after a successful shortening, and only if
										// fetchMetaTitles is on (default true) and the network is
										// still up.
										LinkLibrary library = LinkLibrary.getInstance(UrlShortenerService.this.getApplicationContext());

										// force update ?
										if (preferences.getBoolean("fetchMetaTitlesForce", false)) {
											// A requested forced cleanup runs once: the flag is
											// written back to false right after, so later
											// successes use the normal call below.
											library.cleanUp(true, true, false);
											// reset value
											SharedPreferences.Editor editor = preferences.edit();
											editor.putBoolean("fetchMetaTitlesForce", false);
											editor.commit();
										}

										else {
											library.cleanUp(false, false, false);
										}
									}
								}
								// Unknown error
								else {
									// A missing or blank link with no blocking flag also counts as
									// a failure and gets the network error message.
									throw new Exception("Short-URL is empty.");
								}
							}
							catch (Exception e) {
								// The prompt notification is not cancelled on this path. Only
								// success cancels it, so the user can still retry from the prompt.
								String errMsg = UrlShortenerService.this.getString(R.string.check_your_network);
								// Special output with blocking errors
								if (blockingError != null) {
									errMsg = blockingError;
								}

								// Takes another new id, so the error notification never replaces
								// the result id reserved earlier.
								Counter.count++;
								Intent errorIntent = createNotificationIntent("NOTIFICATION_ERROR");
								errorIntent.putExtra("NOTIFICATION_ID", Counter.count);
								errorIntent.putExtra("NOTIFICATION_ERROR_MSG", errMsg);
								PendingIntent errorPendingIntent = PendingIntent.getBroadcast(UrlShortenerService.this.getApplicationContext(), Counter.count, errorIntent, PendingIntent.FLAG_CANCEL_CURRENT);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									Notification notification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
									.setContentTitle(context.getString(R.string.error_occured))
									.setContentText(errMsg)
									.setTicker(context.getString(R.string.error_occured))
									.setContentIntent(errorPendingIntent)
									.setSmallIcon(getNotificationIcon())
									.setPriority(Notification.PRIORITY_MAX)
									.build();
									notificationManager.notify(Counter.count, notification);
								}
								else {
									String oldNodeErroMsgTicker = errMsg;

									@SuppressWarnings("deprecation")
									Notification errorNotification = new Notification(
											UrlShortenerService.this.getNotificationIcon(),
											oldNodeErroMsgTicker,
											System.currentTimeMillis());

									String errorContentTitle = context.getString(R.string.error_occured);
									errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
									Notification newErrorNotification = new Notification.Builder(context)
									.setContentTitle(errorContentTitle)
									.setContentText(errMsg)
									.setSmallIcon(getNotificationIcon())
									.setContentIntent(errorPendingIntent).build();
									notificationManager.notify(Counter.count, newErrorNotification);
								}

								ErrorLog.getInstance(context).logError(e);

								SharedPreferences.Editor editor = preferences.edit();
								// Records the failure under STATUS_KEY with the value
								// "errorOccured". In this class, the key is written only on this
								// path.
								editor.putString(UrlShortenerService.STATUS_KEY, "errorOccured");
								editor.commit();
							}
						}
					}

					// Show dialog Intent
					else if (intent.getAction().equals("NOTIFICATION_ADV")) {
						// Opens the full activity with the copied URL, for the prompt's yes-plus
						// button or, on old SDKs, the prompt tap when oldSdkNotificationAdvanced
						// is "app".
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
						Intent spawnActIntent = new Intent(UrlShortenerService.this.getBaseContext(), UrlShortenerActivity.class);
						spawnActIntent.putExtra("INPUT_URL", intent.getExtras().getString("INPUT_URL"));
						spawnActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						UrlShortenerService.this.getApplication().startActivity(spawnActIntent);
					}

					// Show original shortened URL Intent
					else if (intent.getAction().equals("NOTIFICATION_SHORT_URL")) {
						// Tapping the result body when auto-copy was on does nothing beyond
						// removing it.
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
					}

					// Share shortened URL Intent
					else if(intent.getAction().equals("NOTIFICATION_SHARE")) {
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
						// Hands the short link from the extras to the shortener's share method.
						shortener.shareText(intent.getExtras().getString("SHORTENED_URL"));
					}

					// Copy shortened URL Intent
					else if(intent.getAction().equals("NOTIFICATION_COPY")) {
						// Copies the link again even if auto-copy already did so. The watcher sees
						// it as new clipboard content on its next pass, because lastCopiedContent
						// is not updated here.
						clipboardManager.setText(intent.getExtras().getString("SHORTENED_URL"));

						String shortUrl = intent.getExtras().getString("SHORTENED_URL");
						String printedShortUrl = shortener.stripProtocol(shortUrl, true, false, false);
						Toast.makeText(UrlShortenerService.this.getApplicationContext(),
								printedShortUrl + " " + UrlShortenerService.this.getApplicationContext().getString(R.string.copied_to_clipboard),
								Toast.LENGTH_LONG).show();
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}

					// Dismiss Intent
					else if (intent.getAction().equals("NOTIFICATION_DISMISS")) {
						notificationManager.cancel(intent.getExtras().getInt("NOTIFICATION_ID"));
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}
				}
			};

			// Register the receiver.
			UrlShortenerService.this.registerReceiver(this.notificationReceiver, filter);

			// Loop as long as we're monitoring and the service that started this watcher is not
			// destroyed. A failure in one pass, such as a blacklist rule that is no valid regex,
			// ends in the catch below and the watcher goes on polling.
			while(UrlShortenerService.monitoring && UrlShortenerService.this.watcher == this) {
				// The try covers the whole pass and the sleep, so any failure skips the sleep for
				// that pass and the loop goes straight to its next check.
				try {

				// If there's text on the clipboard, handle it!
				if(UrlShortenerService.this.clipboardManager.hasText()) {

					// On the very first pass, no lastCopiedContent is stored, so the text counts
					// as new. Afterwards, only text differing from the stored value is handled;
					// the "." default is never reached, because the first condition has already
					// ruled out null.
					if (this.preferences.getString("lastCopiedContent", null) == null
							|| !UrlShortenerService.this.clipboardManager.getText().toString().equals(this.preferences.getString("lastCopiedContent", "."))) {

						// Store last copied value
						SharedPreferences.Editor editor = this.preferences.edit();
						// Stored before the pause and URL checks, so each distinct clipboard text
						// is handled at most once, even when it is not a URL or monitoring is
						// paused.
						editor.putString("lastCopiedContent", UrlShortenerService.this.clipboardManager.getText().toString());
						editor.putLong("lastCopiedTimestamp", System.currentTimeMillis());
						editor.commit();

						// While paused, the stored value above is still updated, but no
						// notification is posted.
						if (!UrlShortenerService.monitoringPaused) {

							// The trimmed text is what is checked, blacklisted, looked up and put
							// into the notifications.
							String copiedText = UrlShortenerService.this.clipboardManager.getText().toString().trim();

							// First: Do we got an URL?
							if (this.shortener.isValidUrl(copiedText)) {

								// Blacklisting:
								boolean blacklisted = false;
								// The blacklist is consulted only when useBlacklist is on (default
								// true). Otherwise blacklisted stays false.
								if (this.preferences.getBoolean("useBlacklist", true)) {
									// Use "http://" if not set
									String testUrl = copiedText.toLowerCase().trim();
									if (!testUrl.startsWith("http://") && !testUrl.startsWith("https://") && !testUrl.startsWith("ftp")) {
										testUrl = "http://" + testUrl;
									}
									// Check against blacklist
									Iterator<String> lit = BlacklistManager.getInstance(UrlShortenerService.this.getApplicationContext()).getRules().keySet().iterator();
									while (lit.hasNext()) {
										String key = lit.next();
										BlacklistRule rule = BlacklistManager.getInstance(UrlShortenerService.this.getApplicationContext()).getRules().get(key);
										// String.matches needs the regex from toRegex to match the
										// whole lowercase test URL, not just part of it.
										if (rule.isActive() && testUrl.matches(BlacklistManager.getInstance(UrlShortenerService.this.getApplicationContext()).toRegex(rule.getRule()))) {
											String whyBlacklisted = rule.getTitle() + " (" + rule.getRule() + ")";
											blacklisted = true;
											break;
										}
									}
								}
								// A blacklisted URL gets no notification at all. It is already
								// stored as lastCopiedContent, so it is not checked again until
								// the clipboard changes.
								if (!blacklisted) {

									// Normalize URL
									String normalizedUrl = this.shortener.normalizeUrl(copiedText);

									// check for existing short URL (is already shortened)
									final ShortenedLink alreadyShortendLink = LinkLibrary.getInstance(UrlShortenerService.this.getApplicationContext()).findPlainLink(normalizedUrl);
									// The library lookup uses the normalized form of the URL. A
									// stored entry with a non-empty short link is offered instead
									// of asking to shorten again.
									if (alreadyShortendLink != null && alreadyShortendLink.getShortenedLink().length() > 0) {

										// Incremented once, before the SDK split, so both branches
										// post under the same fresh id.
										Counter.count++;
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											Intent clickIntentAlreadyShortened = createNotificationIntent("NOTIFICATION_ALREADY_SHORTENED_LINK");
											clickIntentAlreadyShortened.putExtra("NOTIFICATION_ID", Counter.count);
											clickIntentAlreadyShortened.putExtra("INPUT_ALREADY_SHORTENED_LINK", alreadyShortendLink.getShortenedLink());
											PendingIntent clickPendingIntentAlreadyShortened = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													clickIntentAlreadyShortened,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// Copy shortened URL intent
											Intent newShortUrlCopyIntent = createNotificationIntent("NOTIFICATION_COPY");
											newShortUrlCopyIntent.putExtra("NOTIFICATION_ID", Counter.count);
											newShortUrlCopyIntent.putExtra("SHORTENED_URL", alreadyShortendLink.getShortenedLink());
											PendingIntent contentIntentCopy = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													newShortUrlCopyIntent,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// Share shortened URL Intent
											Intent newShortUrlShareIntent = createNotificationIntent("NOTIFICATION_SHARE");
											newShortUrlShareIntent.putExtra("NOTIFICATION_ID", Counter.count);
											newShortUrlShareIntent.putExtra("SHORTENED_URL", alreadyShortendLink.getShortenedLink());
											PendingIntent contentIntentShare = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													newShortUrlShareIntent,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// Dismiss Intent
											Intent dismissIntent = createNotificationIntent("NOTIFICATION_DISMISS");
											dismissIntent.putExtra("NOTIFICATION_ID", Counter.count);
											PendingIntent contentIntentDismiss = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													dismissIntent,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// Create notification
											Notification notification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
											.setContentIntent(clickPendingIntentAlreadyShortened)
											.setContentTitle(this.shortener.stripProtocol(alreadyShortendLink.getShortenedLink(), true, false, false))
											.setContentText(UrlShortenerService.this.getString(R.string.notification_shortlink_already_exists_text))
											.setTicker(UrlShortenerService.this.getString(R.string.notify_ticker_shortlink_already_exists) + " " + alreadyShortendLink.getShortenedLink())
											.setSmallIcon(getNotificationIcon())
											.setPriority(Notification.PRIORITY_MAX)
											.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.share_upper_case), contentIntentShare)
											.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.copy_upper_case), contentIntentCopy)
											.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.dismiss_upper_case), contentIntentDismiss)
											.build();

											this.notificationManager.notify(Counter.count, notification);
										}

										else {
											String oldSdkUrlshortenMsg = UrlShortenerService.this.getString(R.string.notify_ticker_shortlink_already_exists) + " " + alreadyShortendLink.getShortenedLink();

											@SuppressWarnings("deprecation")
											Notification notification = new Notification(
													UrlShortenerService.this.getNotificationIcon(),
													oldSdkUrlshortenMsg,
													System.currentTimeMillis());

											String contentTitle = this.shortener.stripProtocol(alreadyShortendLink.getShortenedLink(), true, false, false);
											String contentText = UrlShortenerService.this.getString(R.string.notification_shortlink_already_exists_text);
											Intent alreadyShortenedLinkIntent = createNotificationIntent("NOTIFICATION_ALREADY_SHORTENED_LINK");
											alreadyShortenedLinkIntent.putExtra("NOTIFICATION_ID", Counter.count);
											alreadyShortenedLinkIntent.putExtra("INPUT_ALREADY_SHORTENED_LINK", alreadyShortendLink.getShortenedLink());

											PendingIntent pendingIntentAlreadyShortened = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													alreadyShortenedLinkIntent,
													PendingIntent.FLAG_CANCEL_CURRENT);

											notification.flags |= Notification.FLAG_AUTO_CANCEL;
											Notification newNotification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
											.setContentTitle(contentTitle)
											.setContentText(contentText)
											.setSmallIcon(getNotificationIcon())
											.setContentIntent(pendingIntentAlreadyShortened).build();

											this.notificationManager.notify(Counter.count, newNotification);
										}
									}
									else {
										// Store found link for notification handling
										SharedPreferences.Editor editor2 = this.preferences.edit();
										// Records when and what was last offered for shortening.
										// This happens only in the ask branch, not when an
										// existing short link was found.
										editor2.putLong("lastAskedTimestamp", System.currentTimeMillis());
										editor2.putString("lastAskedContent", copiedText);
										editor2.commit();

										// notification
										String noLikeAction = "NOTIFICATION_NO";
										int noLikeButtonTitle = R.string.no;
										// For a ticker of at most 60 characters, the stripped form
										// is used. A longer text is instead cut from the raw
										// copied text. For example, a 75-character URL gives its
										// first 60 characters plus "...", 63 characters in all.
										String logMsg = this.shortener.stripProtocol(copiedText, true, true, false);

										// Ticker text is limited -> cut off
										if (copiedText.length() > 60) {
											logMsg = copiedText.substring(0, 60) + "...";
										}

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											// Unlike the already-shortened path, the id is
											// incremented inside each SDK branch. The Yes,
											// yes-plus and No intents all carry this same id so
											// that any of them can cancel the prompt.
											Counter.count++;
											Intent clickIntentYes = createNotificationIntent("NOTIFICATION_YES");
											clickIntentYes.putExtra("NOTIFICATION_ID", Counter.count);
											clickIntentYes.putExtra("INPUT_URL", copiedText);
											PendingIntent clickPendingIntentYes = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													clickIntentYes,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// Show e.g. formular to customize URL
											Intent clickIntentAdv = createNotificationIntent("NOTIFICATION_ADV");
											clickIntentAdv.putExtra("NOTIFICATION_ID", Counter.count);
											clickIntentAdv.putExtra("INPUT_URL", copiedText);
											PendingIntent clickPendingIntentAdv = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													clickIntentAdv,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// No
											if (this.preferences.getBoolean("useBlacklist", true) && this.preferences.getBoolean("useBlacklistNotificaionButton", true)) {
												// With both useBlacklist and
												// useBlacklistNotificaionButton at their default of
												// true, No opens the blacklist dialog instead of
												// only dismissing.
												noLikeAction = "NOTIFICATION_NO_BLACKLIST";
												noLikeButtonTitle = R.string.no_blacklist;
											}
											Intent clickIntentNo = createNotificationIntent(noLikeAction);
											clickIntentNo.putExtra("NOTIFICATION_ID", Counter.count);
											clickIntentNo.putExtra("INPUT_URL", copiedText);
											PendingIntent clickPendingIntentNo = PendingIntent.getBroadcast(
													UrlShortenerService.this.getApplicationContext(),
													Counter.count,
													clickIntentNo,
													PendingIntent.FLAG_CANCEL_CURRENT);

											// Create the notification
											Notification notification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
											// The subject here
											.setContentTitle(UrlShortenerService.this.getString(R.string.notification_title))
											.setContentText(copiedText)
											.setTicker(UrlShortenerService.this.getString(R.string.notification_title) + " (" + logMsg + ")")
											.setSmallIcon(getNotificationIcon())
											.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.yes), clickPendingIntentYes)
											.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(R.string.yes_plus), clickPendingIntentAdv)
											.addAction(R.drawable.transparent, UrlShortenerService.this.getApplicationContext().getString(noLikeButtonTitle), clickPendingIntentNo)
											.setPriority(Notification.PRIORITY_MAX).build();

											this.notificationManager.notify(Counter.count, notification);
										}

										// Below JellyBeen (JB)
										else {
											Counter.count++;
											String oldSdkNotificationTitle = UrlShortenerService.this.getString(R.string.notification_title)
											+ " - (" + logMsg + ")";

											@SuppressWarnings("deprecation")
											Notification newShortUrlmsg = new Notification(
													UrlShortenerService.this.getNotificationIcon(),
													oldSdkNotificationTitle,
													System.currentTimeMillis());

											String notificationTcontentTitle = UrlShortenerService.this.getApplicationContext().getString(R.string.notification_title);

											// Old SDK notifications get no action buttons, so a
											// single tap target is chosen: "app" opens the
											// activity, and any other value, including the default
											// "link", shortens directly as Yes would.
											String oldSdkNotificationAdvanced = this.preferences.getString("oldSdkNotificationAdvanced", "link");

											// Show original dialog
											Notification notification;
											if (oldSdkNotificationAdvanced.equals("app")) {
												Intent clickIntentAdv = createNotificationIntent("NOTIFICATION_ADV");
												clickIntentAdv.putExtra("NOTIFICATION_ID", Counter.count);
												clickIntentAdv.putExtra("INPUT_URL", copiedText);
												PendingIntent pendingIntentAdv = PendingIntent.getBroadcast(
														UrlShortenerService.this.getApplicationContext(),
														Counter.count,
														clickIntentAdv,
														PendingIntent.FLAG_CANCEL_CURRENT);

												// Set the info for the views that show in the notification panel.
												newShortUrlmsg.flags |= Notification.FLAG_AUTO_CANCEL;
												notification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
												.setContentTitle(notificationTcontentTitle) // The subject here.
												.setContentText(copiedText)
												.setSmallIcon(getNotificationIcon())
												.setContentIntent(pendingIntentAdv)
												.build();
											}
											else {
												// Just to URL
												Intent clickIntentYes = createNotificationIntent("NOTIFICATION_YES");
												clickIntentYes.putExtra("NOTIFICATION_ID", Counter.count);
												clickIntentYes.putExtra("INPUT_URL", copiedText);
												PendingIntent pendingIntentYes = PendingIntent.getBroadcast(
														UrlShortenerService.this.getApplicationContext(),
														Counter.count,
														clickIntentYes,
														PendingIntent.FLAG_CANCEL_CURRENT);

												// Set the info for the views that show in the notification panel.
												newShortUrlmsg.flags |= Notification.FLAG_AUTO_CANCEL;
												notification = new Notification.Builder(UrlShortenerService.this.getApplicationContext())
												.setContentTitle(notificationTcontentTitle) // The subject here.
												.setContentText(copiedText)
												.setSmallIcon(getNotificationIcon())
												.setContentIntent(pendingIntentYes)
												.build();
											}

											this.notificationManager.notify(Counter.count, notification);
										}
									}
								}
							}
						}
					}
				}
				// Every pass that does not fail sleeps, whether or not the clipboard changed, so
				// the clipboard is polled about every 1.15 s.
					// 1,15 secondes
					Thread.sleep(1150);
				}
				catch(InterruptedException e) {
					// An interrupt does not end the thread. Only monitoring turning false or the
					// service's destroy leaves the loop.
					Log.e("Kurzlink App", "Can't sleep.");
					ErrorLog.getInstance(UrlShortenerService.this.getApplicationContext()).logError(e);
				}
				catch(Exception e) {
					// Any other failure in a pass, including an invalid blacklist regex or a null
					// from the library, is logged, and polling resumes at once, without the sleep.
					Log.e("Kurzlink App", "An error occured.");
					ErrorLog.getInstance(UrlShortenerService.this.getApplicationContext()).logError(e);
				}

			}

			// Stops the service only when monitoring was turned off. A loop that ended because the
			// watcher was replaced or cleared leaves the service alone.
			if(!UrlShortenerService.monitoring) {
				UrlShortenerService.this.stopSelf();
			}
		}
	}
}
