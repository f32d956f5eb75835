/*
 * Robolectric tests for the main shortening screen. launch records whether first-run setup is
 * done, builds the activity and drains the main looper. shorten, select and the view lookups then
 * drive the input form and read the status line, which carries every success and error message.
 * Results are checked in the shared LinkLibrary, in the clipboard, in dialogs and in the
 * preferences the screen writes. The first-run tests walk the chain of setup dialogs, where each
 * answer opens the next one.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class UrlShortenerActivityTest extends AppTest {

    /**
     * Set by launch; view and status read from it.
     */
    private UrlShortenerActivity activity;

    private UrlShortenerActivity launch(boolean setupDone) {
        // initialSetupDone decides whether the chain of setup dialogs appears at start, as the
        // first-run tests show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("initialSetupDone", setupDone).commit();
        activity = Robolectric.buildActivity(UrlShortenerActivity.class).setup().get();
        // Runs the work posted during startup, so dialogs and status text are in place before the
        // test looks for them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Generic, so the caller gets whatever view type it assigns to, without a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String status() {
        return ((TextView) view(R.id.main_shorturl_status_output)).getText().toString();
    }

    private void shorten(String url) {
        ((EditText) view(R.id.main_input_url)).setText(url);
        // Idling lets any posted follow-up finish, so the status line and the library hold final
        // values when shorten returns.
        view(R.id.main_button_short_link).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void firstStartShowsSetupDialogAndWelcome() {
        launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.initial_setup_first_question), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.welcome_first_run), status());
    }

    @Test
    public void shortensUrlCopiesAndStoresIt() {
        launch(true);
        // Text that is not a URL only sets the error status and stores nothing.
        shorten("no url");
        assertEquals(activity.getString(R.string.please_enter_a_valid_url), status());
        assertEquals(0, LinkLibrary.getInstance(app).size());

        // Paste with an empty clipboard shows a toast; once the clipboard holds text, the same
        // button copies it into the input.
        view(R.id.main_button_url_insert).performClick();
        assertEquals(activity.getString(R.string.clipboard_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("https://example.org/pasted");
        view(R.id.main_button_url_insert).performClick();
        assertEquals("https://example.org/pasted", ((EditText) view(R.id.main_input_url)).getText().toString());
        view(R.id.main_button_url_clear).performClick();
        assertEquals("", ((EditText) view(R.id.main_input_url)).getText().toString());

        // A valid URL is stored, shown in the status line and copied to the clipboard.
        shorten("https://example.org/main");
        ShortenedLink link = LinkLibrary.getInstance(app).getLinks().values().iterator().next();
        assertEquals("https://example.org/main", link.getOriginalLink());
        assertTrue(status().contains(link.getShortenedLink()));
        assertEquals(link.getShortenedLink(), clipboard());
    }

    @Test
    public void urlWishAndPasswordOptions() throws Exception {
        launch(true);
        view(R.id.main_button_show_options).performClick();
        assertEquals(View.VISIBLE, view(R.id.main_layout_options).getVisibility());
        // Picks the third service domain, the same one the taken wish is created on below, so the
        // two wishes clash.
        select(R.id.main_spinner_servicedomain, 2);

        EditText wish = view(R.id.main_input_urlwish);
        // A wish that contains a space is rejected as soon as it is typed, before any shortening.
        wish.setText("bad wish");
        assertEquals(activity.getString(R.string.url_wish_not_valid_hint), status());
        // Claims the wish on that domain first, so asking for it again reports it as not
        // available.
        new UrlShortener(app).shortenUrlWithOptions("http://example.org/", "arg.lu", "taken-wish", null, null, null, null, false, false, 0);
        wish.setText("taken-wish");
        shorten("https://example.org/wish");
        assertEquals(activity.getString(R.string.urlavailable_not_available), status());

        CheckBox noRef = view(R.id.main_checkbox_noref);
        EditText password = view(R.id.main_input_password);
        // Setting a password forces noref on and locks its box; resetting the password unchecks
        // and unlocks it again.
        password.setText("pw");
        assertTrue(noRef.isChecked());
        assertFalse(noRef.isEnabled());
        view(R.id.main_reset_password).performClick();
        assertFalse(noRef.isChecked());
        assertTrue(noRef.isEnabled());

        password.setText("pw");
        wish.setText("free-wish");
        ((CheckBox) view(R.id.main_checkbox_create_delete_link)).setChecked(true);
        shorten("https://example.org/wish");
        // The link is stored under the domain with the wish as its path, and it keeps the
        // password, noref and the delete link.
        ShortenedLink link = LinkLibrary.getInstance(app).getLinks().get("http://arg.lu/free-wish");
        assertEquals("pw", link.getPassword());
        assertTrue(link.isNoref());
        assertNotNull(link.getDeleteLink());

        // Reset fields clears the wish, the password and the delete-link box.
        view(R.id.main_reset_fields).performClick();
        assertEquals("", wish.getText().toString());
        assertEquals("", password.getText().toString());
        assertFalse(((CheckBox) view(R.id.main_checkbox_create_delete_link)).isChecked());
    }

    @Test
    public void validityAndMaxClicksOptions() {
        launch(true);
        view(R.id.main_button_show_options).performClick();
        select(R.id.main_spinner_max_hits, 1);
        ((EditText) view(R.id.main_input_max_hits)).setText("0");
        shorten("https://example.org/dates");
        assertEquals(activity.getString(R.string.maxclicks_no_number), status());
        ((EditText) view(R.id.main_input_max_hits)).setText("7");

        // Choosing the end-date option without picking a date is rejected.
        select(R.id.main_spinner_end, 1);
        shorten("https://example.org/dates");
        assertEquals(activity.getString(R.string.entered_end_date_not_valid), status());

        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        view(R.id.main_button_end_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so month 4 is May and the button reads "20.05." of next
        // year. Picking the date also sets the end time to 23:59 until a time is chosen.
        date.updateDate(next.get(Calendar.YEAR), 4, 20);
        press(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("20.05." + next.get(Calendar.YEAR), ((TextView) view(R.id.main_button_end_date)).getText().toString());
        assertEquals("23:59", ((TextView) view(R.id.main_button_end_time)).getText().toString());

        view(R.id.main_button_end_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("18:30", ((TextView) view(R.id.main_button_end_time)).getText().toString());

        // The start date is one day after the end date, at its default time of 00:00, so the
        // end-after-start check fails.
        select(R.id.main_spinner_start, 1);
        view(R.id.main_button_start_date).performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(next.get(Calendar.YEAR), 4, 21);
        press(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("00:00", ((TextView) view(R.id.main_button_start_time)).getText().toString());
        shorten("https://example.org/dates");
        assertEquals(activity.getString(R.string.end_date_not_after_start_date), status());

        // With the start option back at 0, only the end date applies and shortening succeeds; the
        // stored end value starts with the picked date and time and has more text after it.
        select(R.id.main_spinner_start, 0);
        shorten("https://example.org/dates");
        ShortenedLink link = LinkLibrary.getInstance(app).getLinks().values().iterator().next();
        assertTrue(link.getEndDateTime().startsWith("20.05." + next.get(Calendar.YEAR) + " 18:30:00 "));
        // The click limit of 7 typed earlier is kept on the link.
        assertEquals(Integer.valueOf(7), link.getMaxClicks());
    }

    @Test
    public void existingLinksAreReusedOrShownWithDifferences() {
        launch(true);
        shorten("https://example.org/again");
        String first = LinkLibrary.getInstance(app).getLinks().keySet().iterator().next();
        // The same URL with the same options reuses the stored link and shows it.
        shorten("https://example.org/again");
        assertEquals(1, LinkLibrary.getInstance(app).size());
        assertTrue(status().contains(first));

        view(R.id.main_button_show_options).performClick();
        ((CheckBox) view(R.id.main_checkbox_noref)).setChecked(true);
        // When only noref differs, the first attempt shows the existing link and names the
        // difference without storing anything; the repeat below then creates a second link.
        shorten("https://example.org/again");
        assertEquals(1, LinkLibrary.getInstance(app).size());
        assertTrue(status().startsWith(activity.getString(R.string.your_short_url_already_exists)));
        assertTrue(status().contains(activity.getString(R.string.your_short_url_already_exists_difference_noref)));

        shorten("https://example.org/again");
        assertEquals(2, LinkLibrary.getInstance(app).size());
    }

    @Test
    public void statusContextMenuSharesAndCopies() {
        launch(true);
        shorten("https://example.org/menu");
        String shortUrl = LinkLibrary.getInstance(app).getLinks().keySet().iterator().next();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("other");

        // Item id 1 copies the short URL, and id 0 shares it through a chooser wrapping a text
        // intent.
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(shortUrl, clipboard());
        activity.onContextItemSelected(new RoboMenuItem(0));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(shortUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstStartChainAndExampleRules() {
        launch(false);
        // Right after the first launch, before any answer, the blacklist holds two rules.
        assertEquals(2, BlacklistManager.getInstance(app).getRuleCount());
        // Each press closes one setup question and shows the next: watch the clipboard, then
        // blacklist, then backups.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.initial_setup_watch_clipboard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Answering yes to watching starts the clipboard service.
        assertEquals(UrlShortenerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.initial_setup_blacklist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.initial_setup_backups),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Finishing the chain marks setup as done, stores the no answers for blacklist and
        // backups, and counts one run.
        assertTrue(prefs.getBoolean("initialSetupDone", false));
        assertFalse(prefs.getBoolean("useBlacklist", true));
        assertFalse(prefs.getBoolean("createLibraryBackup", true));
        assertEquals(1, prefs.getInt("runCounter", 0));
    }

    @Test
    public void firstStartNoToWatchingStopsService() {
        launch(false);
        // The service flag is already set right after the first launch; answering no to watching
        // clears it and stops the service.
        assertTrue(UrlShortenerService.monitoring);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(UrlShortenerService.monitoring);
        assertEquals(UrlShortenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ratingReminderAndOptionsMenu() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A run count of 11 brings up the rating reminder at launch, and its positive button opens
        // the store page of this package.
        prefs.edit().putInt("runCounter", 11).putBoolean("useBlacklist", false).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(true);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reminder_rate_play_store), shadowOf(rating).getMessage().toString());
        press(rating, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("market://details?id=org.dalverio.urlshortener"));

        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // With useBlacklist off, onPrepareOptionsMenu hides the blacklist menu item.
        assertFalse(menu.findItem(R.id.menu_action_blacklist).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_action_library));
        assertEquals(ShortLinkLibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_action_faq));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetchTitlesQuestionAndDarkColorsRestart() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(true);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // This launch asks about fetching titles, and answering no stores fetchMetaTitles as
        // false.
        assertEquals(activity.getString(R.string.new_function_activate_fetch_meta_titles_msg), shadowOf(question).getMessage().toString());
        press(question, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fetchMetaTitles", true));

        // With dark colors turned on, resuming makes the screen finish and start a new instance of
        // itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useDarkColors", true).commit();
        activity.onResume();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(UrlShortenerActivity.class.getName(), restart.getComponent().getClassName());
    }
}
