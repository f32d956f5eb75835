package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class UrlShortenerActivityTest extends AppTest {

    @Test
    public void firstStartShowsSetupDialogAndWelcome() {
        UrlShortenerActivity activity = Robolectric.buildActivity(UrlShortenerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.initial_setup_first_question),
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.welcome_first_run),
                ((TextView) activity.findViewById(R.id.main_shorturl_status_output)).getText().toString());
    }
}
