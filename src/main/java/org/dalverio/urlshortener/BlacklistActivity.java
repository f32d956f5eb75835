/*
 * Shows the blacklist rules held by the BlacklistManager singleton as a list sorted by title, and
 * lets the user add, edit, rename, activate, deactivate and delete them, or restore a backup when
 * no rules exist. The entries list and the manager's rules stay in step by hand: each change goes
 * to the manager first, then the matching entry is changed and the adapter is notified. When the
 * list goes from empty to one rule, or from one rule to empty, or the manager reports an outside
 * change, the activity starts a new copy of itself and finishes, so onCreate rebuilds the views. A
 * TextWatcher on the add-rule URL field removes a stray space left next to pasted text, using
 * three-slot histories of edits kept in fields. UrlShortenerService.monitoringPaused is set true
 * in onCreate, onStart and onResume and set false in onPause.
 */
package org.dalverio.urlshortener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class BlacklistActivity extends Activity implements BlacklistCallback {

    /**
     * Pairs a rule with the list size at the time it was added. Ordering uses only the rule
     * titles, so the stored position is not updated by sorting and is not a row index.
     */
    private class RuleEntry implements Comparable {

        public BlacklistRule rule;
        /**
         * Set to entries.size() when the entry is added, so it records insertion order only.
         */
        public int position;

        public RuleEntry(int position, BlacklistRule rule) {
            this.position = position;
            this.rule = rule;
        }

        /**
         * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because upper-case
         * letters have lower char values. A null title throws a NullPointerException.
         */
        public int compareByTitle(RuleEntry other) {
            return (this.rule.getTitle().compareTo(other.getRule().getTitle()));
        }

        public BlacklistRule getRule() {
            return (this.rule);
        }

        /**
         * Collections.sort calls this; the cast throws ClassCastException if it is handed anything
         * but a RuleEntry.
         */
        @Override
        public int compareTo(Object other) {
            return (this.compareByTitle((RuleEntry)other));
        }

    }

    /**
     * Backed directly by the activity's entries list, so a row position equals an index into
     * entries and changes to that list show after notifyDataSetChanged.
     */
    private class RuleAdapter extends ArrayAdapter<RuleEntry> {

        private ArrayList<RuleEntry> rules;

        public RuleAdapter(Context context, ArrayList<RuleEntry> rules) {
            super(context, R.layout.blacklist_rule_item, rules);
            this.rules = rules;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when the ListView has no recycled row to hand over.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.blacklist_rule_item, parent, false);
            }

            // The rule is final so the checkbox listener below changes the rule shown in this row,
            // not the one a recycled row showed earlier.
            final BlacklistRule rule = this.rules.get(position).getRule();
            ((TextView)convertView.findViewById(R.id.bri_rule_title)).setText(rule.getTitle());
            ((TextView)convertView.findViewById(R.id.bri_rule_rule)).setText(rule.getRule());
            CheckBox active = (CheckBox)convertView.findViewById(R.id.bri_rule_active);
            // A reused row still holds the listener of its previous rule, which must not fire here.
            active.setOnCheckedChangeListener(null);
            active.setChecked(rule.isActive());
            // Toggling the checkbox changes only the rule object, so saveRules must follow to
            // store the change through the manager.
            active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    rule.setActive(isChecked);
                    BlacklistManager.getInstance(getApplicationContext()).saveRules();
                }
            });
            return(convertView);
        }

    }

    // Length of the URL input before and after the latest change.
    // The value -1 signals that no change has been recorded yet.
    private int previousLength = -1;
    private int currentLength = -1;

    // Whether each of the last three edits added more than one
    // character at once, which is taken as a paste.
    private boolean[] spaceFlags = new boolean[]{false, false, false};
    // Cursor positions after the last three edits that added text
    private int[] spaceIndices = new int[]{-1, -1, -1};

    // Times in milliseconds of the last three edits that added text.
    // Reset when text is removed.
    private long[] editTimes = new long[]{-1, -1, -1};

    // This is set while the TextWatcher changes the text of the
    // EditText itself, so that change is ignored.
    private boolean suppressWatcher = false;

    // This holds the last three states the "add rule" EditText is in
    private String[] textHistory = new String[]{"", "", ""};

    // Start index of the latest change, as passed to beforeTextChanged
    private int changeStart = -1;

    private Button helpButton;
    private Button addRuleButton;
    private Button restoreBackupButton;
    /**
     * Used to check URLs in the add-rule dialog and to count spaces in the paste handling of the
     * URL field.
     */
    private UrlShortener urlChecker;
    private ListView listView;
    private TextView noItemsView;
    private TextView backupFoundView;
    private RuleAdapter adapter;
    /**
     * Sorted by title and shared with the adapter, so its indices match list positions and
     * context-menu positions.
     */
    private ArrayList<RuleEntry> entries;
    private int ruleCount;
    /**
     * Matched in onRequestPermissionsResult to tell the result of the write-permission request
     * apart from other results.
     */
    private final int permissionRequestCode = 324634;

    // TRUE if application may write to the SD card, FALSE if not
    private boolean hasWritePermission() {
        return(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    // Requests permission to write to the SD card
    private void requestWritePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    /**
     * After the manager restores the backup, a fresh copy of the activity is started and this one
     * finished, so the list is rebuilt from the restored rules.
     */
    private void restoreBackup() {
        BlacklistManager.getInstance(this.getApplicationContext()).restoreBackup();
        startActivity(new Intent(this, BlacklistActivity.class));
        BlacklistActivity.this.finish();
    }

    /**
     * Items are told apart by comparing their titles with the localized strings, not by item id,
     * because onCreateContextMenu gives id 0 to either "activate" or "deactivate" depending on the
     * rule's state.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is an index into entries, because the adapter is backed by that list.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        String title = item.getTitle().toString();
        if (title.equals(this.getApplicationContext().getString(R.string.ab_context_delete))) {
            // The rule is removed from the manager by title before the entry is removed from the
            // list, since the title is read through the entry.
            BlacklistManager.getInstance(getApplicationContext()).removeRule(this.entries.get(menuInfo.position).getRule().getTitle());
            entries.remove(menuInfo.position);
            adapter.notifyDataSetChanged();
            if (entries.size() == 0) {
                // Reload the activity to show the view for an empty list
                startActivity(new Intent(this, BlacklistActivity.class));
                BlacklistActivity.this.finish();
            }
        } else if (title.equals(this.getApplicationContext().getString(R.string.ab_context_activate))) {
            // Activate and deactivate change the rule object, save all rules, and redraw so the
            // row checkbox shows the new state.
            this.entries.get(menuInfo.position).getRule().setActive(true);
            BlacklistManager.getInstance(getApplicationContext()).saveRules();
            adapter.notifyDataSetChanged();
        } else if (title.equals(this.getApplicationContext().getString(R.string.ab_context_deactivate))) {
            this.entries.get(menuInfo.position).getRule().setActive(false);
            BlacklistManager.getInstance(getApplicationContext()).saveRules();
            adapter.notifyDataSetChanged();
        } else if (title.equals(this.getApplicationContext().getString(R.string.ab_context_rename))) {
            // Holds the current title as the default text; the dialog reads it when OK is pressed.
            final EditText input = new EditText(this.getApplicationContext());
            final RuleEntry entry = this.entries.get(menuInfo.position);
            input.setText(entry.getRule().getTitle());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ab_context_rename)
                    .setMessage(R.string.abr_enter_new_name)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = input.getText().toString();
                            // An unchanged name does nothing; a name that is empty after trimming,
                            // such as "   ", or one the manager already has is refused with a
                            // toast.
                            if (!newName.equals(entry.getRule().getTitle())) {
                                if (newName.trim().length() == 0) {
                                    Toast.makeText(BlacklistActivity.this.getApplicationContext(), R.string.abr_empty_name_entered, Toast.LENGTH_LONG).show();
                                } else if (BlacklistManager.getInstance(BlacklistActivity.this.getApplicationContext()).nameExists(newName)) {
                                    Toast.makeText(BlacklistActivity.this.getApplicationContext(), R.string.abr_there_is_already_a_rule_with_this_name, Toast.LENGTH_LONG).show();
                                } else {
                                    // The rename goes through the manager; the sort after it only
                                    // reorders the list if that call changes the title of the same
                                    // rule object the entry holds.
                                    BlacklistManager.getInstance(BlacklistActivity.this.getApplicationContext()).renameRule(entry.getRule().getTitle(), newName);
                                    Collections.sort(entries);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
        // Returns true for every item, so the selection is treated as handled even when no title
        // matched.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set dark theme if this is chosen in the preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // setTheme must come before super.onCreate and setContentView, or the views would be
        // inflated with the default theme.
        if (preferences.getBoolean("useDarkColors", false)) {
            this.setTheme(R.style.AppBaseThemeDark);
        }

        super.onCreate(savedInstanceState);
        this.setTitle(R.string.title_activity_blacklist);
        this.setContentView(R.layout.activity_blacklist);
        // Set while this screen is created; onPause sets it back to false and onStart and onResume
        // set it true again.
        UrlShortenerService.monitoringPaused = true;

        // Created with the application context and kept for the life of the activity.
        this.urlChecker = new UrlShortener(this.getApplicationContext());

        // Enable back button in action bar
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        this.noItemsView = (TextView)this.findViewById(R.id.ab_no_items);
        this.listView = (ListView)this.findViewById(R.id.ab_blacklistListview);
        this.backupFoundView = (TextView)this.findViewById(R.id.ab_backup_found);
        this.restoreBackupButton = (Button)this.findViewById(R.id.ab_button_restore_backup);

        this.addRuleButton = (Button)this.findViewById(R.id.ab_button_add_rule);

        this.helpButton = (Button)this.findViewById(R.id.ab_button_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(BlacklistActivity.this);
                dialog.setContentView(R.layout.tutorial_blacklist);
                dialog.setTitle(R.string.tutbl_headline);

                final Button buttonClose = (Button)dialog.findViewById(R.id.tutbl_close);
                TextView text = (TextView)dialog.findViewById(R.id.tutbl_text);
                text.setText(Html.fromHtml(BlacklistActivity.this.getString(R.string.tutbl_text)));

                buttonClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        this.addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(BlacklistActivity.this);
                dialog.setContentView(R.layout.add_blacklist_rule_dialog);
                dialog.setTitle(R.string.ab_new_blacklist_entry);

                final Button discardButton = (Button)dialog.findViewById(R.id.abr_discard);
                final Button okButton = (Button)dialog.findViewById(R.id.abr_ok);
                final Spinner spinner = (Spinner)dialog.findViewById(R.id.abr_choose_rule);
                final EditText urlInput = (EditText)dialog.findViewById(R.id.abr_et_url);
                // Each change to the URL field runs beforeTextChanged, which records where the
                // change starts, then afterTextChanged, which updates the histories and may remove
                // one space by writing the text back.
                urlInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                        // Stored so afterTextChanged can look at the character just before the
                        // inserted text.
                        changeStart = start;
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The text history moves on even for the watcher's own change, so
                        // textHistory[2] always holds the text from two changes back, own changes
                        // included.
                        textHistory[2] = textHistory[1];
                        textHistory[1] = textHistory[0];
                        textHistory[0] = urlInput.getText().toString();

                        // Ignore the change made by this watcher itself
                        if (suppressWatcher) {
                            return;
                        }
                        try {
                            // Both fields start at -1, so the first edit always counts as text
                            // added; a first edit of one character gives 1 > -1 + 1 and is taken
                            // as a paste.
                            previousLength = currentLength;
                            currentLength = textHistory[0].length();

                            // Text was added
                            if (currentLength > previousLength) {
                                // Times are kept only for edits that add text; the 50 ms checks
                                // below compare this edit with the previous adding edit.
                                editTimes[2] = editTimes[1];
                                editTimes[1] = editTimes[0];
                                editTimes[0] = System.currentTimeMillis();

                                String newText = null;
                                // Defaults to the index checked just below; the later checks
                                // replace it when they remove a space somewhere else.
                                int spaceRemoved = spaceIndices[1];

                                // Remove a space at the cursor position of two edits ago
                                // if it directly follows a paste.
                                if (currentLength > spaceIndices[1] + 1 && spaceIndices[1] > -1 && textHistory[0].charAt(spaceIndices[1]) == ' ' && spaceFlags[2] && editTimes[0] - editTimes[1] < 50) {
                                    newText = textHistory[0].substring(0, spaceIndices[1]) + textHistory[0].substring(spaceIndices[1] + 1, textHistory[0].length());
                                }

                                // Moves the histories on one slot before this edit is recorded in
                                // slot 0, so slot 1 becomes the previous adding edit and slot 2
                                // the one before it.
                                spaceFlags[2] = spaceFlags[1];
                                spaceFlags[1] = spaceFlags[0];
                                spaceIndices[2] = spaceIndices[1];
                                spaceIndices[1] = spaceIndices[0];
                                // The cursor after the edit; for typing or pasting this is the end
                                // of the inserted text.
                                spaceIndices[0] = urlInput.getSelectionStart();
                                // More than one character added at once is taken as a paste
                                if (currentLength > 0 && currentLength > previousLength + 1) {
                                    spaceFlags[0] = true;
                                } else {
                                    spaceFlags[0] = false;
                                }
                                // An index of -1 or one past the end of the text makes charAt
                                // throw; this check is then skipped, and any text already set by
                                // the first check stays.
                                try {
                                    // Remove a space at the cursor position of three edits ago
                                    // if this edit is a paste after two single-character edits.
                                    if (spaceFlags[0] && !spaceFlags[1] && !spaceFlags[2] && spaceIndices[0] > spaceIndices[2] && textHistory[0].charAt(spaceIndices[2]) == ' ' && editTimes[0] - editTimes[1] < 50) {
                                        spaceRemoved = spaceIndices[2];
                                        newText = textHistory[0].substring(0, spaceIndices[2]) + textHistory[0].substring(spaceIndices[2] + 1, textHistory[0].length());
                                    }
                                } catch (IndexOutOfBoundsException e) {}
                                // Runs only when neither index check removed a space, this edit is
                                // a paste and beforeTextChanged has recorded a start.
                                if (newText == null && spaceFlags[0] && changeStart > -1) {
                                    // Compares against textHistory[2], the text two changes back,
                                    // so a paste that brings spaces with it counts as adding
                                    // spaces.
                                    int occurrencesCurrent = urlChecker.countOccurrences(textHistory[0], " ");
                                    int occurrencesOldest = urlChecker.countOccurrences(textHistory[2], " ");
                                    // The pasted text added spaces
                                    if (occurrencesCurrent > occurrencesOldest) {
                                        // If the character at the index before the start
                                        // of the edit is a space, it is removed.
                                        if (editTimes[0] - editTimes[1] < 50) {
                                            // Example: "abc" gets a typed space, giving "abc ",
                                            // then "def" is pasted at index 4 within 50 ms; the
                                            // character at index 3 is a space, so the text becomes
                                            // "abcdef". With a start of 0 the index -1 throws, and
                                            // the outer catch logs it.
                                            if (textHistory[0].charAt(changeStart - 1) == ' ') {
                                                newText = textHistory[0].substring(0, changeStart - 1) + textHistory[0].substring(changeStart, textHistory[0].length());
                                                spaceRemoved = changeStart - 1;
                                            }
                                        }
                                    }
                                }
                                if (newText != null) {
                                    // setText calls this watcher again at once; the flag makes
                                    // that call update only textHistory and return.
                                    suppressWatcher = true;
                                    // Lowers the length by one so it matches the text written back
                                    // below, and the next edit's length comparison is correct.
                                    currentLength--;
                                    // Remember the position of the cursor
                                    int position = urlInput.getSelectionStart();

                                    // Recorded positions behind the removed space
                                    // move one character to the left.
                                    if (spaceIndices[0] >= spaceRemoved) {
                                        spaceIndices[0]--;
                                    }
                                    if (spaceIndices[1] >= spaceRemoved) {
                                        spaceIndices[1]--;
                                    }
                                    if (spaceIndices[2] >= spaceRemoved) {
                                        spaceIndices[2]--;
                                    }
                                    // Writing the text back moves the cursor, so the position read
                                    // before it is used to put the cursor back, one place left to
                                    // allow for the removed space.
                                    urlInput.setText(newText);
                                    // Reset the cursor to the position it was before
                                    urlInput.setSelection(position - 1);
                                    suppressWatcher = false;
                                }
                            } else if (currentLength < previousLength) {
                                // If a character was removed, reset the time measuring
                                editTimes = new long[]{-1, -1, -1};
                                // Reset the paste flags
                                spaceFlags = new boolean[]{false, false, false};
                            }
                        } catch (Exception e) {
                            // Any exception from the paste handling is logged, and the field keeps
                            // the text as the user left it.
                            ErrorLog.getInstance(getApplicationContext()).logError(e);
                        }
                    }
                });

                // The spinner position picks the rule type in this order: 0 this URL, 1 domain, 2
                // domain with subdomains, 3 user-defined rule; the OK handler depends on these
                // indices.
                final ArrayList<String> ruleTypes = new ArrayList<String>();
                ruleTypes.add(BlacklistActivity.this.getString(R.string.atb_this_url));
                ruleTypes.add(BlacklistActivity.this.getString(R.string.atb_domain));
                ruleTypes.add(BlacklistActivity.this.getString(R.string.atb_domain_subdomains));
                ruleTypes.add(BlacklistActivity.this.getString(R.string.atb_userdefined_rule));

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(BlacklistActivity.this, android.R.layout.simple_spinner_item, ruleTypes);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Set last, so this layout, not the one on the line above, is used for the
                // drop-down rows.
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_no_truncate);
                spinner.setAdapter(spinnerAdapter);
                spinner.setPrompt(BlacklistActivity.this.getString(R.string.atb_prompt));

                discardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first three types need a URL that is not blank and that isValidUrl
                        // accepts; the user-defined type may go on with an empty field.
                        if (spinner.getSelectedItemPosition() < 3) {
                            if (urlInput.getText().toString().trim().length() == 0 || !urlChecker.isValidUrl(urlInput.getText().toString())) {
                                Toast.makeText(getApplicationContext(), R.string.abr_enter_a_url, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Open the add userdefined rule view for editing a new rule
                        if (spinner.getSelectedItemPosition() == 3) {
                            if (!urlChecker.isIpAddressUrl(urlInput.getText().toString().trim())) {
                            }
                            // The user-defined type is finished in BlacklistEditRuleActivity,
                            // which gets the entered URL only if it is not blank; this activity
                            // closes and is started anew later.
                            Intent intent = new Intent(BlacklistActivity.this, BlacklistEditRuleActivity.class);
                            if (urlInput.getText().toString().trim().length() > 0) {
                                intent.putExtra("INPUT_BLACKLIST_URL", urlInput.getText().toString());
                            }
                            startActivity(intent);
                            BlacklistActivity.this.finish();
                            // Save a rule matching the URL
                        } else if (spinner.getSelectedItemPosition() == 0) {
                            // A null rule name means the manager did not create the rule, and only
                            // an error toast is shown.
                            String ruleName = BlacklistManager.getInstance(getApplicationContext()).addRuleFromUrl(urlInput.getText().toString(), false, false);
                            if (ruleName != null) {
                                Toast.makeText(getApplicationContext(), R.string.atb_created, Toast.LENGTH_LONG).show();
                                // The new rule is fetched from the manager by its returned name,
                                // then the list is sorted so the row lands in title order.
                                entries.add(new RuleEntry(entries.size(), BlacklistManager.getInstance(getApplicationContext()).getRules().get(ruleName)));
                                Collections.sort(entries);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                // A size of one means the list was empty before, when onCreate hid
                                // the ListView and showed the empty text, so the activity is
                                // restarted to show the list.
                                if (entries.size() == 1) {
                                    Intent intent = new Intent(BlacklistActivity.this, BlacklistActivity.class);
                                    startActivity(intent);
                                    BlacklistActivity.this.finish();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
                            }
                        } else if (urlChecker.isIpAddressUrl(urlInput.getText().toString().trim()) && (spinner.getSelectedItemPosition() == 1 || spinner.getSelectedItemPosition() == 2)) {
                            // Checked before the plain domain and subdomain types, so a URL that
                            // isIpAddressUrl accepts gets the same flags as the domain type even
                            // when "domain with subdomains" is selected.
                            String ruleName = BlacklistManager.getInstance(getApplicationContext()).addRuleFromUrl(urlInput.getText().toString(), true, false);
                            if (ruleName != null) {
                                Toast.makeText(getApplicationContext(), R.string.atb_created, Toast.LENGTH_LONG).show();
                                entries.add(new RuleEntry(entries.size(), BlacklistManager.getInstance(getApplicationContext()).getRules().get(ruleName)));
                                Collections.sort(entries);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                if (entries.size() == 1) {
                                    Intent intent = new Intent(BlacklistActivity.this, BlacklistActivity.class);
                                    startActivity(intent);
                                    BlacklistActivity.this.finish();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
                            }
                            // Save a rule matching the domain of the URL
                        } else if (spinner.getSelectedItemPosition() == 1) {
                            // The two boolean flags choose the rule kind: true and false for the
                            // domain only, false and true for the domain with subdomains, false
                            // and false for the exact URL.
                            String ruleName = BlacklistManager.getInstance(getApplicationContext()).addRuleFromUrl(urlInput.getText().toString(), true, false);
                            if (ruleName != null) {
                                Toast.makeText(getApplicationContext(), R.string.atb_created, Toast.LENGTH_LONG).show();
                                entries.add(new RuleEntry(entries.size(), BlacklistManager.getInstance(getApplicationContext()).getRules().get(ruleName)));
                                Collections.sort(entries);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                if (entries.size() == 1) {
                                    Intent intent = new Intent(BlacklistActivity.this, BlacklistActivity.class);
                                    startActivity(intent);
                                    BlacklistActivity.this.finish();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
                            }
                            // Save a rule matching the domain and its subdomains of the URL
                        } else if (spinner.getSelectedItemPosition() == 2) {
                            String ruleName = BlacklistManager.getInstance(getApplicationContext()).addRuleFromUrl(urlInput.getText().toString(), false, true);
                            if (ruleName != null) {
                                Toast.makeText(getApplicationContext(), R.string.atb_created, Toast.LENGTH_LONG).show();
                                entries.add(new RuleEntry(entries.size(), BlacklistManager.getInstance(getApplicationContext()).getRules().get(ruleName)));
                                Collections.sort(entries);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                if (entries.size() == 1) {
                                    Intent intent = new Intent(BlacklistActivity.this, BlacklistActivity.class);
                                    startActivity(intent);
                                    BlacklistActivity.this.finish();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                dialog.show();
            }

        });

        // Built from the manager's map keys in whatever order the map returns them, then sorted by
        // title.
        this.entries = new ArrayList<>();
        // Taken from the manager when the list is built.
        this.ruleCount = BlacklistManager.getInstance(this.getApplicationContext()).getRuleCount();
        Iterator<String> it = BlacklistManager.getInstance(this.getApplicationContext()).getRules().keySet().iterator();
        while (it.hasNext()) {
            BlacklistRule rule = BlacklistManager.getInstance(this.getApplicationContext()).getRules().get(it.next());
            this.entries.add(new RuleEntry(this.entries.size(), rule));
        }
        Collections.sort(this.entries);
        // Built with the application context, while rows are inflated with the activity's own
        // layout inflater, which uses the activity's theme.
        this.adapter = new RuleAdapter(this.getApplicationContext(), this.entries);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(BlacklistActivity.this, BlacklistEditRuleActivity.class);
                // ArrayAdapter returns the position as the row id, so casting the id gives the
                // same index into entries as the position argument.
                BlacklistRule rule = BlacklistActivity.this.entries.get((int)l).getRule();
                String title = rule.getTitle();
                intent.putExtra("INPUT_BLACKLIST_RULE_TITLE", title);
                // Changes made in the edit screen show when this activity resumes, through the
                // manager's isChangedAndReset check in onResume.
                BlacklistActivity.this.startActivityForResult(intent, 0);
            }
        });
        this.registerForContextMenu(this.listView);

        // With no rules the list is hidden and the empty text shown; adding the first rule
        // restarts the activity to swap the views back.
        if (BlacklistManager.getInstance(this.getApplicationContext()).getRules().size() == 0) {
            this.noItemsView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);

            // Restoring needs write permission to external storage; without it the button asks
            // first, and onRequestPermissionsResult restores if the permission is then granted.
            if (BlacklistManager.getInstance(this.getApplicationContext()).hasBackup()) {
                // Show button to get blacklist backup from SD card
                this.restoreBackupButton.setVisibility(View.VISIBLE);
                this.backupFoundView.setVisibility(View.VISIBLE);
                this.restoreBackupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Allowed to write to SD card
                        if (hasWritePermission()) {
                            restoreBackup();
                        } else {
                            requestWritePermission();
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the rule list gets this menu; the header shows the rule's title.
        if (view.getId()==R.id.ab_blacklistListview) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                menu.setHeaderTitle(this.entries.get(info.position).getRule().getTitle());
                String[] menuItems = null;
                // The first item matches the rule's state: "deactivate" for an active rule,
                // "activate" for an inactive one, followed by delete and rename.
                if (this.entries.get(info.position).getRule().isActive()) {
                    menuItems = new String[]{this.getApplicationContext().getString(R.string.ab_context_deactivate), this.getApplicationContext().getString(R.string.ab_context_delete), this.getApplicationContext().getString(R.string.ab_context_rename)};
                } else {
                    menuItems = new String[]{this.getApplicationContext().getString(R.string.ab_context_activate), this.getApplicationContext().getString(R.string.ab_context_delete), this.getApplicationContext().getString(R.string.ab_context_rename)};
                }
                for (int i=0;i<menuItems.length;i++) {
                    // Item ids and order are the array indices 0 to 2; onContextItemSelected
                    // matches by title instead.
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
            } catch (IndexOutOfBoundsException e) {}
        }
    }

    // Action bar button selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back button in action bar pressed
            case android.R.id.home:
                // Navigates up to SettingsActivity by an explicit intent rather than to whichever
                // screen started this one.
                Intent upIntent = new Intent(this, SettingsActivity.class);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the service's monitoring flag go back to false while this screen is not in front.
        UrlShortenerService.monitoringPaused = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Restores only when the result carries this activity's request code and the first
        // permission was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // (WRITE_EXTERNAL_STORAGE)
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted
            this.restoreBackup();
        } else {
            // A denial, an empty result or any other request code all end here and show the
            // no-write-access message.
            Toast.makeText(this, R.string.operation_failed_no_write_access_restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UrlShortenerService.monitoringPaused = true;
        // If the manager reports a change, such as one saved in the edit screen, the activity is
        // rebuilt; the call also resets the manager's change flag.
        if (BlacklistManager.getInstance(this.getApplicationContext()).isChangedAndReset()) {
            // Recreate activity to reload data in list view
            startActivity(new Intent(this, BlacklistActivity.class));
            BlacklistActivity.this.finish();
        } else if (this.adapter != null) {
            // Otherwise the rows are redrawn so titles and checkbox states show the current rule
            // objects.
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here as well as in onResume, so the flag is true again each time the activity
        // becomes visible after onPause.
        UrlShortenerService.monitoringPaused = true;
    }

}
