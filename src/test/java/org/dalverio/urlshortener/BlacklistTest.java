/*
 * Covers the blacklist from both ends: BlacklistActivity with its list, add-rule dialog and
 * context menu, BlacklistEditRuleActivity with its live test and save checks, and
 * BlacklistManager's rule building, matching, renaming and saving. The helpers build a fresh
 * activity for each look at the list and read rows straight from its adapter. Persistence is
 * checked by draining background work, clearing the singletons and reading the rules back from
 * disk.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BlacklistTest extends AppTest {

    /**
     * Reassigned after every simulated restart, so it always refers to the instance the activities
     * will get.
     */
    private BlacklistManager manager;
    private BlacklistActivity blacklist;

    @Before
    public void manager() {
        manager = BlacklistManager.getInstance(app);
        // Called only for its side effect; the result is ignored.
        manager.isChangedAndReset();
    }

    /**
     * A new activity is built each time, so the list shows the manager's current rules and none of
     * the state left by an earlier screen.
     */
    private BlacklistActivity open() {
        manager.isChangedAndReset();
        blacklist = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        return blacklist;
    }

    private ListView list() {
        return blacklist.findViewById(R.id.ab_blacklistListview);
    }

    /**
     * Passing a null convertView makes the adapter build a new row each time; the row is never
     * attached to the list, so clicking it acts through the adapter's own listeners.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.bri_rule_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The spinner index chooses how the URL becomes a rule; the dialog is returned so callers can
     * check whether it was refused and stayed open.
     */
    private Dialog addRule(String url, int choice) {
        blacklist.findViewById(R.id.ab_button_add_rule).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.abr_et_url)).setText(url);
        ((Spinner) dialog.findViewById(R.id.abr_choose_rule)).setSelection(choice);
        dialog.findViewById(R.id.abr_ok).performClick();
        return dialog;
    }

    private void choose(int position, int title) {
        blacklist.onContextItemSelected(contextItem(title, position));
    }

    /**
     * The rename dialog's own view is expected to be the EditText itself, and the positive button
     * saves the name.
     */
    private void rename(int position, String name) {
        choose(position, R.string.ab_context_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listsRulesByTitleTogglesAndHelps() {
        manager.addRule("beta", new BlacklistRule("http(s)://b.de", "beta", true));
        manager.addRule("alpha", new BlacklistRule("http(s)://a.de", "alpha", false));
        open();
        // The rules were added beta first, yet alpha is listed first, so the list is sorted by
        // title and not by when a rule was added.
        assertEquals(List.of("alpha", "beta"), titles());
        CheckBox active = row(0).findViewById(R.id.bri_rule_active);
        assertFalse(active.isChecked());
        // Row 0 is "alpha", which was added inactive; clicking its box must activate the manager's
        // rule.
        active.performClick();
        assertTrue(manager.getRules().get("alpha").isActive());

        blacklist.findViewById(R.id.ab_button_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(app.getString(R.string.tutbl_text), ((TextView) help.findViewById(R.id.tutbl_text)).getText().toString());
        help.findViewById(R.id.tutbl_close).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void emptyBlacklistOffersRestoreOfBackup() throws Exception {
        // Backups need mounted external storage, so without this hasBackup would never become
        // true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.ab_no_items).getVisibility());
        assertEquals(View.GONE, blacklist.findViewById(R.id.ab_button_restore_backup).getVisibility());

        // The rule is saved and backed up off the main thread, so the test waits for the backup
        // before removing the main file.
        manager.addRuleFromUrl("https://example.org/x", true, false);
        waitFor(() -> manager.hasBackup());
        // Deleting only the main rules file and then resetting the singletons leaves the backup as
        // the only copy, which makes the screen offer to restore it.
        app.getFileStreamPath(".blacklist").delete();
        startApp();
        manager = BlacklistManager.getInstance(app);
        open();
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.ab_backup_found).getVisibility());
        // The restore needs the storage permission, so it is granted before the button is pressed.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        blacklist.findViewById(R.id.ab_button_restore_backup).performClick();
        assertTrue(manager.nameExists("example.org(/(*))"));
    }

    @Test
    public void addRuleDialogAddsTheChosenRule() {
        open();
        Dialog dialog = addRule("https://www.news.example.org/page", 0);
        assertFalse(dialog.isShowing());
        assertTrue(manager.nameExists("news.example.org/page"));
        assertEquals("http(s)://(www.)news.example.org/page", manager.getRules().get("news.example.org/page").getRule());
        open();
        assertEquals(List.of("news.example.org/page"), titles());

        // Choice 2 drops the subdomain and covers the whole domain: news.example.org becomes
        // "(*.)example.org" with any path. For an IPv4 host no "(*.)" part is added.
        addRule("https://news.example.org/page", 2);
        assertEquals("http(s)://(*.)example.org(/(*))", manager.getRules().get("(*.)example.org(/(*))").getRule());
        addRule("http://192.168.0.1/admin", 2);
        assertEquals("http(s)://192.168.0.1(/(*))", manager.getRules().get("192.168.0.1(/(*))").getRule());

        // Text that isn't a URL leaves the dialog open and shows a toast.
        Dialog refused = addRule("not a url", 1);
        assertTrue(refused.isShowing());
        assertEquals(app.getString(R.string.abr_enter_a_url), ShadowToast.getTextOfLatestToast());

        // Choice 3 adds nothing itself; it opens the rule editor with the pattern prefilled and
        // the protocol moved into the spinner.
        addRule("https://example.com/own", 3);
        Intent editor = shadowOf(blacklist).getNextStartedActivity();
        assertEquals(BlacklistEditRuleActivity.class.getName(), editor.getComponent().getClassName());
        BlacklistEditRuleActivity edit = Robolectric.buildActivity(BlacklistEditRuleActivity.class, editor).setup().get();
        assertEquals("(www.)example.com(/(*))", ((EditText) edit.findViewById(R.id.aber_input_rule)).getText().toString());
        assertEquals("http(s)://", ((Spinner) edit.findViewById(R.id.aber_spinner_protocol)).getSelectedItem());
    }

    @Test
    public void contextMenuActivatesDeletesAndRenames() {
        manager.addRule("one", new BlacklistRule("http(s)://one.de", "one", true));
        manager.addRule("two", new BlacklistRule("http(s)://two.de", "two", true));
        open();
        // Position 0 is "one", since the rules list in title order.
        choose(0, R.string.ab_context_deactivate);
        assertFalse(manager.getRules().get("one").isActive());
        choose(0, R.string.ab_context_activate);
        assertTrue(manager.getRules().get("one").isActive());

        // A name of only blanks is refused, and so is one that another rule already has; each
        // refusal is checked through its toast.
        rename(0, "  ");
        assertEquals(app.getString(R.string.abr_empty_name_entered), ShadowToast.getTextOfLatestToast());
        rename(0, "two");
        assertEquals(app.getString(R.string.abr_there_is_already_a_rule_with_this_name), ShadowToast.getTextOfLatestToast());
        rename(0, "zero");
        assertTrue(manager.nameExists("zero"));
        // After the rename the list is sorted again, so "zero" moves behind "two".
        assertEquals(List.of("two", "zero"), titles());

        // Position 0 now holds "two", so that is the rule deleted.
        choose(0, R.string.ab_context_delete);
        assertFalse(manager.nameExists("two"));
        assertEquals(List.of("zero"), titles());
    }

    /** The rules as the app reads them from disk at its next start. */
    private BlacklistManager restarted() throws Exception {
        finishBackgroundWork();
        startApp();
        manager = BlacklistManager.getInstance(app);
        return manager;
    }

    @Test
    public void changesAreSavedAndTouchOnlyTheirRule() throws Exception {
        manager.addRule("a", new BlacklistRule("http(s)://a.de", "a", false));
        manager.addRule("b", new BlacklistRule("http(s)://b.de", "b", true));
        manager.addRule("c", new BlacklistRule("http(s)://c.de", "c", true));
        open();
        // Row 0 belongs to "a" and is then bound again to position 1, as a recycled list view
        // would be. The click must change "b", whose row it now shows, and leave "a" inactive.
        View reused = row(0);
        list().getAdapter().getView(1, reused, list());
        ((CheckBox) reused.findViewById(R.id.bri_rule_active)).performClick();
        assertFalse(restarted().getRules().get("a").isActive());
        assertFalse(manager.getRules().get("b").isActive());

        open();
        // Rules list as a, b, c, so position 2 deactivates "c"; the restart proves the change was
        // saved.
        choose(2, R.string.ab_context_deactivate);
        assertFalse(restarted().getRules().get("c").isActive());

        // The editor loads an existing rule by the title in this extra. The plain text "c.org" is
        // saved with the rule's protocol prefix, and "a" still being inactive shows that the save
        // touched no other rule.
        Intent byTitle = new Intent(app, BlacklistEditRuleActivity.class).putExtra("INPUT_BLACKLIST_RULE_TITLE", "c");
        BlacklistEditRuleActivity edit = Robolectric.buildActivity(BlacklistEditRuleActivity.class, byTitle).setup().get();
        ((EditText) edit.findViewById(R.id.aber_input_rule)).setText("c.org");
        ((CheckBox) edit.findViewById(R.id.aber_checkbox_active)).setChecked(true);
        edit.findViewById(R.id.aber_button_save).performClick();
        BlacklistRule saved = restarted().getRules().get("c");
        assertEquals("http(s)://c.org", saved.getRule());
        assertTrue(saved.isActive());
        assertFalse(manager.getRules().get("a").isActive());
    }

    @Test
    public void editorTestsSavesAndAsksBeforeLeaving() {
        manager.addRule("taken", new BlacklistRule("http(s)://taken.de", "taken", true));
        BlacklistEditRuleActivity edit = Robolectric.buildActivity(BlacklistEditRuleActivity.class).setup().get();
        EditText title = edit.findViewById(R.id.aber_input_title);
        EditText rule = edit.findViewById(R.id.aber_input_rule);
        TextView result = edit.findViewById(R.id.aber_label_test_result);
        // Each accessibility button inserts its character at the cursor, so together with the
        // typed "de" and the slash they build "([*|].de/". That pattern is unbalanced, so the test
        // label reports it as meaningless.
        for (int id : new int[]{R.id.aber_accessibility_open_bracket, R.id.aber_accessibility_open_square_bracket, R.id.aber_accessibility_wildcard,
                R.id.aber_accessibility_pipe, R.id.aber_accessibility_close_square_bracket, R.id.aber_accessibility_dot}) {
            edit.findViewById(id).performClick();
        }
        rule.append("de");
        edit.findViewById(R.id.aber_accessibility_slash).performClick();
        assertEquals("([*|].de/", rule.getText().toString());
        assertEquals(app.getString(R.string.aber_rule_does_not_make_sense), result.getText().toString());

        // The test label updates on every edit without a button press. A test URL that has a
        // protocol is matched, one without a protocol gets a prompt to add one.
        rule.setText("taken.de");
        ((EditText) edit.findViewById(R.id.aber_input_test_url_1)).setText("https://taken.de");
        ((EditText) edit.findViewById(R.id.aber_input_test_url_2)).setText("taken.de");
        assertEquals("URL 1: " + app.getString(R.string.aber_url_matches) + "\nURL 2: " + app.getString(R.string.aber_enter_test_url_with_protocol),
                result.getText().toString().trim());
        rule.setText("taken.de/[x");
        assertEquals(app.getString(R.string.aber_rule_does_not_make_sense), result.getText().toString());
        rule.setText("taken.de");
        ((Spinner) edit.findViewById(R.id.aber_spinner_protocol)).setSelection(3);
        ShadowLooper.idleMainLooper();
        assertTrue(result.getText().toString().startsWith("URL 1: " + app.getString(R.string.aber_url_not_matches)));
        ((Spinner) edit.findViewById(R.id.aber_spinner_protocol)).setSelection(0);
        ShadowLooper.idleMainLooper();

        // A rule without a title isn't saved. A title that is taken isn't either, so the manager
        // still holds one rule.
        edit.findViewById(R.id.aber_button_save).performClick();
        assertEquals(app.getString(R.string.aber_toast_not_saved_no_title), ShadowToast.getTextOfLatestToast());
        title.setText("taken");
        edit.findViewById(R.id.aber_button_save).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.aber_toast_not_saved_already_exist)));
        assertEquals(1, manager.getRuleCount());

        // The title has a trailing blank, and the rule is saved under "mine", so titles are
        // trimmed. Leaving with unsaved changes asks first. Saving a pattern that another rule
        // already has only shows a toast naming that rule, and the save still goes ahead and the
        // editor closes.
        title.setText("mine ");
        edit.onBackPressed();
        assertEquals(app.getString(R.string.aber_toast_save_before_back_new_rule),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.aber_toast_same_rule) + "taken" + app.getString(R.string.aber_toast_same_rule2),
                ShadowToast.getTextOfLatestToast());
        assertEquals("http(s)://taken.de", manager.getRules().get("mine").getRule());
        assertTrue(edit.isFinishing());

        Intent byTitle = new Intent(app, BlacklistEditRuleActivity.class).putExtra("INPUT_BLACKLIST_RULE_TITLE", "mine");
        edit = Robolectric.buildActivity(BlacklistEditRuleActivity.class, byTitle).setup().get();
        assertEquals("mine", ((TextView) edit.findViewById(R.id.aber_headline)).getText().toString());
        ((EditText) edit.findViewById(R.id.aber_input_rule)).setText("(mine");
        edit.findViewById(R.id.aber_button_save).performClick();
        assertEquals(app.getString(R.string.aber_toast_not_saved_rule_makes_no_sense), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.aber_button_delete_rule).performClick();
        assertEquals(app.getString(R.string.confirm_delete_blacklist_rule),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(manager.nameExists("mine"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void managerRulesMatchWholeUrlsAndPersist() throws Exception {
        BlacklistRule page = manager.createRule("HTTPS://WWW.Example.org/a", false, false);
        assertEquals("http(s)://(www.)example.org/a", page.getRule());
        // The regex from toRegex must match the whole URL: "/a" matches but "/ab" does not.
        String regex = manager.toRegex(page.getRule());
        assertTrue("http://example.org/a".matches(regex));
        assertTrue("https://www.example.org/a".matches(regex));
        assertFalse("https://example.org/ab".matches(regex));
        String domain = manager.toRegex(manager.createRule("https://shop.example.org/x", true, false).getRule());
        assertTrue("https://www.shop.example.org/y/z".matches(domain));
        assertFalse("https://other.example.org/".matches(domain));
        assertEquals("ftp://(*.)example.org(/(*))", manager.createRule("ftp://files.example.org/f", false, true).getRule());
        // Square brackets hold alternatives split by "|", parentheses mark optional parts and "*"
        // matches any text. So ".jpeg" matches, while ".jpgx" fails because nothing may follow the
        // extension.
        String images = manager.toRegex("*://*/*.[jp(e)g|gif|png|bmp]");
        assertTrue("ftp://a.de/x/pic.jpeg".matches(images));
        assertFalse("http://a.de/pic.jpgx".matches(images));

        // Brackets must be balanced and in the right order, an alternative must not be empty, and
        // a pattern needs a protocol.
        assertTrue(manager.isValidPattern("http(s)://a.de(/(*))"));
        assertFalse(manager.isValidPattern("http(s)://a.de)("));
        assertFalse(manager.isValidPattern("http://a.de/(x|)"));
        assertFalse(manager.isValidPattern("a.de"));

        manager.addRule("a", new BlacklistRule("http(s)://a.de", "a", true));
        manager.addRule("b", new BlacklistRule("http(s)://b.de", "b", false));
        // renameRule returns false if the new name is taken or the old one is missing, and changes
        // nothing.
        assertFalse(manager.renameRule("a", "b"));
        assertFalse(manager.renameRule("missing", "c"));
        assertTrue(manager.renameRule("a", "c"));
        // Giving rule "b" the title "c" makes its title differ from its key. normalizeNames rekeys
        // rules by title and adds "-2" to the second "c", changing the title along with the key.
        manager.getRules().get("b").setTitle("c");
        manager.normalizeNames();
        assertEquals(List.of("c", "c-2"), new ArrayList<>(manager.getRules().keySet()));
        assertEquals("c-2", manager.getRules().get("c-2").getTitle());

        // addRuleFromUrl returns the name it picked, adding "-2" when the name is already taken.
        assertEquals("example.org/a", manager.addRuleFromUrl("https://example.org/a", false, false));
        assertEquals("example.org/a-2", manager.addRuleFromUrl("https://example.org/a", false, false));

        // Saving runs in the background, so the rules are read again from disk on each poll until
        // all four have been written; the check after the wait also shows that they keep their
        // order.
        waitFor(() -> {
            try {
                startApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return BlacklistManager.getInstance(app).getRuleCount() == 4;
        });
        assertEquals(List.of("c", "c-2", "example.org/a", "example.org/a-2"),
                new ArrayList<>(BlacklistManager.getInstance(app).getRules().keySet()));
    }
}
