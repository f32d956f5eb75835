/*
 * Shows the stored details of one library short link, found by the short URL passed in the
 * "LIBRARY_INPUT_SHORT_URL" intent extra, and lets the user open, copy, share, delete or retitle
 * it. onCreate looks the link up in the LinkLibrary singleton and fills the views. It hides rows
 * whose value is unset and attaches button listeners that all capture that one final link object.
 * The lifecycle methods keep the static UrlShortenerService.monitoringPaused flag true while this
 * screen is started or resumed, and set it back to false on pause. Without the extra, the screen
 * shows only an error text.
 */
package org.dalverio.urlshortener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortLinkLibraryShortLinkActivity extends Activity implements ActionHandler {

    /**
     * Built from the application context in onCreate; the listeners use it to strip or add
     * protocols, call the delete link and share the link.
     */
    private UrlShortener linkApi;
    private Button openDeleteLinkButton, deleteFromListButton, copyDeleteLinkButton, copyShortUrlButton, copyPasswordButton, shareShortUrlButton, qrCodeButton, createEditTitleButton;
    private Button openUrlButton, openShortUrlButton;
    private TextView targetUrlView, createdTimestampView, passwordView, validityStartView, validityEndView, maxClicksView, deleteLinkView, noRefView, headlineView,
            metaTitleView;
    private TextView createdTimestampLabel, passwordLabel, validityStartLabel, validityEndLabel, maxClicksLabel, deleteLinkLabel,
    referrerLabel, metaTitleLabel;

    private TableLayout shortLinkTable;
    private SharedPreferences preferences;
    /**
     * Formats the creation timestamp with a two-digit year and minute precision, without seconds
     * or zone, in the device's default time zone; the same text is reused as the start date when
     * none is set.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceStateBundle) {

        // set animation parameters for screen transitions
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // apply stored theme (default is the light theme)
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme has to be applied before super.onCreate and setContentView, otherwise the
        // views are inflated with the default light theme.
        boolean darkTheme = preferences.getBoolean("useDarkColors", false);
        if(darkTheme)
            this.setTheme(R.style.AppBaseThemeDark);

        super.onCreate(savedInstanceStateBundle);

        setContentView(R.layout.short_link_library_short_link);

        // set service pause flag
        UrlShortenerService.monitoringPaused = true;

        // init shortener API
        linkApi = new UrlShortener(this.getApplicationContext());

        // Every lookup must come after setContentView; before it, findViewById finds no views in
        // the layout.
        headlineView = (TextView) this.findViewById(R.id.lib_shortlink_headline);
        targetUrlView = (TextView) this.findViewById(R.id.lib_shortLinkTargetUrl);
        createdTimestampView = (TextView) this.findViewById(R.id.lib_created_timestamp);
        passwordView = (TextView) this.findViewById(R.id.lib_password);
        validityStartView = (TextView) this.findViewById(R.id.lib_validity_start);
        validityEndView = (TextView) this.findViewById(R.id.lib_validity_end);
        maxClicksView = (TextView) this.findViewById(R.id.lib_maxclicks);
        deleteLinkView = (TextView) this.findViewById(R.id.lib_delete_link);
        noRefView = (TextView) this.findViewById(R.id.lib_noref);
        metaTitleView = (TextView) this.findViewById(R.id.lib_meta_title);

        openUrlButton = (Button) this.findViewById(R.id.lib_button_open_url);
        openShortUrlButton = (Button) this.findViewById(R.id.lib_button_open_short_url);
        openDeleteLinkButton = (Button) this.findViewById(R.id.lib_button_open_delete_link);
        copyDeleteLinkButton = (Button) this.findViewById(R.id.lib_button_copy_delete_link);
        shareShortUrlButton = (Button) this.findViewById(R.id.lib_button_share_short_url);
        copyShortUrlButton = (Button) this.findViewById(R.id.lib_button_copy_short_url);
        deleteFromListButton = (Button) this.findViewById(R.id.lib_button_delete_from_list);
        copyPasswordButton = (Button) this.findViewById(R.id.lib_button_copy_password);
        qrCodeButton = (Button) this.findViewById(R.id.lib_button_get_qr_code);
        createEditTitleButton = (Button) this.findViewById(R.id.lib_button_create_edit_title);

        createdTimestampLabel = (TextView) this.findViewById(R.id.lib_label_created_timestamp);
        passwordLabel = (TextView) this.findViewById(R.id.lib_label_password);
        validityStartLabel = (TextView) this.findViewById(R.id.lib_label_validity_start);
        validityEndLabel = (TextView) this.findViewById(R.id.lib_label_validity_end);
        maxClicksLabel = (TextView) this.findViewById(R.id.lib_label_maxclicks);
        deleteLinkLabel = (TextView) this.findViewById(R.id.lib_label_delete_link);
        referrerLabel = (TextView) this.findViewById(R.id.lib_label_referrer);
        metaTitleLabel = (TextView) this.findViewById(R.id.label_lib_meta_title);
        
        shortLinkTable = (TableLayout) this.findViewById(R.id.layout_table_shortlink_data);

        // show back arrow
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // only if a library short URL is present, show the details of that stored link
        if(getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().getString("LIBRARY_INPUT_SHORT_URL") != null){

            setTitle(R.string.lib_title);

            // Looks the link up in the library map, using the extra's value as the key; the same
            // extra is used later to remove the link from the library.
            final ShortenedLink shortKurzLink = LinkLibrary.getInstance(this.getApplicationContext()).
                    getLinks().get(getIntent().getExtras().getString("LIBRARY_INPUT_SHORT_URL"));

            // The headline shows the full short URL; it is struck through further down if the link
            // was deleted through its delete link.
            headlineView.setText(shortKurzLink.getShortenedLink());
            targetUrlView.setText(shortKurzLink.getOriginalLink());

            // set created timestamp
            createdTimestampView.setText(dateFormat.format(new Date(shortKurzLink.getTimestamp())));
            
            // set title button
            if(!(shortKurzLink.getHtmlHeadTitle() != null && shortKurzLink.getHtmlHeadTitle().length() > 0))
                createEditTitleButton.setText(R.string.shortlink_info_title_button_add);
            else
                createEditTitleButton.setText(R.string.shortlink_info_title_button_edit);

            // hide password element if not set
            if(shortKurzLink.getPassword() != null){
                // getPassword maps an empty string to null, so an empty stored password takes the
                // hidden branch, just like a missing one.
                passwordView.setText(shortKurzLink.getPassword());
                passwordView.setVisibility(View.VISIBLE);
                passwordLabel.setVisibility(View.VISIBLE);
                copyPasswordButton.setVisibility(View.VISIBLE);
            }
            else{
                passwordView.setVisibility(View.GONE);
                passwordLabel.setVisibility(View.GONE);
                copyPasswordButton.setVisibility(View.GONE);
            }

            // determine and display shown and hidden details
            
            if(shortKurzLink.getStartDateTime() != null){
                // getStartDateTime also returns null for an empty string, so only a non-empty
                // start value is shown as stored.
                validityStartView.setText(shortKurzLink.getStartDateTime());
                validityStartView.setVisibility(View.VISIBLE);
                validityStartLabel.setVisibility(View.VISIBLE);
            }
            else{
                // start date not set? -> set to creation timestamp
                validityStartView.setText(createdTimestampView.getText());
                
                // unless the screen is big enough: hide start date element
                // xlarge screen -> 4
                if((getResources().getConfiguration().screenLayout & 0x0f) != 0x04){
                    // screenLayout & 0x0f is the screen size class, and 4 means xlarge: a value of
                    // 0x24 gives 4 and keeps the row with the creation time as the start, while
                    // 0x13 gives 3 and hides it.
                    validityStartView.setVisibility(View.GONE);
                    validityStartLabel.setVisibility(View.GONE);
                }
            }

            if(shortKurzLink.getEndDateTime() != null){
                // The end value is shown exactly as stored, unlike the creation time, which goes
                // through the local date format.
                validityEndView.setText(shortKurzLink.getEndDateTime());
                validityEndView.setVisibility(View.VISIBLE);
                validityEndLabel.setVisibility(View.VISIBLE);
            }
            else{
                // unless the screen is big enough: hide end date element
                // xlarge screen -> 4
                validityEndView.setText(R.string.shortlink_info_valid_end_not_set);
                // Same size test as for the start date; on xlarge screens the row stays and shows
                // the "not set" text instead.
                if((getResources().getConfiguration().screenLayout & 0x0f) != 0x04){
                    validityEndView.setVisibility(View.GONE);
                    validityEndLabel.setVisibility(View.GONE);
                }
            }

            if(shortKurzLink.getMaxClicks() != null){
                // maxclicks is a nullable Integer, so null means no limit, while a value such as 5
                // is shown as "5".
                maxClicksView.setText(String.valueOf(shortKurzLink.getMaxClicks()));
                maxClicksView.setVisibility(View.VISIBLE);
                maxClicksLabel.setVisibility(View.VISIBLE);
            }
            else{
                // unless the screen is big enough: hide max clicks element
                // xlarge screen -> 4
                maxClicksView.setText(R.string.shortlink_info_max_clicks_unlimited);
                // On smaller screens the unlimited case is hidden entirely; on xlarge screens the
                // row shows the unlimited text.
                if((getResources().getConfiguration().screenLayout & 0x0f) != 0x04){
                    maxClicksView.setVisibility(View.GONE);
                    maxClicksLabel.setVisibility(View.GONE);
                }
            }

            // The delete link is shown only while it exists and the link has not been marked as
            // deleted through it; the display form comes from stripProtocol.
            if(shortKurzLink.getDeleteLink() != null && !shortKurzLink.isDeletedByDeletionLink()){
                deleteLinkView.setText(linkApi.stripProtocol(shortKurzLink.getDeleteLink(), 
                        true, false, false));
                deleteLinkView.setVisibility(View.VISIBLE);
                deleteLinkLabel.setVisibility(View.VISIBLE);
            }
            else{
                deleteLinkView.setVisibility(View.GONE);
                deleteLinkLabel.setVisibility(View.GONE);
            }

            if(shortKurzLink.isNoref()){
                noRefView.setText(R.string.yes);
            }
            else{
                noRefView.setText(R.string.no);
            }

            // if this shortlink has no delete link or has been deleted, remove some buttons
            if(shortKurzLink.getDeleteLink() == null || shortKurzLink.isDeletedByDeletionLink()){
                // This condition is the negation of the one above, so the delete-link row and its
                // two buttons always share the same visibility.
                openDeleteLinkButton.setVisibility(View.GONE);
                copyDeleteLinkButton.setVisibility(View.GONE);
            }
            
            // if meta title available -> display on screen
            if((shortKurzLink.getHtmlHeadTitle() != null && shortKurzLink.getHtmlHeadTitle().length() > 0)){
                // The title row is shown only for a non-empty title; the title dialog below
                // toggles the same two views when the title changes.
                metaTitleView.setText(shortKurzLink.getHtmlHeadTitle());
                metaTitleView.setVisibility(View.VISIBLE);
                metaTitleLabel.setVisibility(View.VISIBLE);
            }

            // attach click listeners
            openShortUrlButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // if link has maxclicks set -> show warning
                    if(shortKurzLink.getMaxClicks() != null){

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Only the positive button opens the link; the negative case
                                    // does nothing and the dialog simply closes.
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(linkApi.toHttps(shortKurzLink.getShortenedLink())));
                                    startActivity(intent);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(ShortLinkLibraryShortLinkActivity.this);
                        builder.setMessage(R.string.lib_warning_open_shortlink_with_maxclicks)
                        .setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();

                    }
                    else{
                        // no maxclicks set, open short link
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(linkApi.toHttps(shortKurzLink.getShortenedLink())));
                        startActivity(intent);
                    }
                }
            });

            // The target URL is parsed as stored, without toHttps, so it opens with whatever
            // scheme it was saved with.
            openUrlButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // open url in browser
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(shortKurzLink.getOriginalLink()));
                    startActivity(intent);
                }
            });

            copyShortUrlButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // copy short link to clipboard
                    @SuppressWarnings("deprecation")
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The cast works with the deprecated android.text.ClipboardManager because the
                    // platform's clipboard service extends it; setText replaces the current
                    // clipboard content.
                    clipboard.setText(shortKurzLink.getShortenedLink());
                    Toast.makeText(getApplicationContext(), shortKurzLink.getShortenedLink() + " " + 
                            getApplicationContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
                }
            });

            openDeleteLinkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The delete link is called only after the user confirms, because a successful
                    // call deactivates the short link on the service.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // deleteLink reports its outcome as a string code; only the four
                                // codes tested below produce a reaction.
                                String deleteResult = linkApi.deleteLink(shortKurzLink.getDeleteLink());
                                if(deleteResult.equals("DELETELINK_SHORTLINK_DELETED")){
                                    // A successful delete and a "no active short link" answer are
                                    // both recorded as deleted in the library, since in both cases
                                    // the short link no longer works; the screen then closes.
                                    LinkLibrary.getInstance(getApplicationContext()).setFlag(
                                            shortKurzLink.getShortenedLink(), true);
                                    onBackPressed();
                                    // The toast uses the application context, so it still shows
                                    // after onBackPressed has finished this activity.
                                    Toast.makeText(getApplicationContext(), R.string.open_delete_link_success, Toast.LENGTH_LONG).show();
                                }
                                else if(deleteResult.equals("DELETELINK_NO_ACTIVE_SHORTLINK_FOUND")){
                                    LinkLibrary.getInstance(getApplicationContext()).setFlag(
                                            shortKurzLink.getShortenedLink(), true);
                                    onBackPressed();
                                    Toast.makeText(getApplicationContext(), R.string.open_delete_link_already_deactivated, Toast.LENGTH_LONG).show();
                                }
                                else if(deleteResult.equals("NETWORK_ERROR")){
                                    // On network or general errors, the library entry is left
                                    // unchanged and the screen stays open, so the user can try
                                    // again.
                                    Toast.makeText(getApplicationContext(), R.string.general_or_network_failure, Toast.LENGTH_LONG).show();
                                }
                                else if(deleteResult.equals("ERROR")){
                                    Toast.makeText(getApplicationContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShortLinkLibraryShortLinkActivity.this);
                    builder.setMessage(R.string.confirm_open_delete_link)
                    .setPositiveButton(R.string.confirm_open_delete_link_yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();

                }
            });

            shareShortUrlButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sharing is delegated entirely to the UrlShortener instance, which receives
                    // the whole link object.
                    linkApi.shareLink(shortKurzLink);
                }
            });

            copyDeleteLinkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // copy delete link to clipboard
                    @SuppressWarnings("deprecation")
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the full delete link as stored, not the protocol-stripped form shown
                    // in the view.
                    clipboard.setText(shortKurzLink.getDeleteLink());
                    Toast.makeText(getApplicationContext(), shortKurzLink.getDeleteLink() + " " + 
                            getApplicationContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
                }
            });

            deleteFromListButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing only drops the entry from the local library after confirmation;
                    // unlike the delete-link button, it makes no call to the service.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // remove clicked item from library
                                LinkLibrary.getInstance(getApplicationContext()).remove(
                                        getIntent().getExtras().getString("LIBRARY_INPUT_SHORT_URL"));

                                // close activity flow
                                onBackPressed();

                                // Reached after remove and onBackPressed, so the activity closes
                                // right after the entry is dropped.
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShortLinkLibraryShortLinkActivity.this);
                    builder.setMessage(R.string.confirm_delete_from_list)
                    .setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
                }
            });

            copyPasswordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // copy password to clipboard
                    @SuppressWarnings("deprecation")
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The toast shows the copied password in clear text next to the confirmation
                    // string.
                    clipboard.setText(shortKurzLink.getPassword());
                    Toast.makeText(getApplicationContext(), shortKurzLink.getPassword() + " " + 
                            getApplicationContext().getString(R.string.copied_to_clipboard),
                            Toast.LENGTH_LONG).show();
                }
            });

            // getQrCodeLink is the short link with "+qr" appended, passed through toHttps before
            // it is opened.
            qrCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // open qr code link in browser
                    Intent intent = new Intent("android.intent.action.VIEW", 
                            Uri.parse(linkApi.toHttps(shortKurzLink.getQrCodeLink())));
                    startActivity(intent);
                }
            });
            
            createEditTitleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // show dialog for editing HTML_HEAD-title
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShortLinkLibraryShortLinkActivity.this);
              
                    // A new input field is created on every click, and it is final so the OK
                    // listener can read its text.
                    final EditText text = new EditText(ShortLinkLibraryShortLinkActivity.this);
                    String addTitleString = getApplicationContext().getString(R.string.linklist_context_menu_title_add);
                    String editTitleString;
                    // The dialog title says "edit" only when a non-empty title exists; for a
                    // missing or empty title it uses the "add" string.
                    if(shortKurzLink.getHtmlHeadTitle() != null && shortKurzLink.getHtmlHeadTitle().length() > 0){
                        editTitleString = getApplicationContext().getString(R.string.linklist_context_menu_title_edit);
                    }
                    else
                        editTitleString = addTitleString;

                    // setup dialog title and content
                    builder.setCancelable(false)
                    .setTitle(editTitleString)
                    .setMessage(R.string.shortlink_info_add_title_desc)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The input is trimmed, so an input of "   " becomes "" and is stored
                            // as an empty title.
                            String newTitle = text.getText().toString().trim();
                            
                            // update link object in library
                            LinkLibrary.getInstance(
                                    getApplicationContext()).updateLink(shortKurzLink, newTitle, false, false, true);
                            
                            // Updates the view directly after writing to the library, so the
                            // screen reflects the new title without reloading the link.
                            metaTitleView.setText(newTitle);
                            
                            // ensure by length that on new title creation, layout elements are hidden properly
                            if(newTitle.length() == 0){
                                // An empty title hides the row and turns the button back to "add";
                                // any other text shows the row and sets the button to "edit".
                                metaTitleLabel.setVisibility(View.GONE);
                                metaTitleView.setVisibility(View.GONE);
                                createEditTitleButton.setText(R.string.shortlink_info_title_button_add);
                            }
                            else{
                                metaTitleLabel.setVisibility(View.VISIBLE);
                                metaTitleView.setVisibility(View.VISIBLE);
                                createEditTitleButton.setText(R.string.shortlink_info_title_button_edit);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is non-cancelable, so this button and OK are the only
                            // ways to close it; cancelling leaves the library unchanged.
                            dialog.cancel();
                        }
                    });

                    // set current title to input field if existent
                    if(shortKurzLink.getHtmlHeadTitle() != null && shortKurzLink.getHtmlHeadTitle().length() > 0){
                        // Pre-fills the field with the current title, so OK without any change
                        // writes the same value back.
                        text.setText(shortKurzLink.getHtmlHeadTitle());
                    }
                    else{
                        text.setText("");
                    }

                    AlertDialog alert = builder.create();
                    // The input field is set on the built AlertDialog before show, so it appears
                    // below the message.
                    alert.setView(text);
                    alert.show();
                }
            });

            // check if shortlink was already marked as deleted
            if(shortKurzLink.isDeletedByDeletionLink()){
                // set strike-through flag in headline
                headlineView.setPaintFlags(headlineView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // remove action button elements (except delete-from-library button)
                copyPasswordButton.setVisibility(View.GONE);
                // For a deleted link, the headline is struck through by adding to its existing
                // paint flags. The actions that use the short URL are hidden. Opening the target,
                // retitling and removing from the list stay available, and the delete-link buttons
                // were already hidden above by the same flag.
                copyShortUrlButton.setVisibility(View.GONE);
                openShortUrlButton.setVisibility(View.GONE);
                shareShortUrlButton.setVisibility(View.GONE);
                qrCodeButton.setVisibility(View.GONE);
                
            }

        }
        else{
            // if no library short URL is present: remove all shortlink related visuals
            targetUrlView.setText(R.string.error_occured);
            // Without a short URL extra there is no link to show, so the target field shows the
            // error text, while the headline, the data table and six of the buttons are hidden.
            headlineView.setVisibility(View.GONE);
            shortLinkTable.setVisibility(View.GONE);
            
            openShortUrlButton.setVisibility(View.GONE);
            openUrlButton.setVisibility(View.GONE);
            openDeleteLinkButton.setVisibility(View.GONE);
            deleteFromListButton.setVisibility(View.GONE);
            copyDeleteLinkButton.setVisibility(View.GONE);
            copyShortUrlButton.setVisibility(View.GONE);
        }

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's home item was enabled in onCreate; Up goes to the library screen
        // through NavUtils instead of the back stack.
        case android.R.id.home: {
            // Respond to the action bar's Up/Home button: navigate up to the library
            Intent upIntent = new Intent(this, ShortLinkLibraryActivity.class);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        }
        // Any other menu item is passed on to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Clears the pause flag on every pause, so monitoring resumes as soon as this screen loses
        // the foreground.
        super.onPause();
        // resume monitoring service
        UrlShortenerService.monitoringPaused = false;
    }

    @Override
    public void onResume() {
        // pause monitoring service
        UrlShortenerService.monitoringPaused = true;
        // The flag is set again on each resume, because onPause cleared it when the screen last
        // went to the background.
        super.onResume();
    }

    @Override
    public void onStart() {
        // Also set in onStart, so the flag is true through the whole visible phase, starting
        // before onResume.
        super.onStart();
        // pause monitoring service
        UrlShortenerService.monitoringPaused = true;
    }
}
