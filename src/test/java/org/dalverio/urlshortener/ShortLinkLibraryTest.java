/*
 * Robolectric tests for the short-link library screen and for the details screen of a single link.
 * Each test first stores links through make, which shortens a URL with chosen options and may give
 * it a title. It then builds the activity with open and reads the rows back through column,
 * contextMenu and choose. The library field holds the activity that open built last, and every
 * later helper reads from it, so open must run first, and again after a preference change for that
 * change to show. Sorting, search filtering, context-menu actions, backup restore and the details
 * screen are all checked against the shared LinkLibrary.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class ShortLinkLibraryTest extends AppTest {

    /**
     * The activity from the latest open call; list, column, contextMenu, choose and searchView all
     * act on it, so they fail with a null pointer before the first open.
     */
    private ShortLinkLibraryActivity library;

    @Before
    public void noTitleFetching() {
        // Turns fetchMetaTitles off before every test, so the only titles the assertions see are
        // the ones set through make.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fetchMetaTitles", false).commit();
    }

    /**
     * The fourth argument to shortenUrlWithOptions is the password and the eighth asks for a
     * delete link, as the flag column and the context menu show. A null title leaves the link
     * untitled, so it shows an empty title and sorts first by title.
     */
    private ShortenedLink make(String url, String title, String password, boolean deleteLink) {
        ShortenedLink link = new UrlShortener(app).shortenUrlWithOptions(url, "arg.lu", null, password, null, null, null, deleteLink, false, 0);
        if (title != null) {
            LinkLibrary.getInstance(app).updateLink(link, title, false, false, true);
        }
        return link;
    }

    private ShortLinkLibraryActivity open() {
        // setup takes the activity through create, start and resume, so the list is filled from
        // the library as it stands at this moment.
        library = Robolectric.buildActivity(ShortLinkLibraryActivity.class).setup().get();
        return library;
    }

    private ListView list() {
        return library.findViewById(R.id.sll_shortLinkLibraryListView);
    }

    /** The texts of one view in each row, in the order shown. */
    private List<String> column(int id) {
        ListAdapter adapter = list().getAdapter();
        List<String> texts = new ArrayList<>();
        // Stops before the footer rows, which ListView keeps at the end of its adapter; with three
        // links and one footer, getCount is 4 and the loop reads rows 0 to 2.
        for (int i = 0; i < adapter.getCount() - list().getFooterViewsCount(); i++) {
            // Each row is built fresh, with no recycled view, so its text is exactly what the
            // adapter binds for that position.
            texts.add(((TextView) adapter.getView(i, null, list()).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private List<String> contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(library);
        // Builds the menu the way a long press on the row would, passing the row position as both
        // position and id, with no target view.
        library.onCreateContextMenu(menu, list(), new AdapterContextMenuInfo(null, position, position));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(int position, int title) {
        library.onContextItemSelected(contextItem(title, position));
        // Drains work that the chosen action posted to the main looper, such as list updates,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The search field of the action bar. */
    private SearchView searchView() {
        RoboMenu menu = new RoboMenu(library);
        // The search field exists only as the action view of the options menu, so each call
        // inflates a fresh menu; setting a query on the view it returns filters the open list, as
        // the search tests show.
        library.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.sll_searchicon).getActionView();
    }

    private String clip() {
        // Reads the first item of the primary clip; this throws if nothing has been copied yet.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void listsLinksInChosenOrderWithLegend() {
        make("https://b.example.org/", "Beta", "pw", false);
        make("https://c.example.org/", "Alpha", null, true);
        make("https://a.example.org/", null, null, false);
        open();
        assertEquals(View.GONE, library.findViewById(R.id.sll_no_items).getVisibility());
        // Rows appear newest first: the links were made b, c, a, so they show as a, c, b.
        assertEquals(List.of("https://a.example.org/", "https://c.example.org/", "https://b.example.org/"), column(R.id.sli_url));
        // Flags follow the options: a has none, c was made with a delete link (D) and b with a
        // password (P).
        assertEquals(List.of("", "D", "P"), column(R.id.sli_flags));
        assertEquals(1, list().getFooterViewsCount());
        List<String> sortings = List.of(app.getResources().getStringArray(R.array.list_sorting_values));
        // Looks up the label at the value's index, because the values and labels arrays run in
        // parallel; this ties the default list-asc order to the "Newest first" label.
        assertEquals("Newest first", app.getResources().getStringArray(R.array.list_sortings)[sortings.indexOf("list-asc")]);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_sorting", "title-asc").commit();
        // The activity is reopened because it reads the sort preference when it is built.
        open();
        // Under title-asc the untitled link a comes first with an empty title, then Alpha, then
        // Beta.
        assertEquals(List.of("", "Alpha", "Beta"), column(R.id.sli_meta_title));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_sorting", "url-desc").putBoolean("compactList", true).commit();
        open();
        assertEquals(List.of("https://c.example.org/", "https://b.example.org/", "https://a.example.org/"), column(R.id.sli_url));
        // With compactList on, each row hides its time view.
        assertEquals(View.GONE, list().getAdapter().getView(0, null, list()).findViewById(R.id.sli_time).getVisibility());
    }

    @Test
    public void emptyLibraryOffersRestoreOfBackup() throws Exception {
        // Reports external storage as mounted, so the activity treats it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        assertEquals(View.VISIBLE, library.findViewById(R.id.sll_no_items).getVisibility());
        // With no backup yet, the empty notice shows but the restore button stays hidden.
        assertEquals(View.GONE, library.findViewById(R.id.sll_button_restore_backup).getVisibility());

        make("https://example.org/saved", null, null, false);
        // The backup file need not exist as soon as make returns, so the test waits for it before
        // removing the library's own ".shortlinks" file.
        waitFor(() -> LinkLibrary.getInstance(app).backupFile.exists());
        app.getFileStreamPath(".shortlinks").delete();
        startApp();
        // The library file is gone but the backup remains, so the rebuilt screen shows the
        // backup-found notice.
        open();
        assertEquals(View.VISIBLE, library.findViewById(R.id.sll_backup_found).getVisibility());
        // Restore is clicked only after the storage permission is granted; it brings back the one
        // saved link and starts the library screen again.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        library.findViewById(R.id.sll_button_restore_backup).performClick();
        assertEquals(1, LinkLibrary.getInstance(app).size());
        assertEquals(ShortLinkLibraryActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersByTitleUrlOrShortUrl() throws Exception {
        make("https://example.org/one", "Coffee beans", null, false);
        make("https://example.org/Two", "Tea", null, false);
        open();
        SearchView search = searchView();
        // The queries pin down the matching rule. "coffee" and "Coffee" both find "Coffee beans",
        // and "two" finds the URL ending in "/Two", while "COFFEE" finds nothing. So a query
        // matches when it occurs in the text as written or in its lowercased form, and an empty
        // query shows every row.
        search.setQuery("coffee", false);
        // The rows are checked through waitFor because the list may update after setQuery returns.
        waitFor(() -> column(R.id.sli_meta_title).equals(List.of("Coffee beans")));
        search.setQuery("two", false);
        waitFor(() -> column(R.id.sli_meta_title).equals(List.of("Tea")));
        search.setQuery("Coffee", false);
        waitFor(() -> column(R.id.sli_meta_title).equals(List.of("Coffee beans")));
        search.setQuery("COFFEE", false);
        waitFor(() -> column(R.id.sli_meta_title).isEmpty());
        search.setQuery("", false);
        waitFor(() -> column(R.id.sli_meta_title).size() == 2);
    }

    @Test
    public void removingAfterSearchKeepsRowsAndLinksTogether() throws Exception {
        make("https://example.org/one", "Kept one", null, false);
        ShortenedLink two = make("https://example.org/two", "Kept two", null, false);
        make("https://example.org/other", "Other", null, false);
        open();
        SearchView search = searchView();
        search.setQuery("Kept", false);
        // Filtered rows keep the newest-first order, so position 0 is Kept two.
        waitFor(() -> column(R.id.sli_meta_title).equals(List.of("Kept two", "Kept one")));
        // Removing filtered position 0 must remove Kept two, not the link at position 0 of the
        // full list.
        choose(0, R.string.linklist_context_menu_remove_shortlink);
        assertEquals(List.of("Kept one"), column(R.id.sli_meta_title));
        search.setQuery("", false);
        waitFor(() -> column(R.id.sli_meta_title).size() != 1);
        // Once the filter is cleared, Other is at position 0, and Kept two is gone from the
        // library as well as from the view.
        assertEquals(List.of("Other", "Kept one"), column(R.id.sli_meta_title));
        assertNull(LinkLibrary.getInstance(app).getLinks().get(two.getShortenedLink()));

        // Position 0 is now Other, so removing it leaves only Kept one, in both the list and the
        // library.
        choose(0, R.string.linklist_context_menu_remove_shortlink);
        assertEquals(List.of("Kept one"), column(R.id.sli_meta_title));
        ShortenedLink one = LinkLibrary.getInstance(app).getLinks().values().iterator().next();
        choose(0, R.string.linklist_context_menu_copy_shortlink);
        assertEquals(one.getShortenedLink(), clip());
        // Tapping a row opens the details screen for that row's link and passes its short URL as
        // LIBRARY_INPUT_SHORT_URL.
        list().performItemClick(null, 0, 0);
        assertEquals(one.getShortenedLink(), shadowOf(library).getNextStartedActivity().getStringExtra("LIBRARY_INPUT_SHORT_URL"));
    }

    @Test
    public void rowContextMenuActsOnItsLink() {
        ShortenedLink link = make("https://example.org/menu", null, "pw", true);
        open();
        // A link with a password and a delete link gets all eight entries in this order; the
        // password and delete-link entries depend on those options.
        assertEquals(List.of(app.getString(R.string.linklist_context_menu_open_shortlink),
                app.getString(R.string.linklist_context_menu_share_shortlink),
                app.getString(R.string.linklist_context_menu_copy_shortlink),
                app.getString(R.string.linklist_context_menu_title_add),
                app.getString(R.string.linklist_context_menu_copy_password),
                app.getString(R.string.linklist_context_menu_open_deletelink),
                app.getString(R.string.linklist_context_menu_copy_deletelink),
                app.getString(R.string.linklist_context_menu_remove_shortlink)), contextMenu(0));

        choose(0, R.string.linklist_context_menu_copy_password);
        assertEquals("pw", clip());
        choose(0, R.string.linklist_context_menu_copy_deletelink);
        assertEquals(link.getDeleteLink(), clip());
        choose(0, R.string.linklist_context_menu_open_shortlink);
        assertEquals("https" + link.getShortenedLink().substring(4), shadowOf(library).getNextStartedActivity().getDataString());

        choose(0, R.string.linklist_context_menu_title_add);
        AlertDialog titleDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(titleDialog).getView()).setText(" My page ");
        press(titleDialog, DialogInterface.BUTTON_POSITIVE);
        // The text " My page " as entered is stored trimmed.
        assertEquals("My page", link.getHtmlHeadTitle());

        choose(0, R.string.linklist_context_menu_open_deletelink);
        // Confirming the delete-link dialog marks the link as deleted. Its menu then shrinks to
        // remove and title edit (edit because it now has a title), and its short URL is struck
        // through.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(link.isDeletedByDeletionLink());
        assertEquals(List.of(app.getString(R.string.linklist_context_menu_remove_shortlink),
                app.getString(R.string.linklist_context_menu_title_edit)), contextMenu(0));
        TextView shortUrl = list().getAdapter().getView(0, null, list()).findViewById(R.id.sli_shortUrl);
        assertTrue((shortUrl.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        choose(0, R.string.linklist_context_menu_remove_shortlink);
        // Remove still works on a deleted link and empties the library.
        assertEquals(0, LinkLibrary.getInstance(app).size());
    }

    @Test
    public void detailsScreenShowsFieldsAndActs() {
        ShortenedLink link = make("https://example.org/details", "Details page", "pw", true);
        open();
        list().performItemClick(null, 0, 0);
        Intent details = shadowOf(library).getNextStartedActivity();
        // The details screen is built from the intent that the row tap started, just as the system
        // would start it.
        ShortLinkLibraryShortLinkActivity screen = Robolectric.buildActivity(ShortLinkLibraryShortLinkActivity.class, details).setup().get();
        assertEquals(link.getShortenedLink(), ((TextView) screen.findViewById(R.id.lib_shortlink_headline)).getText().toString());
        assertEquals("https://example.org/details", ((TextView) screen.findViewById(R.id.lib_shortLinkTargetUrl)).getText().toString());
        assertEquals("pw", ((TextView) screen.findViewById(R.id.lib_password)).getText().toString());
        assertEquals("Details page", ((TextView) screen.findViewById(R.id.lib_meta_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lib_meta_title).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lib_button_open_delete_link).getVisibility());

        screen.findViewById(R.id.lib_button_open_url).performClick();
        assertEquals("https://example.org/details", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.lib_button_get_qr_code).performClick();
        // The QR button opens an address that ends in "+qr".
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("+qr"));
        screen.findViewById(R.id.lib_button_copy_short_url).performClick();
        assertEquals(link.getShortenedLink(), clip());
        screen.findViewById(R.id.lib_button_copy_password).performClick();
        assertEquals("pw", clip());

        screen.findViewById(R.id.lib_button_open_delete_link).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(link.isDeletedByDeletionLink());
        // Deleting through the delete link also closes the details screen.
        assertTrue(screen.isFinishing());

        // Rebuilt from the same intent, the screen hides the open-short-URL button of the deleted
        // link, and delete-from-list empties the library once confirmed.
        ShortLinkLibraryShortLinkActivity again = Robolectric.buildActivity(ShortLinkLibraryShortLinkActivity.class, details).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.lib_button_open_short_url).getVisibility());
        again.findViewById(R.id.lib_button_delete_from_list).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LinkLibrary.getInstance(app).size());
    }

    @Test
    public void openingShortLinkWithMaxClicksWarnsFirst() {
        // Made directly, with a click limit of 3 as the seventh argument and no delete link.
        ShortenedLink link = new UrlShortener(app).shortenUrlWithOptions("https://example.org/max", "0cn.de", null, null, null, null, 3, false, false, 0);
        Intent intent = new Intent(app, ShortLinkLibraryShortLinkActivity.class).putExtra("LIBRARY_INPUT_SHORT_URL", link.getShortenedLink());
        ShortLinkLibraryShortLinkActivity screen = Robolectric.buildActivity(ShortLinkLibraryShortLinkActivity.class, intent).setup().get();
        assertEquals("3", ((TextView) screen.findViewById(R.id.lib_maxclicks)).getText().toString());
        screen.findViewById(R.id.lib_button_open_short_url).performClick();
        // With a click limit set, the first click only shows a warning; the browser intent starts
        // only after the warning is confirmed, with http swapped for https as above.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.lib_warning_open_shortlink_with_maxclicks),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https" + link.getShortenedLink().substring(4), shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
