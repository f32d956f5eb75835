/*
 * Drives SettingsActivity and checks the effects of its settings where other parts of the app read
 * them: the main screen, UrlShortener, the clear buttons, the error report and the backup restore
 * offered at first start. Each test marks the first-start setup as done and turns off title
 * fetching before any activity is built. The last test clears the settings to bring the setup
 * dialog back.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    private SettingsActivity settings;

    @Before
    public void mounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With "initialSetupDone" set, the main screen opens without the setup dialog; the last
        // test clears it to get that dialog back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fetchMetaTitles", false)
                .putBoolean("initialSetupDone", true).commit();
    }

    private SettingsActivity open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return settings;
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /**
     * The click listener is called directly, and the looper is then idled so that dialogs and
     * started activities exist before they are checked.
     */
    private void click(String key) {
        Preference preference = pref(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    private UrlShortenerActivity main() {
        return Robolectric.buildActivity(UrlShortenerActivity.class).setup().get();
    }

    @Test
    public void preferencesChangeWhatTheAppReads() {
        open();
        // These preferences are absent from the settings screen, so findPreference returns null.
        assertNull(pref("oldSdkNotificationAdvanced"));
        assertNull(pref("disableAds"));
        assertNull(pref("button_buy_pro_app"));
        ((CheckBoxPreference) pref("useService")).setChecked(false);
        ((CheckBoxPreference) pref("noRefDefault")).setChecked(true);
        ((ListPreference) pref("favoriteService")).setValue("1georg.de");
        ((CheckBoxPreference) pref("autoCopyShortlinks")).setChecked(false);

        // The main screen reads the settings when it is built: with "useService" off it stops
        // UrlShortenerService, and the other values preset its checkbox and domain spinner.
        UrlShortenerActivity activity = main();
        assertEquals(UrlShortenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(UrlShortenerService.monitoring);
        assertTrue(((CheckBox) activity.findViewById(R.id.main_checkbox_noref)).isChecked());
        assertEquals("1georg.de/", ((Spinner) activity.findViewById(R.id.main_spinner_servicedomain)).getSelectedItem());
        ShortenedLink link = new UrlShortener(app).shortenUrl("https://example.org/prefs", 0);
        assertEquals("http://1georg.de/", link.getShortenedLink().substring(0, 17));
        assertTrue(link.isNoref());
    }

    @Test
    public void buttonsOpenPagesClearAndShowAbout() {
        // One link and one rule are created first so that both clear buttons start enabled.
        new UrlShortener(app).shortenUrl("https://example.org/clear", 0);
        BlacklistManager.getInstance(app).addRuleFromUrl("https://example.org/", true, false);
        open();
        click("button_donate");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        click("blacklistEdit");
        assertEquals(BlacklistActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click("button_feedback");
        // Feedback starts a chooser, and the mail intent is wrapped inside it as EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());

        assertTrue(pref("button_clear_link_library").isEnabled());
        click("button_clear_link_library");
        // Clearing asks for confirmation first; after the positive button the store is empty and
        // its button is disabled.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LinkLibrary.getInstance(app).size());
        assertFalse(pref("button_clear_link_library").isEnabled());
        click("button_clear_blacklist");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, BlacklistManager.getInstance(app).getRuleCount());
        assertFalse(pref("button_clear_blacklist").isEnabled());

        click("button_about");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog uses the same close id as the blacklist help dialog.
        about.findViewById(R.id.tutbl_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void errorReportExportsLoggedErrors() throws Exception {
        // The error is written to the log file in the background, and the report folder doesn't
        // exist yet, so the report has to create it.
        ErrorLog.getInstance(app).logError(new IllegalStateException("remembered failure"));
        waitFor(() -> app.getFileStreamPath(".error-log").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".kurzlinkapp").exists());
        open();
        click("button_send_error_report");
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File report = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Error report created: " + report.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".kurzlinkapp"), report.getParentFile());
        assertTrue(report.getName().endsWith(".kzlapp"));
        // The report is gzip-compressed, so it is unpacked before the logged message is searched
        // for.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(report))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("remembered failure"));
        }
    }

    @Test
    public void backupsAreWrittenDeletedAndRestoredAtFirstStart() throws Exception {
        new UrlShortener(app).shortenUrl("https://example.org/backup", 0);
        BlacklistManager.getInstance(app).addRuleFromUrl("https://example.org/", true, false);
        waitFor(() -> LinkLibrary.getInstance(app).hasBackup() && BlacklistManager.getInstance(app).hasBackup());
        File blacklistBackup = BlacklistManager.getInstance(app).backupFile;
        assertEquals(".blacklist-backup", blacklistBackup.getName());

        // With "createBlacklistBackup" off, saveRules removes the backup at once; with it on, the
        // backup is written again in the background. The sleep gives that write time to end before
        // the files are removed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("createBlacklistBackup", false).commit();
        BlacklistManager.getInstance(app).saveRules();
        assertFalse(blacklistBackup.exists());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("createBlacklistBackup", true).commit();
        BlacklistManager.getInstance(app).saveRules();
        waitFor(blacklistBackup::exists);
        Thread.sleep(200);

        // Deleting both main files and all settings, then resetting the singletons, stands for a
        // fresh start that finds only the backups.
        app.getFileStreamPath(".shortlinks").delete();
        app.getFileStreamPath(".blacklist").delete();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        startApp();
        // The permission is granted before the main screen starts, so it can read the backups when
        // it offers them.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main();
        ShadowLooper.idleMainLooper();
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the setup dialog leads on to the offer to restore the link backup; accepting
        // that restores the one saved link.
        press(setup, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.initial_setup_link_backup_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, LinkLibrary.getInstance(app).size());
        // By the time the link is restored, another dialog has been shown after the blacklist
        // offer, so the offer is second from the end of the shown dialogs.
        AlertDialog blacklistOffer = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(app.getString(R.string.initial_setup_blacklist_backup_found), shadowOf(blacklistOffer).getMessage().toString());
        press(blacklistOffer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(java.util.List.of("example.org(/(*))"), new java.util.ArrayList<>(BlacklistManager.getInstance(app).getRules().keySet()));
    }
}
