/*
 * Exercises UrlShortener on the shared app from AppTest. Each test builds a fresh UrlShortener and
 * checks either the ShortenedLink it returns or what LinkLibrary stored under the short URL,
 * covering option handling, alias availability, one-shot deletion and the title fetched in the
 * background.
 */
package org.dalverio.urlshortener;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class UrlShortenerTest extends AppTest {

    @Test
    public void shortensWithEveryOption() {
        UrlShortener shortener = new UrlShortener(app);
        ShortenedLink link = shortener.shortenUrlWithOptions("Example.ORG/some/Path", "arg.lu/", "myWish1", "secret",
                null, "24.12.2199 18:00:00 +0100", 5, true, null, 1);
        assertNull(link.getException());
        assertEquals("http://arg.lu/myWish1", link.getShortenedLink());
        ShortenedLink stored = LinkLibrary.getInstance(app).getLinks().get("http://arg.lu/myWish1");
        // The library keys links by the full short URL and must hold the very object that was
        // returned, not a copy.
        assertSame(link, stored);
        assertEquals("http://example.org/some/Path", stored.getOriginalLink());
        assertEquals("secret", stored.getPassword());
        assertNull(stored.getStartDateTime());
        assertEquals("24.12.2199 18:00:00 +0100", stored.getEndDateTime());
        assertEquals(Integer.valueOf(5), stored.getMaxClicks());
        assertTrue(stored.getDeleteLink().startsWith("http://arg.lu/delete/"));
        assertTrue(stored.isNoref() == false);
        assertEquals("PEMD", stored.getFlags());
    }

    @Test
    public void checksAliasAvailability() throws Exception {
        UrlShortener shortener = new UrlShortener(app);
        assertTrue(shortener.isAliasAvailable("0cn.de/", "free-alias"));
        shortener.shortenUrlWithOptions("http://example.org/", "0cn.de", "free-alias", null, null, null, null, false, false, 0);
        // Taking the alias through shortenUrlWithOptions turns it from available to taken, whether
        // or not the domain ends in a slash.
        assertFalse(shortener.isAliasAvailable("0cn.de/", "free-alias"));
        try {
            // A malformed alias surfaces as UnsupportedAddressTypeException rather than a false
            // result.
            shortener.isAliasAvailable("0cn.de", "not valid!");
            fail("an invalid alias is refused");
        } catch (UnsupportedAddressTypeException expected) {
        }
    }

    @Test
    public void deletesOnce() {
        UrlShortener shortener = new UrlShortener(app);
        ShortenedLink link = shortener.shortenUrlWithOptions("http://example.org/delete-me", "1georg.de", null, null, null, null, null, true, false, 0);
        assertEquals("DELETELINK_SHORTLINK_DELETED", shortener.deleteLink(link.getDeleteLink()));
        // Reusing the same delete link reports that no active short link remains.
        assertEquals("DELETELINK_NO_ACTIVE_SHORTLINK_FOUND", shortener.deleteLink(link.getDeleteLink()));
    }

    @Test
    public void fetchesTitleOfNewLink() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress when
        // building the URL.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            // The entities and the double space check that the stored title is entity-decoded and
            // has its whitespace collapsed.
            byte[] body = "<html><head><title>Caf&eacute;  &amp; Bar</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        try {
            ShortenedLink link = new UrlShortener(app).shortenUrl("http://localhost:" + page.getAddress().getPort() + "/page", 0);
            assertNull(link.getException());
            // The title arrives asynchronously, so the test waits for a nonzero status before
            // asserting.
            waitFor(() -> link.getHtmlHeadTitleStatus() != 0);
            assertEquals("Café & Bar", link.getHtmlHeadTitle());
            assertEquals(1, link.getHtmlHeadTitleStatus());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            page.stop(0);
        }
    }
}
