/*
 * Robolectric tests for the clipboard watcher service, its notifications, the blacklist dialog it
 * opens and the boot receiver. Each test starts with the static monitoring flags set and a freshly
 * created service, whose watcher reacts to clipboard changes. copy sets clipboard text and returns
 * the notification that appears, copyIgnored checks that none appears, and send fires a
 * notification action. The after hook clears monitoring and joins the watcher thread, so that
 * thread cannot act during the next test.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class UrlShortenerServiceTest extends AppTest {

    private ServiceController<UrlShortenerService> service;

    @Before
    public void startService() {
        // The flags are static, so they are reset before each create; otherwise a monitoringPaused
        // left true by one test would silence the next.
        UrlShortenerService.monitoring = true;
        UrlShortenerService.monitoringPaused = false;
        service = Robolectric.buildService(UrlShortenerService.class).create();
    }

    @After
    public void stopWatcher() throws Exception {
        UrlShortenerService.monitoring = false;
        // The watcher thread is private, so reflection reaches it; join waits at most 3 seconds
        // after monitoring is cleared.
        java.lang.reflect.Field f = UrlShortenerService.class.getDeclaredField("watcher");
        f.setAccessible(true);
        ((Thread) f.get(service.get())).join(3000);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Copies the text and returns the notification that the watcher posts for it. */
    private Notification copy(String text) throws Exception {
        // Snapshots the existing notifications so the new one can be told apart after the copy.
        List<Notification> before = shadowOf(notifications()).getAllNotifications();
        clipboard().setText(text);
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() > before.size());
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // removeAll compares by equality and leaves only the notifications posted since the
        // snapshot; the first of them is returned.
        all.removeAll(before);
        return all.get(0);
    }

    /** Copies the text and checks that no notification follows within two polls. */
    private void copyIgnored(String text) throws Exception {
        int before = shadowOf(notifications()).getAllNotifications().size();
        clipboard().setText(text);
        // A stored lastCopiedContent shows the watcher has seen the text, so the wait below checks
        // for a notification that was never posted, not one still pending.
        waitFor(() -> text.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("lastCopiedContent", null)));
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        assertEquals(before, shadowOf(notifications()).getAllNotifications().size());
    }

    private static void send(Notification.Action action) throws Exception {
        // Fires the action's PendingIntent and idles the looper, so the receiving component runs
        // before the asserts.
        action.actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    private String clipText() {
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copiedUrlAsksWithBlacklistButton() throws Exception {
        Notification question = copy("https://example.org/asked");
        assertEquals(app.getString(R.string.notification_title), question.extras.getString(Notification.EXTRA_TITLE));
        // A fresh URL gets three actions in this order: yes, yes plus, and no with blacklist;
        // later tests pick them by index.
        assertEquals(3, question.actions.length);
        assertEquals(app.getString(R.string.yes), question.actions[0].title);
        assertEquals(app.getString(R.string.yes_plus), question.actions[1].title);
        assertEquals(app.getString(R.string.no_blacklist), question.actions[2].title);

        // Three copies get no notification: text that is not a URL, a www subdomain covered by a
        // rule made from the bare host, and any URL while monitoring is paused.
        copyIgnored("no url at all");
        BlacklistManager.getInstance(app).addRuleFromUrl("https://example.org/", true, false);
        copyIgnored("https://www.example.org/ruled");
        UrlShortenerService.monitoringPaused = true;
        copyIgnored("https://example.net/paused");
    }

    @Test
    public void yesShortensCopiesAndOffersActions() throws Exception {
        Notification question = copy("https://example.org/yes");
        send(question.actions[0]);
        String shortUrl = LinkLibrary.getInstance(app).getLinks().keySet().iterator().next();
        assertEquals(shortUrl, clipText());
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        Notification result = all.get(0);
        assertEquals(shortUrl.substring(7), result.extras.getString(Notification.EXTRA_TITLE));

        // Result actions: index 1 copies again, index 0 shares through a chooser, and index 2
        // clears all notifications.
        clipboard().setText("something else");
        send(result.actions[1]);
        assertEquals(shortUrl, clipText());
        send(result.actions[0]);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(shortUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        send(result.actions[2]);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void yesPlusOpensMainScreenWithUrl() throws Exception {
        // Yes plus opens the main screen with the copied URL in its input.
        send(copy("https://example.org/plus").actions[1]);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UrlShortenerActivity.class.getName(), opened.getComponent().getClassName());
        UrlShortenerActivity activity = Robolectric.buildActivity(UrlShortenerActivity.class, opened).setup().get();
        assertEquals("https://example.org/plus", ((EditText) activity.findViewById(R.id.main_input_url)).getText().toString());
    }

    @Test
    public void noBlacklistAddsRuleThatIgnoresLaterCopies() throws Exception {
        // No with blacklist opens the rule dialog. A host with a subdomain gets four choices, and
        // choice 2 adds a rule that covers every subdomain, so a later copy from another subdomain
        // is ignored.
        send(copy("https://news.example.org/a").actions[2]);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AddToBlacklistDialog.class.getName(), opened.getComponent().getClassName());
        AddToBlacklistDialog dialog = Robolectric.buildActivity(AddToBlacklistDialog.class, opened).setup().get();
        Spinner choice = dialog.findViewById(R.id.abr_choose_rule);
        assertEquals(4, choice.getCount());
        choice.setSelection(2);
        dialog.findViewById(R.id.abr_ok).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(BlacklistManager.getInstance(app).nameExists("(*.)example.org(/(*))"));
        copyIgnored("https://other.example.org/b");

        // An IP address gets three choices; here choice 2 opens the rule editor with the URL
        // instead of adding a rule.
        Intent ipIntent = new Intent(app, AddToBlacklistDialog.class).putExtra("INPUT_URL", "http://10.1.2.3/x");
        AddToBlacklistDialog ipDialog = Robolectric.buildActivity(AddToBlacklistDialog.class, ipIntent).setup().get();
        Spinner ipChoice = ipDialog.findViewById(R.id.abr_choose_rule);
        assertEquals(3, ipChoice.getCount());
        ipChoice.setSelection(2);
        ipDialog.findViewById(R.id.abr_ok).performClick();
        Intent editor = shadowOf(ipDialog).getNextStartedActivity();
        assertEquals(BlacklistEditRuleActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("http://10.1.2.3/x", editor.getStringExtra("INPUT_BLACKLIST_URL"));
    }

    @Test
    public void knownUrlTellsItExistsAndCopiesOnTap() throws Exception {
        // The URL is shortened before it is copied, so the watcher reports that it already exists,
        // and a tap copies the stored short URL.
        ShortenedLink link = new UrlShortener(app).shortenUrl("https://example.org/known", 0);
        Notification known = copy("https://example.org/known");
        assertEquals(app.getString(R.string.notification_shortlink_already_exists_text), known.extras.getString(Notification.EXTRA_TEXT));
        known.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(link.getShortenedLink(), clipText());
    }

    @Test
    public void failedShorteningGivesErrorNotificationAndDialog() throws Exception {
        // A host with an underscore fails to shorten; the error notification is picked out by its
        // title from all notifications.
        send(copy("http://bad_host.de/page").actions[0]);
        Notification error = null;
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (app.getString(R.string.error_occured).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                error = n;
            }
        }
        assertEquals(app.getString(R.string.error_invalid_url), error.extras.getString(Notification.EXTRA_TEXT));
        // The service records the failure under STATUS_KEY.
        assertEquals("errorOccured", PreferenceManager.getDefaultSharedPreferences(app).getString(UrlShortenerService.STATUS_KEY, null));

        // Tapping the error opens a dialog activity that repeats the message, and OK closes it.
        error.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        ErrorDialogActivity dialog = Robolectric.buildActivity(ErrorDialogActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.error_invalid_url),
                ((android.widget.TextView) dialog.findViewById(R.id.ed_message)).getText().toString());
        dialog.findViewById(R.id.ed_button_ok).performClick();
        assertTrue(dialog.isFinishing());

        Notification question = copy("https://example.org/offline");
        // The network is removed only after the question is posted, so yes finds no network: a
        // toast appears and no notification is added.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int count = shadowOf(notifications()).getAllNotifications().size();
        send(question.actions[0]);
        assertEquals(app.getString(R.string.no_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(count, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void recreatedServiceAnswersOnceAndFailedPassKeepsWatching() throws Exception {
        copy("https://example.org/before");
        // After destroy and re-create, answering yes to the next question stores exactly one link.
        service.destroy();
        service = Robolectric.buildService(UrlShortenerService.class).create();
        send(copy("https://example.org/again").actions[0]);
        assertEquals(1, LinkLibrary.getInstance(app).getLinks().size());

        // With a stored rule whose pattern has an unclosed bracket, the next copy gets no
        // notification. Once the blacklist is turned off, the copy after that is asked about
        // again, so the watcher keeps running.
        BlacklistManager.getInstance(app).getRules().put("stored", new BlacklistRule("http(s)://a.de/[x", "stored", true));
        copyIgnored("https://example.org/fails");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useBlacklist", false).commit();
        assertEquals(app.getString(R.string.notification_title), copy("https://example.org/next").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void starterStartsServiceAtBootAfterFirstRun() {
        UrlShortenerServiceStarter starter = new UrlShortenerServiceStarter();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // On a fresh install runCounter is unset, so boot starts nothing; an action other than
        // boot starts nothing either.
        starter.onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("runCounter", 3).commit();
        starter.onReceive(app, new Intent("some.other.ACTION"));
        assertNull(shadowOf(app).getNextStartedService());
        // With runCounter at 3, boot starts the service, unless useService is false.
        starter.onReceive(app, boot);
        assertEquals(UrlShortenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useService", false).commit();
        starter.onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
