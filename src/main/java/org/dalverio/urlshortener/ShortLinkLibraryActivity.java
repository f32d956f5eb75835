/*
 * Shows every link stored in LinkLibrary as a list, with a search box to narrow it, and
 * context-menu actions to open, share, copy, retitle, deactivate or remove a link. onCreate reads
 * the library once and builds two parallel lists of entries: allLinks stays complete, while links
 * is the adapter's backing list. The filter rebuilds links from allLinks, and each context action
 * looks up its row in links by position. After a change to the library's size, a backup restore,
 * or removal of the last link, the screen relaunches itself rather than patching its lists. A
 * shared monitoringPaused flag on UrlShortenerService is held true while this screen is started or
 * resumed, and set false in onPause.
 */
package org.dalverio.urlshortener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The {@link ShortLinkLibraryActivity} containing and managing all shortened links in the link library
 */
public class ShortLinkLibraryActivity extends Activity implements ActionHandler {

    /**
     * Complete set of entries loaded in onCreate. Search results are always taken from here, never
     * from links. Stays null when the library was empty at creation.
     */
    private ArrayList<ShortLinkEntry> allLinks;
    /**
     * Backing list handed to the adapter. The filter clears and refills it, so it always mirrors
     * the rows on screen, and context-menu positions index into it.
     */
    private ArrayList<ShortLinkEntry> links;
    /**
     * Null when the library was empty at creation, which is why onResume checks it before use.
     */
    private LinkListAdapter linkAdapter;

    /**
     * Shown instead of the list when the library is empty or a search matches nothing.
     */
    private TextView noItemsView;
    private TextView backupFoundView;
    private Button restoreBackupButton;

    private UrlShortener linkClient;
    /**
     * Footer under the list that explains the flag letters. The filter hides it whenever no rows
     * match.
     */
    private TextView flagsFooterView;

    private ListView linkListView;
    /**
     * Library size captured in onCreate; onResume compares against it to tell whether the library
     * changed while the screen was away.
     */
    private int storedLinkCount;
    /**
     * Distinct single-character flags seen across the loaded links, used to build the footer
     * legend.
     */
    private HashSet<String> flagSet;
    private SharedPreferences preferences;
    /**
     * Two-digit day, month and year plus 24-hour time; for example, a timestamp on 3 March 2021 at
     * 14:05 shows as "03.03.21 14:05".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yy HH:mm");
    /**
     * -1 means no theme color has been resolved yet; getView only paints row backgrounds once both
     * row colors differ from -1.
     */
    private int oddRowColor = -1;
    private int evenRowColor = -1;
    private int shortUrlColor = -1;

    // Constant for WRITE_EXTERNAL_STORAGE permission request
    private final int writePermissionRequestCode = 347634;

    /**
     * Pairs a link with its index in the list as it was built in onCreate. That index is kept
     * through filtering, so it identifies the link rather than the row it currently sits in.
     */
    private class ShortLinkEntry {

        public ShortLinkEntry(int position, ShortenedLink link) {
            this.position = position;
            this.link = link;
        }

        public ShortenedLink getLink() {
            return link;
        }

        public int getPosition() {
            return position;
        }
        /**
         * Index assigned when the list was loaded; getView builds view tags from it such as "url3"
         * or "ts3".
         */
        public int position;
        public ShortenedLink link;
    }

    /**
     * Feeds each change of the search text into the adapter's filter, so the list narrows as the
     * user types instead of waiting for a submit.
     */
    private class SearchQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextChange(String newText) {
            // SearchView only exists from API level 11 on, so older devices skip filtering.
            if (Build.VERSION.SDK_INT < 11)
                return true;

            // Without loaded links, linkAdapter is null, so filtering is skipped.
            if (allLinks != null && allLinks.size() > 0) {
                if (TextUtils.isEmpty(newText)) {
                    // Remove filter
                    linkAdapter.getFilter().filter(null);
                } else {
                    // Filter by search query term
                    linkAdapter.getFilter().filter(newText);
                }
            }

            return true;
        }

        /**
         * Returning false leaves submit handling to the SearchView's default behaviour, since
         * filtering has already happened on each keystroke.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    }

    /**
     * Renders entries as rows and supplies a custom filter. getView reads from items, which the
     * filter swaps for the result list, while clear() and add() rewrite links, the list given to
     * the constructor.
     */
    private class LinkListAdapter extends ArrayAdapter<ShortLinkEntry>
            implements Filterable {

        /**
         * List getView reads rows from: links at first, then the filter's result list (allLinks
         * itself or a new filtered list), and links again after a removal.
         */
        private ArrayList<ShortLinkEntry> items;

        public LinkListAdapter(final Context context,
                               final ArrayList<ShortLinkEntry> items) {
            super(context, R.layout.short_link_library_item, items);
            this.items = items;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call. Android runs performFiltering off the UI
            // thread and publishResults on the UI thread, so only publishResults touches views.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(
                        CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    // A null or empty query means no filter: all entries come back, in load order.
                    if (TextUtils.isEmpty(constraint)) {
                        results.values = allLinks;
                        results.count = allLinks.size();
                    } else {
                        // Matching is case-insensitive only for an all-lowercase query. For
                        // example, "git" matches both "GitHub" and "github", but "Git" matches
                        // "GitHub" and not "github".
                        String filter = constraint.toString();
                        // If any character is uppercase, ONLY search in original case!
                        boolean onlyMatchOriginalCase = !filter.equals(filter
                                .toLowerCase());

                        // A link matches when its page title (if any), original URL or short URL
                        // contains the query.
                        ArrayList<ShortLinkEntry> filteredArray = new ArrayList<ShortLinkEntry>();

                        // All-lowercase query: each field is lowercased before the substring test,
                        // so the comparison ignores case.
                        if (!onlyMatchOriginalCase) {
                            if (filter != null && allLinks != null) {
                                for (Iterator<ShortLinkEntry> iterator = allLinks
                                        .iterator(); iterator.hasNext(); ) {
                                    ShortLinkEntry entry = (ShortLinkEntry) iterator
                                            .next();
                                    // A null title is skipped, but the original and short URLs are
                                    // lowercased without a null check.
                                    if ((entry.getLink().getHtmlHeadTitle() != null && entry
                                            .getLink().getHtmlHeadTitle()
                                            .toLowerCase().contains(filter))
                                            || entry.getLink().getOriginalLink()
                                            .toLowerCase().contains(filter)
                                            || entry.getLink().getShortenedLink()
                                            .toLowerCase().contains(filter)) {
                                        // Entries are appended in allLinks order, so matches keep
                                        // the list's sorting.
                                        filteredArray.add(entry);
                                    }
                                }

                                results.values = filteredArray;
                                results.count = filteredArray.size();
                            }
                        } else {
                            // Query has an uppercase letter: plain contains() on the unmodified
                            // fields, so case must match exactly.
                            if (filter != null && allLinks != null) {
                                for (Iterator<ShortLinkEntry> iterator = allLinks
                                        .iterator(); iterator.hasNext(); ) {
                                    ShortLinkEntry entry = (ShortLinkEntry) iterator
                                            .next();
                                    if ((entry.getLink().getHtmlHeadTitle() != null && entry
                                            .getLink().getHtmlHeadTitle()
                                            .contains(filter))
                                            || entry.getLink().getOriginalLink()
                                            .contains(filter)
                                            || entry.getLink().getShortenedLink()
                                            .contains(filter)) {
                                        filteredArray.add(entry);
                                    }
                                }

                                results.values = filteredArray;
                                results.count = filteredArray.size();
                            }
                        }
                    }
                    // results.count is the list's size, and is 0 when nothing matched.
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // items is pointed at the result list before the adapter is refilled, so
                    // getView reads the same entries that the adapter now counts.
                    items = (ArrayList<ShortLinkEntry>) results.values;
                    // clear() and add() act on links, the list given to the constructor, so
                    // afterwards links holds exactly the matched entries in the same order.
                    clear();
                    for (Iterator<ShortLinkEntry> iterator = items.iterator(); iterator
                            .hasNext(); ) {
                        ShortLinkEntry entry = (ShortLinkEntry) iterator
                                .next();
                        add(entry);
                    }

                    // With no matches, the empty-state text replaces the flag legend; with
                    // matches, the legend is shown again.
                    if (items.size() == 0) {
                        noItemsView.setVisibility(View.VISIBLE);
                        flagsFooterView.setVisibility(View.GONE);
                    } else {
                        noItemsView.setVisibility(View.GONE);
                        flagsFooterView.setVisibility(View.VISIBLE);
                    }

                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Recycles convertView when possible and fills a row's fields from the entry at this
         * adapter position. Any NullPointerException or IndexOutOfBoundsException while filling it
         * is swallowed, and the row is returned partly filled.
         */
        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = getLayoutInflater();

                view = vi.inflate(R.layout.short_link_library_item, parent,
                        false);
            }
            try {
                // Rows alternate colors by on-screen position: even positions such as 0 and 2 get
                // evenRowColor, odd ones get oddRowColor. This is re-applied on every call because
                // recycled views carry the previous row's color.
                if (oddRowColor != -1 && evenRowColor != -1) {
                    if (position % 2 == 0) {
                        // even
                        view.setBackgroundColor(evenRowColor);
                    } else {
                        // odd
                        view.setBackgroundColor(oddRowColor);
                    }
                }

                // position is the row in the current (possibly filtered) list, not
                // ShortLinkEntry.position.
                ShortenedLink link = items.get(position).getLink();

                TextView shortUrlView = (TextView) view.findViewById(R.id.sli_shortUrl);
                TextView metaTitle = (TextView) view
                        .findViewById(R.id.sli_meta_title);

                // An empty or missing title hides the title line, so the row shows only URLs.
                if (link.getHtmlHeadTitle() == null
                        || link.getHtmlHeadTitle().equals("")) {
                    metaTitle.setVisibility(View.GONE);
                } else {
                    metaTitle.setText(link.getHtmlHeadTitle());
                    metaTitle.setVisibility(View.VISIBLE);
                }

                // The short URL is shown without its protocol prefix; the three flags select how
                // stripProtocol trims it.
                shortUrlView.setText(linkClient.stripProtocol(
                        link.getShortenedLink(), true, true, false));
                // Tags carry the entry's load-time index with a per-field prefix, so a view can be
                // traced back to its link even after filtering has moved its row.
                shortUrlView.setTag("shurl" + items.get(position).getPosition());

                TextView url = (TextView) view.findViewById(R.id.sli_url);

                url.setText(linkClient.stripProtocol(link.getOriginalLink(),
                        true, false, false));
                url.setTag("url" + items.get(position).getPosition());

                // A link that was deactivated through its delete link is drawn struck through.
                // Otherwise the flags are reset explicitly, because a recycled view may still
                // carry the strike-through.
                if (link.isDeletedByDeletionLink()) {
                    shortUrlView.setPaintFlags(url.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    shortUrlView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                }

                TextView flags = (TextView) view.findViewById(R.id.sli_flags);
                // Flag characters are shown as-is; showFlagLegend explains them in the footer.
                flags.setText(link.getFlags());
                flags.setTag("fl" + items.get(position).getPosition());

                TextView time = (TextView) view.findViewById(R.id.sli_time);
                // The timestamp is read as milliseconds since the epoch by java.util.Date.
                Date resultdate = new Date(link.getTimestamp());
                time.setText(dateFormat.format(resultdate));
                time.setTag("ts" + items.get(position).getPosition());

                // Compact mode hides the time and short URL and leaves a single title line per
                // row.
                if (preferences.getBoolean("compactList", false)) {
                    time.setVisibility(View.GONE);
                    shortUrlView.setVisibility(View.GONE);

                    // A compact row with no title would otherwise be blank, so its title line
                    // shows the stripped short URL followed by the no-title text, set in italics.
                    if (metaTitle.getVisibility() == View.GONE) {
                        metaTitle.setText(shortUrlView.getText() + " "
                                + getString(R.string.no_title));
                        // Failure while applying the italic span is ignored, leaving the plain
                        // text that was already set.
                        try {
                            SpannableString str = new SpannableString(
                                    metaTitle.getText());
                            str.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                                    str.length(), 0);
                            metaTitle.setText(str);
                        } catch (Exception e) {
                            // ignore
                        }
                        // Made visible again because the no-title check above hid it.
                        metaTitle.setVisibility(View.VISIBLE);
                    }
                    // In compact mode the title line takes the short-URL color, since it stands in
                    // for the hidden short URL line.
                    if (shortUrlColor != -1) {
                        metaTitle.setTextColor(shortUrlColor);
                    }
                }
            } catch (NullPointerException npe) {
                // ignore
            } catch (IndexOutOfBoundsException iob) {
                // ignore
            }
            return view;
        }

    }

    /**
     * Builds a comma-separated description of the collected flag letters and attaches it as a list
     * footer. Letters without a description string add nothing. The footer is only added when at
     * least one letter is recognised.
     */
    private void showFlagLegend() {
        // HashSet iteration order is unspecified, so the legend order may differ from flag order
        // in the rows.
        Iterator<String> iterator = flagSet.iterator();
        String flagText = "";
        while (iterator.hasNext()) {
            String flag = iterator.next();

            if (flag.equals("R")) {
                flagText += getString(R.string.sll_flags_description_r) + ", ";
            } else if (flag.equals("P")) {
                flagText += getString(R.string.sll_flags_description_p) + ", ";
            } else if (flag.equals("S")) {
                flagText += getString(R.string.sll_flags_description_s) + ", ";
            } else if (flag.equals("E")) {
                flagText += getString(R.string.sll_flags_description_e) + ", ";
            } else if (flag.equals("M")) {
                flagText += getString(R.string.sll_flags_description_m) + ", ";
            } else if (flag.equals("D")) {
                flagText += getString(R.string.sll_flags_description_d) + ", ";
            }
        }

        // Drops the final ", " separator; for example "A, B, " becomes "A, B".
        if (flagText.length() > 0) {
            flagText = flagText.substring(0, flagText.length() - 2);

            flagsFooterView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            // Html.fromHtml renders the small tag, so the legend appears in a reduced text size.
            flagsFooterView.setText(Html.fromHtml("<html><small>" + flagText
                    + "</small></html>"));
            // A ListView footer must be added here, after the adapter is set in onCreate, because
            // this method runs last there.
            linkListView.addFooterView(flagsFooterView);
        }
    }

    /**
     * Checks the runtime grant for external storage writes, which the restore path requires before
     * it starts.
     */
    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asynchronous: the answer arrives in onRequestPermissionsResult, which matches it by
     * writePermissionRequestCode.
     */
    private void requestWritePermission() {
        // Request a permission
        ActivityCompat.requestPermissions(this, new String[] {Manifest
                .permission.WRITE_EXTERNAL_STORAGE},
                writePermissionRequestCode);
    }

    /**
     * Restores the library from its backup and then relaunches the screen, because the lists,
     * counts and adapter here are only built in onCreate.
     */
    private void restoreBackup() {
        // Try to restore library from backup
        LinkLibrary.getInstance(getApplicationContext())
                .restoreBackup();
        // Restart activity to refresh UI
        startActivity(new Intent(ShortLinkLibraryActivity.this,
                ShortLinkLibraryActivity.class));
        // Finishing this instance prevents the old, empty screen from staying on the back stack
        // beneath the new one.
        finish();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches by comparing the chosen item's title with each action's string, matching how
        // onCreateContextMenu adds items by title with index-based ids. info.position indexes
        // links, which mirrors the rows shown, so actions also work on a filtered list.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        String menuItemTitle = item.getTitle().toString();
        if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_copy_shortlink))) {
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // Uses the deprecated text ClipboardManager, which stores the short URL as plain text.
            clipboard.setText(links.get(info.position).getLink()
                    .getShortenedLink());
            Toast.makeText(
                    getApplicationContext(),
                    links.get(info.position).getLink().getShortenedLink()
                            + " "
                            + getApplicationContext().getString(
                            R.string.copied_to_clipboard),
                    Toast.LENGTH_LONG).show();
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_open_shortlink))) {
            // The short URL is converted by toHttps before being handed to whatever app handles
            // ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkClient
                    .toHttps(links.get(info.position).getLink()
                            .getShortenedLink()))));
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_open_deletelink))) {
            // Asks for confirmation first, since calling the delete link deactivates the short
            // link.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the Yes button triggers the request; No just closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            String deleteResult = linkClient.deleteLink(links.get(info.position)
                                    .getLink().getDeleteLink());
                            // Both a successful deletion and an already-inactive link set the
                            // library flag for this short URL, after which the row redraws struck
                            // through. Only the toast differs.
                            if (deleteResult.equals("DELETELINK_SHORTLINK_DELETED")) {
                                LinkLibrary
                                        .getInstance(
                                                getApplicationContext())
                                        .setFlag(links
                                                .get(info.position)
                                                .getLink()
                                                .getShortenedLink(),
                                                true);

                                linkAdapter.notifyDataSetChanged();
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.open_delete_link_success,
                                        Toast.LENGTH_LONG).show();
                            } else if (deleteResult
                                    .equals("DELETELINK_NO_ACTIVE_SHORTLINK_FOUND")) {
                                LinkLibrary
                                        .getInstance(
                                                getApplicationContext())
                                        .setFlag(links
                                                .get(info.position)
                                                .getLink()
                                                .getShortenedLink(),
                                                true);
                                linkAdapter.notifyDataSetChanged();
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.open_delete_link_already_deactivated,
                                        Toast.LENGTH_LONG).show();
                            } else if (deleteResult.equals("NETWORK_ERROR")) {
                                // Network and general errors leave the library unchanged and only
                                // report failure. Any other result string produces no feedback at
                                // all.
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.general_or_network_failure,
                                        Toast.LENGTH_LONG).show();
                            } else if (deleteResult.equals("ERROR")) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.error_occured,
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }

                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_open_delete_link)
                    .setPositiveButton(R.string.confirm_open_delete_link_yes,
                            dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_copy_deletelink))) {
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboard.setText(links.get(info.position).getLink()
                    .getDeleteLink());
            Toast.makeText(
                    getApplicationContext(),
                    links.get(info.position).getLink().getDeleteLink() + " "
                            + getApplicationContext().getString(
                            R.string.copied_to_clipboard), Toast.LENGTH_LONG)
                    .show();
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_remove_shortlink))) {
            // The link is removed from the persistent library first, by its short URL, and then
            // from both in-memory lists.
            LinkLibrary.getInstance(getApplicationContext()).remove(
                    links.get(info.position).getLink().getShortenedLink());
            // Removing the last shown entry restarts the activity, which rebuilds both lists from
            // the library and shows the empty state. The entry also leaves allLinks, which holds
            // entries of its own, and the rows are drawn from links again.
            ShortenedLink removed = links.remove(info.position).getLink();
            // Entries in allLinks are matched by identity of their ShortenedLink object, which
            // both lists share for the same link, and not by position, because positions differ
            // once a filter is applied.
            for (Iterator<ShortLinkEntry> iterator = allLinks.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getLink() == removed) {
                    iterator.remove();
                }
            }
            // items may still point to a filtered list that contains the removed entry, so the
            // adapter is pointed back at links before redrawing.
            linkAdapter.items = links;
            linkAdapter.notifyDataSetChanged();
            // Removals here do not update storedLinkCount, so the next onResume after one also
            // relaunches the screen.
            if (links.size() == 0) {
                // List is empty, renew activity
                startActivity(new Intent(ShortLinkLibraryActivity.this,
                        ShortLinkLibraryActivity.class));
                finish();
            }
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_copy_password))) {
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboard.setText(links.get(info.position).getLink()
                    .getPassword());
            Toast.makeText(
                    getApplicationContext(),
                    links.get(info.position).getLink().getPassword()
                            + " "
                            + getApplicationContext().getString(
                            R.string.copied_to_clipboard),
                    Toast.LENGTH_LONG).show();
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_share_shortlink))) {
            // Sharing is delegated to UrlShortener.shareLink with the whole link object.
            linkClient.shareLink(links.get(info.position).getLink());
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_title_add))
                || menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_title_edit))) {
            // Same dialog whether the title is being added or edited; the dialog title is picked
            // by whether the link already has one, the same way the context menu labels the item.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            final EditText text = new EditText(this);

            String titleText = getApplicationContext().getString(R.string.linklist_context_menu_title_add);
            if ((links.get(info.position).getLink().getHtmlHeadTitle() != null)
                    && (links.get(info.position).getLink()
                    .getHtmlHeadTitle().length() > 0)) {
                titleText = getApplicationContext().getString(R.string.linklist_context_menu_title_edit);
            }
            // setCancelable(false) means Back and outside taps do not close it, so the user must
            // pick OK or Cancel.
            alert.setCancelable(false)
                    .setTitle(titleText)
                    .setMessage(R.string.shortlink_info_add_title_desc)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // The entry is trimmed, and an empty value is still passed to
                                    // updateLink.
                                    String value = text.getText().toString().trim();
                                    LinkLibrary.getInstance(getApplicationContext()).updateLink(links.get(info.position)
                                            .getLink(), value, false, false, true);
                                    // Redraw so the row shows the updated title, or hides the
                                    // title line if it is now empty.
                                    linkAdapter.notifyDataSetChanged();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });

            // The text field starts with the current title so an edit begins from it, or empty
            // when there is none.
            if ((links.get(info.position).getLink().getHtmlHeadTitle() != null) && (links.get(info.position).getLink().getHtmlHeadTitle().length() > 0)) {
                text.setText(links.get(info.position).getLink().getHtmlHeadTitle());
            } else {
                text.setText("");
            }

            AlertDialog dialog = alert.create();
            // The EditText is attached to the created dialog instead of the builder.
            dialog.setView(text);
            dialog.show();
        } else if (menuItemTitle.equals(getApplicationContext().getString(
                R.string.linklist_context_menu_get_qr_code))) {
            // Opens the link's QR-code URL, converted with toHttps, in whatever app handles
            // ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkClient
                    .toHttps(links.get(info.position).getLink()
                            .getQrCodeLink()))));
        }

        // Always reports the item as handled, even when its title matches none of the branches.
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Requests a fade for the transition into this screen, which is also what the
        // self-relaunches use.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        // The dark theme must be chosen before super.onCreate and setContentView, so the inflated
        // layout and the color attributes resolved below come from it.
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Set theme colors based on 'useDarkColors' settings value
        if (preferences.getBoolean("useDarkColors", false)) {
            setTheme(R.style.AppBaseThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_short_link_library);
        setTitle(R.string.title_activity_short_link_library);
        // Set from creation on; onStart and onResume set it again after onPause has cleared it.
        UrlShortenerService.monitoringPaused = true;
        linkClient = new UrlShortener(getApplicationContext());

        noItemsView = (TextView) findViewById(R.id.sll_no_items);
        linkListView = (ListView) findViewById(R.id.sll_shortLinkLibraryListView);

        backupFoundView = (TextView) findViewById(R.id.sll_backup_found);
        restoreBackupButton = (Button) findViewById(R.id.sll_button_restore_backup);

        // One TypedValue is reused for each lookup; with resolveRefs true, data holds the final
        // color value of the attribute.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorLinkListColorOdd, typedValue, true);
        oddRowColor = typedValue.data;

        getTheme().resolveAttribute(R.attr.colorLinkListColorEven, typedValue, true);
        evenRowColor = typedValue.data;

        getTheme().resolveAttribute(R.attr.colorLinkListShortUrl, typedValue, true);
        shortUrlColor = typedValue.data;

        // Baseline for onResume's change check.
        storedLinkCount = LinkLibrary.getInstance(getApplicationContext())
                .size();
        flagSet = new HashSet<String>();

        // Converts 15dp to pixels for the footer's vertical padding; at a density of 2.0 this
        // gives 30, and the cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
                        .getDisplayMetrics());
        flagsFooterView = new TextView(getApplicationContext());
        // If the URL color cannot be resolved, the footer keeps the TextView's default text color.
        try {
            getTheme().resolveAttribute(R.attr.colorLinkListUrl, typedValue, true);
            flagsFooterView.setTextColor(typedValue.data);
        } catch (Exception e) {
            // ignore
        }
        flagsFooterView.setPadding(0, padding, 0, padding);

        // Enables the Up arrow, which onOptionsItemSelected handles.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Empty library: only the empty state and, if available, the restore option are shown.
        // links, allLinks and linkAdapter stay null in this branch.
        if (LinkLibrary.getInstance(getApplicationContext()).size() == 0) {
            noItemsView.setVisibility(View.VISIBLE);
            linkListView.setVisibility(View.GONE);

            if (LinkLibrary.getInstance(getApplicationContext()).hasBackup()) {
                // A backup to restore from was found
                // Show restore option to user, if he/she wants to restore the
                // data!
                restoreBackupButton.setVisibility(View.VISIBLE);
                backupFoundView.setVisibility(View.VISIBLE);

                // Restoring needs write access. Without it, the permission is requested first and
                // the restore continues in onRequestPermissionsResult.
                restoreBackupButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (hasWritePermission()) {
                            // App has write permission, process restore
                            restoreBackup();
                        } else {
                            // Show UI to request write permission to allow the
                            // app to restore the user's backup
                            requestWritePermission();
                        }
                    }
                });
            }
        } else {
            noItemsView.setVisibility(View.GONE);
            linkListView.setVisibility(View.VISIBLE);
            links = new ArrayList<ShortLinkEntry>();
            allLinks = new ArrayList<ShortLinkEntry>();
            // The sort order comes from the "list_sorting" preference, defaulting to "list-asc".
            HashMap<String, ShortenedLink> sortedLinks = LinkLibrary.getInstance(
                    getApplicationContext()).sortedLinks(
                    preferences.getString("list_sorting", "list-asc")); // default
            List<String> mapKeys = new ArrayList<String>(sortedLinks.keySet());
            ShortenedLink link;
            int pos = 0;
            // Keys are walked from last to first, so rows appear in the reverse of the map's key
            // iteration order. pos counts up from 0, giving each entry its row index at load time.
            for (int i = mapKeys.size() - 1; i >= 0; --i) {
                // Each link is fetched from the library's own map by key rather than from the
                // sorted map.
                link = LinkLibrary.getInstance(getApplicationContext())
                        .getLinks().get(mapKeys.get(i));

                // links and allLinks get separate entry objects that share one ShortenedLink, so a
                // filter that clears links leaves allLinks intact.
                links.add(pos, new ShortLinkEntry(pos, link));
                allLinks.add(pos, new ShortLinkEntry(pos, link));

                ++pos;

                // Flag letters are collected only while fewer than six distinct ones have been
                // seen. The check runs once per link, so one link with several flags can add more
                // than one.
                if (link.getFlags().length() > 0 && flagSet.size() < 6) {
                    for (int j = 0; j < link.getFlags().length(); ++j) {
                        flagSet.add("" + link.getFlags().charAt(j));
                    }
                }
            }

            // The adapter takes links itself as its backing list, which lets the filter and the
            // context actions share the same list.
            linkAdapter = new LinkListAdapter(getApplicationContext(), links);
            linkListView.setAdapter(linkAdapter);
            linkListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                final View view, int position, long id) {
                            try {
                                // For an ArrayAdapter, id equals the row position, so this reads
                                // the tapped row from links, which matches what is shown.
                                ShortenedLink clickedLink = links
                                        .get((int) id)
                                        .getLink();
                                Intent i = new Intent(
                                        ShortLinkLibraryActivity.this,
                                        ShortLinkLibraryShortLinkActivity.class);
                                i.putExtra("LIBRARY_INPUT_SHORT_URL",
                                        clickedLink.getShortenedLink());
                                // Opens the detail screen for the tapped short URL, passed as the
                                // LIBRARY_INPUT_SHORT_URL extra. Returning here runs onResume,
                                // which reloads the screen if the library size changed.
                                startActivityForResult(i, 0);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // ignore
                            }
                        }
                    });

            // Registers the list so a long press calls onCreateContextMenu.
            registerForContextMenu(linkListView);

            // Runs after setAdapter, so the legend footer is added once the list has its adapter.
            showFlagLegend();
        }
    }

    /**
     * Builds the long-press menu for one row, with items that depend on the link's state. A
     * deactivated link offers only remove and title. A link without a delete link gets open,
     * share, copy, title, QR code, remove, plus copy password when it has one. A link with a
     * delete link also gets open and copy delete link; with a password, copy password takes the QR
     * code's place.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        String[] menuItems = null;
        // Only the link list view gets a menu; for any other view nothing is added.
        int id = v.getId();
        try {
            try {
                if (id == R.id.sll_shortLinkLibraryListView) {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
                    ShortenedLink link = links.get(
                            info.position).getLink();
                    String shortLink = link.getShortenedLink();
                    menu.setHeaderTitle(shortLink);

                    // The title item reads "add" or "edit" depending on whether the link has a
                    // title, and onContextItemSelected accepts either string.
                    String title = getApplicationContext().getString(R.string.linklist_context_menu_title_add);
                    if ((link.getHtmlHeadTitle() != null) && (link.getHtmlHeadTitle().length() > 0)) {
                        title = getApplicationContext().getString(R.string.linklist_context_menu_title_edit);
                    }

                    if (link.getDeleteLink() == null || link.isDeletedByDeletionLink()) {
                        if (!link.isDeletedByDeletionLink()) {
                            if (link.getPassword() != null) {
                                menuItems = new String[]{
                                        getApplicationContext()
                                                .getString(
                                                        R.string.linklist_context_menu_open_shortlink),
                                        getApplicationContext().getString(R.string.linklist_context_menu_share_shortlink),
                                        getApplicationContext()
                                                .getString(
                                                        R.string.linklist_context_menu_copy_shortlink),
                                        title,
                                        getApplicationContext().getString(R.string.linklist_context_menu_get_qr_code),
                                        getApplicationContext().getString(R.string.linklist_context_menu_copy_password),
                                        getApplicationContext().getString(R.string.linklist_context_menu_remove_shortlink)
                                };
                            } else {
                                menuItems = new String[]{
                                        getApplicationContext()
                                                .getString(
                                                        R.string.linklist_context_menu_open_shortlink),
                                        getApplicationContext().getString(R.string.linklist_context_menu_share_shortlink),
                                        getApplicationContext()
                                                .getString(
                                                        R.string.linklist_context_menu_copy_shortlink),
                                        title,
                                        getApplicationContext().getString(R.string.linklist_context_menu_get_qr_code),
                                        getApplicationContext().getString(R.string.linklist_context_menu_remove_shortlink)
                                };
                            }
                        } else {
                            menuItems = new String[]{
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_remove_shortlink),
                                    title
                            };
                        }
                    } else {
                        if (link.getPassword() != null) {
                            menuItems = new String[]{
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_open_shortlink),
                                    getApplicationContext().getString(R.string.linklist_context_menu_share_shortlink),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_copy_shortlink),
                                    title,
                                    getApplicationContext().getString(R.string.linklist_context_menu_copy_password),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_open_deletelink),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_copy_deletelink),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_remove_shortlink)
                            };
                        } else {
                            menuItems = new String[]{
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_open_shortlink),
                                    getApplicationContext().getString(R.string.linklist_context_menu_share_shortlink),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_copy_shortlink),
                                    title,
                                    getApplicationContext().getString(R.string.linklist_context_menu_get_qr_code),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_open_deletelink),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_copy_deletelink),
                                    getApplicationContext()
                                            .getString(
                                                    R.string.linklist_context_menu_remove_shortlink)
                            };
                        }
                    }

                    // Each item's id and order are its array index, but onContextItemSelected
                    // dispatches on the title text, so the index carries no meaning there.
                    for (int i = 0; i < menuItems.length; i++) {
                        menu.add(Menu.NONE, i, i, menuItems[i]);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // ignore
            }
        } catch (NullPointerException e) {
            // An index error (a row no longer in links) silently produces no menu, while a null
            // reference is written to ErrorLog instead.
            ErrorLog.getInstance(getApplicationContext()).logError(e);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Below API level 11 the search menu is skipped and only the default options menu is
        // built.
        if (Build.VERSION.SDK_INT < 11) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.activity_short_link_library, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search widget is the action view of the sll_searchicon item, and it is linked to
        // this activity's searchable configuration.
        SearchView searchView = (SearchView) menu
                .findItem(R.id.sll_searchicon).getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchQueryListener());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the Up/Home button is handled here; it returns to UrlShortenerActivity through
     * NavUtils.navigateUpTo. All other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                intent = new Intent(this, UrlShortenerActivity.class);
                NavUtils.navigateUpTo(this, intent);
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Clears the flag whenever this screen leaves the foreground.
        super.onPause();
        UrlShortenerService.monitoringPaused = false;
    }

    /**
     * Completes a restore once write access is granted. A denial, an empty result array, or any
     * other request code produces the failure toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our original WRITE_EXTERNAL_STORAGE request and it was granted
        if (requestCode == writePermissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted, proceed
            restoreBackup();
        } else {
            // Permission not granted, notify that the restore failed
            Toast.makeText(this, R.string.operation_failed_no_write_access_restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // Runs both after creation and when returning from the detail screen or other apps.
        super.onResume();
        UrlShortenerService.monitoringPaused = true;
        // A different library size means links were added or removed elsewhere, so the screen is
        // relaunched to rebuild both lists and the legend.
        if (LinkLibrary.getInstance(getApplicationContext()).size() != storedLinkCount) {
            // Something in the list has been changed,
            // reload activity and UI!
            startActivity(new Intent(ShortLinkLibraryActivity.this,
                    ShortLinkLibraryActivity.class));
            finish();
        } else if (linkAdapter != null) {
            // Same size: rows are only redrawn, which picks up in-place changes such as edited
            // titles or flags on the same link objects.
            linkAdapter.notifyDataSetChanged();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Sets the flag again when the screen becomes visible after being stopped.
        super.onStart();
        UrlShortenerService.monitoringPaused = true;
    }
}
