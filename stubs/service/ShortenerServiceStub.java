/*
 * Serves three paths from one HttpsServer that is started once per JVM. /newurl checks the domain,
 * target and dates, then keeps the wished alias or draws a random six-character code, and replies
 * with eight fields joined by #D!#. /available answers with a word led by a dot. /delete/ marks a
 * link through its 24-character secret. Both maps hold the same Link objects.
 */
package service;

/*
 * Stand-in for the link shortening service that the app talks to at 0cn.de, 1georg.de and arg.lu,
 * which can't be reached here. Written from the app's callers (UrlShortener's CreateLinkTask,
 * AvailabilityTask and DeleteLinkTask) alone: it stores links in memory and answers over HTTPS on
 * 127.0.0.1:443. The JVM that runs the app resolves the three domains to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/hosts) and trusts this server's key (-Djavax.net.ssl.trustStore);
 * the build makes that key (see pom.xml) and passes its path as -Dstub.keystore.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShortenerServiceStub {

    private static final String[] DOMAINS = {"0cn.de", "1georg.de", "arg.lu"};
    private static final String FIELD = "#D!#";
    private static final String ALIAS_RULE = "[A-Za-z0-9\\-]{1,255}";
    private static final String CODE_CHARS = "abcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;

    /** A stored link: what was sent, and whether it was deleted. */
    private static class Link {
        final String url, shortUrl, start, end, password, deleteLink;
        final int maxClicks;
        final boolean noref;
        volatile boolean deleted;

        Link(String url, String shortUrl, String start, String end, String password, String deleteLink,
             int maxClicks, boolean noref) {
            this.url = url;
            this.shortUrl = shortUrl;
            this.start = start;
            this.end = end;
            this.password = password;
            this.deleteLink = deleteLink;
            this.maxClicks = maxClicks;
            this.noref = noref;
        }
    }

    // "domain/code" (lower case) -> link; deletion secret -> link
    private static final Map<String, Link> links = new ConcurrentHashMap<>();
    private static final Map<String, Link> secrets = new ConcurrentHashMap<>();

    /** Starts the server once per JVM; a server already listening on the port is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-service.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/newurl", ex -> reply(ex, newUrl(form(ex))));
        server.createContext("/available", ex -> reply(ex, available(form(ex))));
        server.createContext("/delete/", ex -> reply(ex, delete(ex.getRequestURI().getPath().substring(8))));
        server.start();
    }

    static String newUrl(Map<String, String> f) {
        String time = format(new Date());
        String domain = f.getOrDefault("servicedomain", "");
        String url = f.getOrDefault("url", "").trim();
        if (!isDomain(domain) || !isValidTarget(url)) {
            return failure(time, "INVALID_URL");
        }
        if (isDomain(host(url))) {
            return failure(time, "SECURITY_ISSUE_SELF_LINKING");
        }
        String start = f.getOrDefault("start", ""), end = f.getOrDefault("end", "");
        Date startDate = parse(start), endDate = parse(end);
        if ((start.length() > 0 && startDate == null) || (end.length() > 0 && endDate == null)
                || (endDate != null && !endDate.after(startDate == null ? new Date() : startDate))) {
            return failure(time, "VALIDITY_ERROR");
        }
        int maxClicks;
        try {
            maxClicks = Integer.parseInt(f.getOrDefault("maxclicks", "0"));
        } catch (NumberFormatException e) {
            maxClicks = 0;
        }
        String reports = "";
        String wish = f.getOrDefault("urlwish", "");
        String code;
        synchronized (links) {
            if (wish.matches(ALIAS_RULE) && !links.containsKey(key(domain, wish))) {
                code = wish;
            } else {
                if (wish.length() > 0) {
                    reports = "INVALID_WISH_URL_GENERATED_ONE";
                }
                do {
                    code = code(6);
                } while (links.containsKey(key(domain, code)));
            }
            String deleteLink = "";
            String secret = null;
            if ("yes".equals(f.get("deletelink"))) {
                secret = code(24);
                deleteLink = "http://" + domain + "/delete/" + secret;
            }
            String password = f.getOrDefault("password", "");
            Link link = new Link(url, "http://" + domain + "/" + code, start, end, password, deleteLink,
                    Math.max(maxClicks, 0), "yes".equals(f.get("noref")));
            links.put(key(domain, code), link);
            if (secret != null) {
                secrets.put(secret, link);
            }
            return String.join(FIELD, time, link.shortUrl, start, end, deleteLink,
                    link.maxClicks > 0 ? String.valueOf(link.maxClicks) : "", password, reports);
        }
    }

    static String available(Map<String, String> f) {
        String alias = f.getOrDefault("url", "");
        if (!isDomain(f.getOrDefault("servicedomain", "")) || !alias.matches(ALIAS_RULE)) {
            return ".not valid";
        }
        return links.containsKey(key(f.get("servicedomain"), alias)) ? ".not available" : ".available";
    }

    static String delete(String secret) {
        Link link = secrets.get(secret);
        if (link == null || link.deleted) {
            return "DELETELINK_NO_ACTIVE_SHORTLINK_FOUND";
        }
        link.deleted = true;
        return "DELETELINK_SHORTLINK_DELETED";
    }

    private static String failure(String time, String report) {
        return String.join(FIELD, time, "", "", "", "", "", "", report);
    }

    private static boolean isDomain(String domain) {
        for (String d : DOMAINS) {
            if (d.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidTarget(String url) {
        try {
            URI uri = new URI(url.replace(" ", "%20"));
            String scheme = uri.getScheme();
            return scheme != null && scheme.matches("(?i)https?|ftp") && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static String host(String url) {
        try {
            return new URI(url.replace(" ", "%20")).getHost().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    private static String key(String domain, String code) {
        return (domain + "/" + code).toLowerCase();
    }

    private static String code(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    private static String format(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").format(date);
    }

    private static Date parse(String date) {
        try {
            return date.isEmpty() ? null : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
