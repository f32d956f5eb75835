/*
 * Tests the two share targets, ShareCreateLinkActivity and ShareCreateLinkInAppActivity, by
 * starting them with an ACTION_SEND text intent as another app would. The first shortens the
 * shared URL on its own screen and then copies it, shares it again or dismisses it. The second
 * forwards the URL to the main screen. Both refuse links that are already short, text without a
 * URL and malformed hosts.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShareActivitiesTest extends AppTest {

    private <T extends Activity> T share(Class<T> type, String text) {
        // The text is added only when it is not null, so a null argument tests an intent that has
        // no EXTRA_TEXT at all.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shareCreatesLinkAndCopiesSharesOrDismisses() {
        ShareCreateLinkActivity activity = share(ShareCreateLinkActivity.class, "https://example.org/shared");
        String shortUrl = text(activity, R.id.asc_shortened_url);
        // The short URL shown is the library's first key, so the library stores links keyed by
        // their short URL.
        assertEquals(LinkLibrary.getInstance(app).getLinks().keySet().iterator().next(), shortUrl);
        activity.findViewById(R.id.asc_button_copy).performClick();
        assertEquals(shortUrl, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(activity.isFinishing());

        // Sharing the same URL again reuses the stored link: the same short URL is shown and the
        // library still holds one entry.
        activity = share(ShareCreateLinkActivity.class, "https://example.org/shared");
        assertEquals(shortUrl, text(activity, R.id.asc_shortened_url));
        assertEquals(1, LinkLibrary.getInstance(app).size());
        activity.findViewById(R.id.asc_button_share).performClick();
        // Share starts a chooser, and the text reaches the target app through the intent wrapped
        // inside it.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(shortUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        activity = share(ShareCreateLinkActivity.class, "https://example.org/dismissed");
        activity.findViewById(R.id.asc_button_dismiss).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareRefusesShortLinksTextsAndRefusedLinks() {
        // arg.lu is one of the shortener domains, so the link is taken as already short: it can
        // still be copied but not shared.
        ShareCreateLinkActivity activity = share(ShareCreateLinkActivity.class, "http://arg.lu/abc");
        assertEquals(app.getString(R.string.share_thats_already_shortened), text(activity, R.id.asc_your_short_url_is));
        assertTrue(activity.findViewById(R.id.asc_button_copy).isEnabled());
        assertFalse(activity.findViewById(R.id.asc_button_share).isEnabled());

        // Text without a URL gives only a toast and leaves nothing to copy.
        activity = share(ShareCreateLinkActivity.class, "just words");
        assertEquals(app.getString(R.string.share_no_url_given), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.asc_button_copy).isEnabled());

        activity = share(ShareCreateLinkActivity.class, null);
        assertEquals(app.getString(R.string.share_no_url_given), text(activity, R.id.asc_your_short_url_is));

        // The underscore in the host makes the URL invalid, and the error is shown in the label
        // instead of a short link.
        activity = share(ShareCreateLinkActivity.class, "http://bad_host.de/x");
        assertEquals(app.getString(R.string.error_occured_colon) + " " + app.getString(R.string.error_invalid_url),
                text(activity, R.id.asc_your_short_url_is));
        assertFalse(activity.findViewById(R.id.asc_button_share).isEnabled());
    }

    @Test
    public void shareInAppOpensMainScreenOrRefuses() {
        // The in-app target shortens nothing itself: it passes the URL to UrlShortenerActivity as
        // "INPUT_URL" and finishes.
        ShareCreateLinkInAppActivity activity = share(ShareCreateLinkInAppActivity.class, "https://example.org/inapp");
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UrlShortenerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/inapp", opened.getStringExtra("INPUT_URL"));

        // Both refusals only show a toast and start no activity, which the null check below shows,
        // since the earlier start was already taken from the queue.
        share(ShareCreateLinkInAppActivity.class, "https://0cn.de/xyz");
        assertEquals(app.getString(R.string.error_thats_already_a_shortlink), ShadowToast.getTextOfLatestToast());
        share(ShareCreateLinkInAppActivity.class, "no link");
        assertEquals(app.getString(R.string.share_no_url_given), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
