/*
 * Runs as a JUnit test on AppTest, so the service and fresh singletons are in place before the
 * activity is built, and the status is read only after the main looper has been idled.
 */
package org.dalverio.urlshortener;

import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start here: Robolectric, its host, launches UrlShortenerActivity and this prints the
 * text its main screen shows. Given -Durl=..., it enters the URL, presses the shorten button and
 * prints the status text.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        UrlShortenerActivity activity = Robolectric.buildActivity(UrlShortenerActivity.class).setup().get();
        // Idling runs the work the activity posted while starting, so the first print shows the
        // settled status and not the layout's initial text.
        ShadowLooper.idleMainLooper();
        TextView status = (TextView) activity.findViewById(R.id.main_shorturl_status_output);
        System.out.println(status.getText());
        String url = System.getProperty("url");
        if (url != null && url.length() > 0) {
            ((EditText) activity.findViewById(R.id.main_input_url)).setText(url);
            activity.findViewById(R.id.main_button_short_link).performClick();
            // The click's result is posted to the main looper, so it must be run before the same
            // status view is read again.
            ShadowLooper.idleMainLooper();
            System.out.println(status.getText());
        }
    }
}
