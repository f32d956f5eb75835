package org.dalverio.urlshortener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;

/**
 * Supports short url generation, link validation/check and related helpers.
 * It acts as an interface between the activities and the actual shortener service.
 */
public class UrlShortener implements ActionHandler {
    // List of service domains picked randomly (duplicates weight the choice)
    private final static String[] randomServiceDomains = {"0cn.de", "0cn.de", "arg.lu", "arg.lu", "arg.lu", "arg.lu", "arg.lu", "arg.lu", "arg.lu", "arg.lu"};
    // List of supported top-level domains
    private final static String[] topLevelDomains = {"de","gg","io","me","eu","lu","vc","tk","pe","ng","au","tc"};
    private Context context;
    private SharedPreferences preferences;
    /**
     * Static, so the TitleFetchTask of every UrlShortener instance sees a shortening started by
     * any other instance.
     */
    private static boolean shortenInProgress = false;

    protected UrlShortener(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Provides a nice url for display.
     *
     * @param link  The url to display
     * @param http  If true http:// gets removed
     * @param https If true https:// gets removed
     * @param ftp   If true ftp:// gets removed
     * @return The url without protocol string
     */
    protected String stripProtocol(String link, boolean http, boolean https, boolean ftp) {
        if (http && link.toLowerCase().startsWith("http://"))
            link = link.substring(7);
        else if (https && link.toLowerCase().startsWith("https://"))
            link = link.substring(8);
        else if (ftp && link.toLowerCase().startsWith("ftp://"))
            link = link.substring(6);
        return link;
    }

    /**
     * This methods gets called mostly to shorten a given url using an service.
     *
     * @param url     The url to shorten
     * @param viaType 1 = "AN" via code | 2 = "AS" via code | otherwise "AAP"
     * @return This method uses shortenUrlWithOptions() and returns it's return value.
     */
    protected ShortenedLink shortenUrl(String url, int viaType) {
        // With every option null, the domain comes from the favourite preference or the weighted
        // random list.
        return shortenUrlWithOptions(url, null, null, null, null, null, null, null, null, viaType);
    }

    /**
     * This methods gets called mostly to shorten a given url using an service.
     *
     * @param url_send        The url to shorten
     * @param servicedomain   Servicedomain to be used
     * @param urlwish         Short URL will contain this string (optional)
     * @param password        Short URL will be password secured (optional)
     * @param start           Short URL will become accessible only after this time (optional)
     * @param end             Short URL will become unaccessible after this time (optional)
     * @param maxclicks       Short URL will become unaccessible after this many clicks (optional)
     * @param deletelink_send Short URL can get deleted by user (optional)
     * @param noref_send      Short URL will hide the referer (optional)
     * @param via_code        1 = "AN" via code | 2 = "AS" via code | otherwise "AAP"
     * @return ShortenedLink object.
     */
    protected ShortenedLink shortenUrlWithOptions(String url_send, String servicedomain, String urlwish, String password, String start, String end, Integer maxclicks, Boolean deletelink_send, Boolean noref_send, int via_code) {
        // Title fetching must not delay the process of shortening an URL
        shortenInProgress = true;

        // Compute via string ("via" sticks on each shortened url)
        String via = "AAP" + Build.VERSION.SDK_INT + ";" + getAppVersion();
        // Example: via_code 1 on SDK 29 with versionName 3.8 gives "AN29;3.8".
        if (via_code == 1)
            via = "AN" + Build.VERSION.SDK_INT + ";" + getAppVersion();
        else if (via_code == 2)
            via = "AS" + Build.VERSION.SDK_INT + ";" + getAppVersion();

		/*
         * 1. Correct servicedomain (set random or user selected value)
		 */
        String servicedomain_send = null; // Domain to be used for shortening process
        // An explicit domain is checked against serviceDomains with any trailing slash removed. An
        // unknown one is replaced by a uniform random pick from all three entries, including
        // 1georg.de, which the weighted list below never picks.
        if (servicedomain != null) {
            if (servicedomain.endsWith("/")) servicedomain = servicedomain.substring(0, servicedomain.length() - 1);
            boolean in_array = false;
            for (String item : serviceDomains) {
                if (item.equals(servicedomain)) {
                    in_array = true;
                    break;
                }
            }
            if (!in_array) {
                int rand = new Random().nextInt(serviceDomains.length);
                servicedomain = serviceDomains[rand];
            }
            servicedomain_send = servicedomain;
        } else {
            // The default "-" means no favourite is set and a random domain is picked.
            String favourite_service = preferences.getString("favoriteService", "-");
            if (favourite_service.equals("-")) {
                // randomServiceDomains holds 0cn.de twice and arg.lu eight times in ten entries,
                // so the odds are 20% and 80%.
                int rand = new Random().nextInt(randomServiceDomains.length);
                servicedomain_send = randomServiceDomains[rand];
            } else
                servicedomain_send = preferences.getString("favoriteService", "0cn.de");
        }

		/*
         * 2. Correct URL wish
		 */
        if (urlwish == null || !urlwish.matches("[A-Za-z0-9\\-]{1,255}"))
            urlwish = "";

		/*
         * 3. Correct password
		 */
        if (password == null)
            password = "";

		/*
         * 4. Correct start
		 */
        if (start == null || !start.matches("([0-3]\\d\\.[0-1]\\d\\.[2][0-1]\\d{2,2}\\s[0-2]\\d\\:[0-5]\\d\\:[0-5]\\d\\s[\\+\\-][0-1]\\d[0134][05])"))
            start = "";

		/*
		 *5. Correct end
		 */
        if (end == null || !end.matches("([0-3]\\d\\.[0-1]\\d\\.[2][0-1]\\d{2,2}\\s[0-2]\\d\\:[0-5]\\d\\:[0-5]\\d\\s[\\+\\-][0-1]\\d[0134][05])"))
            end = "";

		/*
		 * 6. Correct max clicks
		 */
        if (maxclicks == null || maxclicks < 0)
            maxclicks = 0;

		/*
		 * 7. Correct delete_send
		 */
        String deletelink_send_url_format = "no";
        if (deletelink_send != null && deletelink_send)
            deletelink_send_url_format = "yes";

		/*
		 * 8. Correct noref_send
		 */
        String noref_send_url_format = "no";
        // Only a null noref falls back to the noRefDefault preference. An explicit false sends
        // "no" even when the preference is on.
        if (noref_send == null && preferences.getBoolean("noRefDefault", false))
            noref_send_url_format = "yes";
        else if (noref_send != null && noref_send)
            noref_send_url_format = "yes";

		/*
		 * 9. Normalize url_send
		 */
        url_send = normalizeUrl(url_send);

		/*
         * 10. Make URL
		 */
        Map<String, Object> varsmap = new HashMap<String, Object>();
        varsmap.put("url", url_send);
        varsmap.put("servicedomain", servicedomain_send);
        // urlwish is either "" or 1 to 255 letters, digits and hyphens. Any other wish is dropped
        // silently rather than rejected.
        varsmap.put("urlwish", urlwish);
        varsmap.put("password", password);
        // start and end are either "" or have the form dd.MM.yyyy HH:mm:ss ±hhmm, with a year from
        // 2000 to 2199, for example "24.12.2030 18:00:00 +0100".
        varsmap.put("start", start);
        varsmap.put("end", end);
        // maxclicks is never null or negative here. Both of those were turned into 0.
        varsmap.put("maxclicks", maxclicks);
        varsmap.put("deletelink_send", deletelink_send_url_format);
        varsmap.put("noref_send", noref_send_url_format);
        varsmap.put("via", via);

		/* Execute network process */
        ShortenedLink result;
        try {
            CreateLinkTask createLinkTask = new CreateLinkTask();
            createLinkTask.execute(new Map[]{varsmap});
            // get() blocks the calling thread until the background task has finished, so this
            // method returns only after the network round trip even though it uses an AsyncTask.
            result = (ShortenedLink) createLinkTask.get();
            // The flag must be cleared before the title task starts below, otherwise
            // fetchPageTitle sees a shortening in progress and returns false without fetching
            // anything.
            shortenInProgress = false;
            // case : exception
            if (result.getException() != null)
                throw result.getException();
            // case : success
            LinkLibrary.getInstance(context).addLink(result);
            if (preferences.getBoolean("fetchMetaTitles", true))
                new TitleFetchTask().execute(new ShortenedLink[]{result});
            return result;
        } catch (Exception e) {
            Log.e("Kurzlink App", "Exception: Network communication failed.");
            ErrorLog.getInstance(context).logError(e);
            // Every failure ends here with the normalized url and a generic message. Callers tell
            // failure from success by getException() being non-null.
            return new ShortenedLink(url_send, new Exception("unknown error"), context.getString(R.string.general_or_network_failure));
        }
    }

    /**
     * Compresses a file and saves the new file into an extra file.
     * The original file won't be changed.
     *
     * @param inFile  The input file
     * @param outFile The output file (extra file)
     */
    protected void compressFile(File inFile, File outFile) {
        final int BUFFER = 1024;
        byte data[] = new byte[BUFFER];
        // Wrap the FileOutputStream with a GZIPOutputStream
        try (GZIPOutputStream dest = new GZIPOutputStream(new FileOutputStream(outFile));
             FileInputStream is = new FileInputStream(inFile)) {
            int count;
            // read() returns -1 at the end of the file. FileInputStream returns 0 only for an
            // empty buffer, which this fixed 1024-byte one never is.
            while ((count = is.read(data)) > 0)
                dest.write(data, 0, count);
            // finish() writes the remaining compressed data and the GZIP trailer before the file
            // is closed.
            dest.finish();
        } catch (IOException e) {
            Log.e("Kurzlink App", "Failed to compress the file");
            ErrorLog.getInstance(context).logError(e);
        }
    }

    /**
     * Fetches the title of a url.
     *
     * @param link ShortedLink object
     */
    public void fetchTitle(ShortenedLink link) {
        new TitleFetchTask().execute(new ShortenedLink[]{link});
    }

    /**
     * Returns if a network is connected or connecting.
     *
     * @return boolean
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when there is no default network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns true if the given host ends with one of the known top-level domains.
     * The host is trimmed, lowercased and converted to ASCII before the check.
     *
     * @param url The url to test
     * @return boolean
     */
    protected boolean isKnownDomain(String url) {
        boolean tldOk = false;
        // IDN.toASCII turns non-ASCII labels into their ASCII form and throws
        // IllegalArgumentException for labels it cannot convert. That exception reaches the
        // caller.
        url = IDN.toASCII(url.trim().toLowerCase());
        for (String topLevelDomain : topLevelDomains) {
            // The dot is part of the suffix, so a bare "de" or "x.dex" does not match.
            if (url.endsWith("." + topLevelDomain)) {
                tldOk = true;
                break;
            }
        }
        return tldOk;
    }

    /**
     * Tests if an desired alias is available or not.
     *
     * @param servicedomain Domain of one of the supported service providers
     * @param alias         The desired link
     * @return A boolean that indicates if the alias is available.
     * @throws UnsupportedAddressTypeException
     * @throws UnsupportedEncodingException
     * @throws MalformedURLException
     * @throws IOException
     * @throws Exception
     */
    protected boolean isAliasAvailable(String servicedomain, String alias) throws Exception {
        AvailabilityTask availabilityTask = new AvailabilityTask();
        availabilityTask.execute(new String[]{servicedomain, alias});
        // Blocks until the background check is done. The codes map to 0 available, 1 taken, 2 not
        // valid, 10, 12 and 13 for the matching exceptions, and anything else to a plain
        // Exception.
        Integer availabilityTaskResult = (Integer) availabilityTask.get();
        if (availabilityTaskResult == 0)
            return true;
        else if (availabilityTaskResult == 1)
            return false;
        else if (availabilityTaskResult == 2)
            throw new UnsupportedAddressTypeException();
        else if (availabilityTaskResult == 10)
            throw new UnsupportedEncodingException();
        else if (availabilityTaskResult == 12)
            throw new IOException();
        else if (availabilityTaskResult == 13)
            throw new MalformedURLException();
        else
            throw new Exception();
    }

    /**
     * Returns the occurrence of substring inside a string.
     *
     * @param source_string Input string
     * @param searchstring  String to search for
     * @return Occurrence as integer
     */
    protected int countOccurrences(String source_string, String searchstring) {
        int position, matches = 0;
        // The search resumes after each match, so matches never overlap, for example "aaaa" with
        // "aa" counts 2.
        for (position = 0; position != -1; position = source_string.indexOf(searchstring, position)) {
            position = source_string.indexOf(searchstring, position);
            if (position != -1) {
                matches++;
                position += searchstring.length();
            }
        }
        return matches;
    }

    protected String getWelcomeMessage() {
        String msg = null;
        // Runs 0 and 1 get the first-run text, and runs 2 and 3 the second-run text. Seasonal and
        // time-based texts start at run 4.
        if (preferences.getInt("runCounter", 0) < 2)
            msg = context.getString(R.string.welcome_first_run);
        else if (preferences.getInt("runCounter", 0) < 4)
            msg = context.getString(R.string.welcome_second_run);
        else {
            // Calendar months are zero-based, so 11 is December, 0 January and 3 April.
            // DAY_OF_WEEK 6 is Friday and 7 is Saturday.
            Calendar cal = Calendar.getInstance();
            // Christmas
            if (cal.get(Calendar.MONTH) == 11 && cal.get(Calendar.DAY_OF_MONTH) >= 24 && cal.get(Calendar.DAY_OF_MONTH) <= 26)
                msg = context.getString(R.string.welcome_christmas);
            // Silvester
            else if (cal.get(Calendar.MONTH) == 11 && cal.get(Calendar.DAY_OF_MONTH) == 31)
                msg = context.getString(R.string.welcome_silvester);
            // New years day
            else if (cal.get(Calendar.MONTH) == 0 && cal.get(Calendar.DAY_OF_MONTH) == 1)
                msg = context.getString(R.string.welcome_happy_new_year);
            // Apirl's fool
            else if (cal.get(Calendar.MONTH) == 3 && cal.get(Calendar.DAY_OF_MONTH) == 1)
                msg = context.getString(R.string.welcome_aprils_fool);
            // Weekend: 18.00 Friday to 14.00 Sat.
            else if ((cal.get(Calendar.DAY_OF_WEEK) == 6 && cal.get(Calendar.HOUR_OF_DAY) >= 18) || (cal.get(Calendar.DAY_OF_WEEK) == 7 && cal.get(Calendar.HOUR_OF_DAY) < 14))
                msg = context.getString(R.string.welcome_weekend);
                // Night: 0.00 to 3.00
            else if (cal.get(Calendar.HOUR_OF_DAY) < 3)
                msg = context.getString(R.string.welcome_night);
                // Morning: 3.00 to 10.00
            else if (cal.get(Calendar.HOUR_OF_DAY) <= 10)
                msg = context.getString(R.string.welcome_good_morning);
                // Work: 10.00 to 18.00
            else if (cal.get(Calendar.HOUR_OF_DAY) <= 18) {
                // Collect messages
                Set<String> msgs = new HashSet<String>();
                // The holiday checks come before the weekend and time-of-day checks, so they win
                // when more than one applies. Hour 10 still counts as morning, and evening starts
                // at 19:00.
                msgs.add(context.getString(R.string.welcome_i_am_ready));
                msgs.add(context.getString(R.string.welcome_i_am_ready2));
                msgs.add(context.getString(R.string.welcome_i_am_ready3));
                if (preferences.getInt("runCounter", 0) < 8)
                    msgs.add(context.getString(R.string.welcome_you_look_fine));
                // Choose one
                // HashSet iteration order is unspecified, but a random index into it still picks
                // uniformly among the distinct texts. Equal resource strings collapse into one
                // entry.
                int rand = new Random().nextInt(msgs.size());
                int u = 0;
                for (String msg_in_set : msgs) {
                    if (u == rand) {
                        msg = msg_in_set;
                        break;
                    }
                    u++;
                }
                // Only reached if no index matched, which the loop above cannot produce for a
                // non-empty set.
                if (msg == null)
                    msg = context.getString(R.string.welcome_i_am_ready);
            }
            // Default: Evening: 18.00
            else
                msg = context.getString(R.string.welcome_good_evening);
        }
        return msg;
    }

    /**
     * Sends a request to delete the shortened link.
     *
     * @param secret The secret delete url of a link.
     * @return String Result
     */
    protected String deleteLink(String secret) {
        DeleteLinkTask deleteLinkTask = new DeleteLinkTask();
        deleteLinkTask.execute(new String[]{secret});
        String result = "ERROR";
        try {
            // Any failure of the background task or of get() leaves "ERROR". Otherwise the task's
            // own result is returned: the server reply, "NETWORK_ERROR" or "ERROR".
            result = (String) deleteLinkTask.get();
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    protected void shareLink(ShortenedLink link) {
        shareText(link.getShortenedLink());
    }

    /**
     * Extracts a domain out of a URL.
     *
     * @param url The url this domain should be extracted from
     * @return A string containing the domain name
     */
    protected String extractDomain(String url) {
        url = url.trim().toLowerCase();
        // 1. Remove protocol
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://"))
            url = url.substring(url.indexOf("://") + 3);
        // 2. Remove remaining part of path
        if (url.contains("/"))
            url = url.substring(0, url.indexOf("/"));
        // 3. Remove possible port number
        if (url.contains(":"))
            url = url.substring(0, url.indexOf(":"));
        // 4. Remove possible subdomain(s)
        if (!url.matches("(\\d{1,3}\\.){3}\\d{1,3}") && url.contains(".")) {
            String[] url_splitted = url.split("\\.");
            int parts = url_splitted.length;
            // split drops trailing empty strings, so a host like "de." yields one part and is
            // returned as it is.
            if (parts < 2)
                return url;
            url = url_splitted[parts - 2] + "." + url_splitted[parts - 1];
        }
        return url;
    }

    protected boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }

    protected boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;
        return false;
    }

    /**
     * Checks if a string contains a valid url.
     *
     * @param url The url to check
     * @return True if all tests are correct
     */
    protected boolean isValidUrl(String url) {
        // Pre-processing
        url = url.trim();
        // Protocol prefixes are compared on this lowercased copy, while the length and slash
        // checks use the trimmed original.
        String url_l = url.toLowerCase();

		/*
         * First test: Test if url contains invalid use of mailto:
		 */
        if (url.toLowerCase().startsWith("mailto:"))
            return false;

		/*
		 * Second test: Test if url starts with a dot or contains no dot at all
		 */
        if (url.startsWith(".") || !url.contains("."))
            return false;

		/*
		 * Third test: Test if url contains spaces
		 */
        if (url.contains(" ") && (!url.contains("/") || !url.contains(" ") || url.startsWith("/") || url.substring(0, url.indexOf("/")).contains(" ")))
            return false;
        // Spaces, literal or encoded as %20, are allowed only after the first slash. "a.de/x y"
        // passes and "a b.de/x" fails.
        if (url.contains("%20") && (!url.contains("/") || !url.contains("%20") || url.startsWith("/") || url.substring(0, url.indexOf("/")).contains("%20")))
            return false;

		/*
		 * Fourth test: A url with a complete protocol (http:// | https:// | ftp:// ) passes,
		 * otherwise the host must have a known top-level domain (or be an ipv4 address)
		 */
        boolean fourth = true;
        if ((url.length() >= 11 && url_l.startsWith("http://")) || (url.length() >= 12 && url_l.startsWith("https://")) || (url.length() >= 10 && url_l.startsWith("ftp://"))) {
            // Complete protocol: nothing more to check here
        }
        else if (url.length() >= 8 && url_l.startsWith("www.") && url.substring(4).contains(".")) {
            String host = "";
            if (url.contains("/"))
                host = url.substring(0, url.indexOf("/"));
            else
                host = url;
			/* Process Port */
            boolean host_fail = false;
            if (host.contains(":")) {
                String host_port = host.substring(host.indexOf(":") + 1);
                if (host_port.length() == 0)
                    host_fail = true;
                else
                    try {
                        // Integer.valueOf also accepts a sign, so "-1" parses and the range check
                        // rejects it. Non-numeric ports throw and fail the test.
                        int i_host_port = Integer.valueOf(host_port);
                        if (i_host_port < 0 || i_host_port > 65535)
                            host_fail = true;
                    } catch (NumberFormatException nfe) {
                        host_fail = true;
                    }
                host = host.substring(0, host.indexOf(":"));
            }
			/* TLD check */
            if (host_fail || !isKnownDomain(host))
                fourth = false;
        }
        else if (!url.startsWith("/")) {
            String host = "";
            if (url.contains("/"))
                host = url.substring(0, url.indexOf("/"));
            else
                host = url;
			/* Process Port */
            boolean host_ok = false, host_fail = false;
            if (host.contains(":")) {
                String host_port = host.substring(host.indexOf(":") + 1);
                if (host_port.length() == 0)
                    host_fail = true;
                else
                    try {
                        int i_host_port = Integer.valueOf(host_port);
                        if (i_host_port < 0 || i_host_port > 65535)
                            host_fail = true;
                    } catch (NumberFormatException nfe) {
                        host_fail = true;
                    }
                host = host.substring(0, host.indexOf(":"));
            }
			/* TLD check */
            if (!host_fail) {
                host_ok = isKnownDomain(host);
            }
			/* Second try: Test if it could be an ipv4 */
            if (!host_ok && isIpAddressUrl(url))
                host_ok = true;
            fourth = host_ok;
        }
        else {
            // A url starting with "/" has no host and fails.
            fourth = false;
        }
        if (!fourth)
            return false;

		/*
		 * Fifth test: Test if url already points to one of the service domains
		 */
        if (!(url_l.startsWith("http://") || url_l.startsWith("https://") || url_l.startsWith("ftp://")))
            url_l = "http://" + url_l;
        for (String serviceDomain : serviceDomains) {
            if (url_l.contains(serviceDomain)) {
                String urlToCheck = url_l;
				/* Remove protocol */
                if (urlToCheck.contains("://"))
                    urlToCheck = urlToCheck.substring(urlToCheck.indexOf("://") + 3);
				/* Remove slash and following part */
                if (urlToCheck.contains("/") && !urlToCheck.startsWith("/"))
                    urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("/"));
                else if (urlToCheck.startsWith("/"))
                    return false;
				/* Remove port if necessary */
                if (urlToCheck.contains(":"))
                    urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf(":"));
				/* Test if domain is at the end of url */
                if (urlToCheck.endsWith(serviceDomain)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the version of the current app.
     *
     * @return Version as string, fallback value 3.8
     */
    protected String getAppVersion() {
        String version;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package manager cannot find this app's own package.
            version = "3.8"; // Fallback value
        }
        return version;
    }

    /**
     * Tests if an url contains an ipv4 address.
     *
     * @param url The url to check
     * @return boolean
     */
    protected boolean isIpAddressUrl(String url) {
        // Each octet is 1 to 3 digits with no range check. After the host and an optional port of
        // up to 5 digits, at least one slash must follow.
        if (url.matches("((http|https|ftp)://){0,1}(\\d{1,3}\\.){3}\\d{1,3}(:\\d{1,5}){0,1}(/)+.*"))
            return true;
        else
            return false;
    }

    /**
     * Adds 'http://' to a string if it doesn't start with a protocol definition like 'http://' or 'ftp://'
     * and makes the hostname of the URL lowercase (http://(domain)/(rest))
     * @param url The url to check and rewrite
     * @return The updated url
     */
    protected String normalizeUrl(String url) {
        // 1. Trim
        url = url.trim();
        // 2. Prepend protocol name
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("ftp://") && !url.toLowerCase().startsWith("https://"))
            url = "http://" + url;
        // 3. Lowercase hostname part of url
        String protocol = url.substring(0, url.indexOf("://") + 3);
        url = url.substring(url.indexOf("://") + 3);
        String restOfUrl = "";
        // 3. Seperate rest of url
        if (url.contains("/")) {
            restOfUrl = url.substring(url.indexOf("/"));
            url = url.substring(0, url.indexOf("/"));
        }
        return protocol + url.toLowerCase() + restOfUrl;
    }

    /**
     * Suggests to open the market app with the dedicated url.
     * Falls back to the web store page if no market app is available.
     */
    protected void openAppStore() {
        String appPackageName = context.getPackageName();
        try {
            // ActivityNotFoundException means no installed app handles the market: scheme, so the
            // store web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Suggests to share an url with a title.
     *
     * @param url The url to share
     */
    protected void shareText(String url) {
        // The subject and chooser title use the url without http or https, while the shared text
        // keeps the full url.
        String smallUrl = stripProtocol(url, true, true, false);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, smallUrl);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        Intent chintent = Intent.createChooser(shareIntent, smallUrl + " " + context.getString(R.string.share));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        chintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chintent);
    }

    /**
     * Rewrites an url from http://... to https://...
     *
     * @param url The url to check and to rewrite
     * @return The rewritten url
     */
    protected String toHttps(String url) {
        if (url.startsWith("http://"))
            return "https://" + url.substring(7);
        return url;
    }

    private class CreateLinkTask extends AsyncTask {
        /**
         * Tries to create an short url using an given url and options.
         *
         * @param varsmap A map with all needed values (url, servicedomain, urlwish, password...)
         * @return The created ShortenedLink, or a ShortenedLink carrying the error
         */
        protected ShortenedLink createShortLink(Map<String, Object>... varsmap) {
            Map<String, Object> vars = varsmap[0];
            String url_send = (String) vars.get("url");
            String servicedomain_send = (String) vars.get("servicedomain");
            String urlwish = (String) vars.get("urlwish");
            String password = (String) vars.get("password");
            String start = (String) vars.get("start");
            String end = (String) vars.get("end");
            Integer maxclicks = (Integer) vars.get("maxclicks");
            String deletelink_send_url_format = (String) vars.get("deletelink_send");
            String noref_send_url_format = (String) vars.get("noref_send");
            String via = (String) vars.get("via");


		/*
         * Prepare some things
		 */
            HttpURLConnection urlConnection = null;

		/*
		 * POST data preparation
		 */
            String urlParameters;
            try {
                // Every value is URL-encoded, and maxclicks is sent as a decimal string, for
                // example "&maxclicks=0".
                urlParameters = "url=" + URLEncoder.encode(url_send, "UTF-8") + "&servicedomain=" + URLEncoder.encode(servicedomain_send, "UTF-8") + "&urlwish=" + URLEncoder.encode(urlwish, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&start=" + URLEncoder.encode(start, "UTF-8") + "&end=" + URLEncoder.encode(end, "UTF-8") + "&maxclicks=" + URLEncoder.encode(String.valueOf(maxclicks), "UTF-8") + "&deletelink=" + URLEncoder.encode(deletelink_send_url_format, "UTF-8") + "&noref=" + URLEncoder.encode(noref_send_url_format, "UTF-8") + "&via=" + URLEncoder.encode(via, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Kurzlink App", "UnsupportedEncodingExcpetion");
                String errormsg = context.getString(R.string.error_occured) + " (UEE)";
                ErrorLog.getInstance(context).logError(e);
                return new ShortenedLink(url_send, e, errormsg);
            }

		/*
		 * Open connection & send URL to our server
		 */
            HttpsURLConnection.setFollowRedirects(true);
            HttpsURLConnection httpsurlconnection = null;
            try {
                // The chosen service domain becomes the host of an HTTPS request to /newurl.
                URL url = new URL("https://" + servicedomain_send + "/newurl");
                httpsurlconnection = (HttpsURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                Log.e("Kurzlink App", "MalformedURLException");
                String errormsg = context.getString(R.string.general_or_network_failure);
                ErrorLog.getInstance(context).logError(e);
                return new ShortenedLink(url_send, e, errormsg);
            } catch (IOException e) {
                Log.e("Kurzlink App", "IOException");
                String errormsg = context.getString(R.string.general_or_network_failure);
                ErrorLog.getInstance(context).logError(e);
                return new ShortenedLink(url_send, e, errormsg);
            } finally {
                urlConnection = httpsurlconnection;
            }

		/*
		 * If http connecton could be established, then continue processing
		 */
            if (urlConnection != null) {
				/*
				 * Configure openened connection
				 */
                String lang = Locale.getDefault().getLanguage();
                urlConnection.setRequestProperty("Accept-Language", lang);
                urlConnection.setRequestProperty("User-Agent", "Kurzlink App 3.8");
                try {
                    urlConnection.setRequestMethod("POST");
                } catch (ProtocolException e) { }
                // Only a read timeout of 7 seconds is set. Connecting uses the platform default.
                urlConnection.setReadTimeout(7000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The parameters are URL-encoded and therefore ASCII, so the byte count equals the
                // character count whatever the default charset is.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                urlConnection.setUseCaches(false);

				/* Initialize and send url */
                try {
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Prepare
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    // writeBytes sends only the low byte of each char. That is correct here only
                    // because the body is pure ASCII.
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    // Read the InputStream
                    InputStream is = urlConnection.getInputStream();
                    // readLine drops line breaks, so a multi-line reply is joined without
                    // separators before it is split.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder("");
                    while ((line = rd.readLine()) != null)
                        response.append(line);
                    rd.close();

                    // Reformat
                    String[] responseString = response.toString().split("#D!#", -1);
                    // The split keeps trailing empty fields because of the -1 limit. Field 0 is
                    // the time, 1 the short url, 2 start, 3 end, 4 secret, 5 max clicks and 6
                    // password, and empty fields become null. A reply with fewer than seven fields
                    // throws an IndexOutOfBoundsException, which is caught below.
                    String urltime = responseString[0];
                    String url = responseString[1];
                    String starttimeString = null; if (responseString[2].length() > 0) starttimeString = responseString[2];
                    String endtimeString= null; if (responseString[3].length() > 0) endtimeString = responseString[3];
                    String secretString= null; if (responseString[4].length() > 0) secretString = responseString[4];
                    // A non-numeric max-clicks field throws NumberFormatException, which is caught
                    // below.
                    Integer maxclicksValue= null; if (responseString[5].length() > 0) maxclicksValue = Integer.valueOf(responseString[5]);
                    String passwordString= null; if (responseString[6].length() > 0) passwordString = responseString[6];
                    // Reports are always taken from the last field
                    String[] reportsString = null; if (responseString[responseString.length - 1].length() > 0) reportsString = responseString[responseString.length - 1].split(";E#;");
                    // The no-referrer flag reflects what was sent, not anything in the reply.
                    boolean noreferrerBoolean = noref_send_url_format.equals("yes");

                    // Return
                    // Case: success
                    if (response.toString().trim().startsWith("http://")) {
                    }
                    return new ShortenedLink(url_send, url, reportsString, starttimeString, endtimeString, passwordString, secretString, maxclicksValue, noreferrerBoolean);
                } catch (UnsupportedEncodingException e) {
                    Log.e("Kurzlink App", "UnsupportedEncodingExcpetion");
                    String errormsg = context.getString(R.string.error_occured) + " (UEE)";
                    ErrorLog.getInstance(context).logError(e);
                    return new ShortenedLink(url_send, e, errormsg);
                } catch (IOException e) {
                    Log.e("Kurzlink App", "IOException");
                    String errormsg = context.getString(R.string.general_or_network_failure);
                    ErrorLog.getInstance(context).logError(e);
                    return new ShortenedLink(url_send, e, errormsg);
                } catch (NumberFormatException e) {
                    Log.e("Kurzlink App", "NumberFormatException");
                    String errormsg = context.getString(R.string.general_or_network_failure);
                    ErrorLog.getInstance(context).logError(e);
                    return new ShortenedLink(url_send, e, errormsg);
                } catch (IndexOutOfBoundsException e) {
                    // Replies with too few fields end here. ArrayIndexOutOfBoundsException is a
                    // subclass of IndexOutOfBoundsException.
                    Log.e("Kurzlink App", "IndexOutOfBoundsException");
                    String errormsg = context.getString(R.string.general_or_network_failure);
                    return new ShortenedLink(url_send, e, errormsg);
                } catch (Exception e) {
                    Log.e("Kurzlink App", "Exception");
                    String errormsg = context.getString(R.string.error_occured) + " (" + e.getClass().getName() + ")";
                    ErrorLog.getInstance(context).logError(e);
                    return new ShortenedLink(url_send, e, errormsg);
                } finally {
                    // Runs on every return path of the try block, so the connection is always
                    // released once opened.
                    urlConnection.disconnect();
                }
            } else {
                return new ShortenedLink(url_send, new IOException(), "error");
            }
        }

        /**
         * Executes createShortLink() and return it's return value.
         *
         * @param varsmap A map with all needed values (url, servicedomain, urlwish, password...)
         * @return The ShortenedLink produced by createShortLink()
         */
        @Override
        protected Object doInBackground(Object[] varsmap) {
            // The raw AsyncTask passes the array given to execute(), which holds one map.
            return createShortLink((Map<String, Object>[]) varsmap);
        }
    }

    private class TitleFetchTask extends AsyncTask {
        /**
         * Tries to fetch the page title of given ShortenedLink.
         *
         * @param links The ShortenedLink to use
         * @return True if the title could be fetched
         */
        protected Boolean fetchPageTitle(ShortenedLink... links) {
            // Stop, if short url generation is in progress
            if (shortenInProgress) {
                // Returns without touching the library entry, so the title stays unfetched until
                // fetchTitle is called again.
                Log.i("Kurzlink App", "Stop fetching title because of short-url priority ...");
                return false;
            }
            try {
                String pageTitle;
                // Mobile video pages are fetched with a desktop browser user agent. All other
                // links use Jsoup's default.
                if (links[0].getOriginalLink().toLowerCase().startsWith("https://m.youtube.com/") || links[0].getOriginalLink().toLowerCase().startsWith("http://m.youtube.com/"))
                    pageTitle = Jsoup.connect(links[0].getOriginalLink()).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").get().title();
                else
                    pageTitle = Jsoup.connect(links[0].getOriginalLink()).get().title();
                while (pageTitle.contains("  ")) pageTitle = pageTitle.replace("  ", " ");
                String converted = org.apache.commons.text.StringEscapeUtils.unescapeHtml4(pageTitle.length() == 0 ? null : pageTitle);
                LinkLibrary.getInstance(context).updateLink(links[0], converted, converted == null, false, false);
                return true;
            } catch (Exception e) {
                // Every failure, including network and parse errors, is recorded in the library
                // instead of being thrown.
                LinkLibrary.getInstance(context).updateLink(links[0], null, false, true, false);
                return false;
            }
        }

        /**
         * Executes fetchPageTitle() and return it's return value.
         *
         * @param links The ShortenedLink to use
         * @return The Boolean produced by fetchPageTitle()
         */
        @Override
        protected Object doInBackground(Object[] links) {
            return fetchPageTitle((ShortenedLink[]) links);
        }
    }

    private class DeleteLinkTask extends AsyncTask {
        /**
         * Tries to send a delete request to the http endpoint.
         *
         * @param secrets The secret delete url loaded from the library
         * @return The server response, "NETWORK_ERROR" or "ERROR"
         */
        protected String sendDeleteRequest(String... secrets) {
            String urlstring = secrets[0];
            urlstring = toHttps(urlstring);
            HttpsURLConnection.setFollowRedirects(true);
            HttpURLConnection urlConnection = null;
            String result = "NETWORK_ERROR";
            try {
                URL url = new URL(urlstring);
                urlConnection = (HttpsURLConnection) url.openConnection();
                if (urlConnection == null)
                    return "NETWORK_ERROR";
            } catch (MalformedURLException e) {
                return result;
            } catch (IOException e) {
                return result;
            }
			/*
			 * Configure openened connection
			 */
            String lang = Locale.getDefault().getLanguage();
            urlConnection.setRequestProperty("Accept-Language", lang);
            urlConnection.setRequestProperty("User-Agent", "Kurzlink App 3.8");
            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) { }
            urlConnection.setReadTimeout(7000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String urlParameters = "deletenow=1&deleteByApp=1";
            urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
            urlConnection.setUseCaches(false);
            try {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Send
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // Read
                InputStream is = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response = new StringBuilder("");
                while ((line = rd.readLine()) != null)
                    response.append(line);
                rd.close();

                // The raw server reply is returned unchanged, and interpreting it is left to the
                // caller.
                result = response.toString();
            } catch (IOException e) {
                // IOException gives "NETWORK_ERROR", and any other exception gives "ERROR".
                result = "NETWORK_ERROR";
            } catch (Exception e) {
                result = "ERROR";
            } finally {
                urlConnection.disconnect();
            }
            return result;
        }

        /**
         * Executes sendDeleteRequest() ot the AsyncTask.
         *
         * @param secrets The secret delete url loaded from the library
         * @return String (described by sendDeleteRequest())
         */
        @Override
        protected Object doInBackground(Object[] secrets) {
            return sendDeleteRequest((String[]) secrets);
        }
    }

    /**
     * This task asks a service domain whether a desired alias is still available.
     * (Network action must be performed asynchronously)
     *
     * @return Integer (0 = available | 1 = not available | 2 = not valid | 10 = UnsupportedEncodingException | 12 = IOException | 13 = MalformedURLException | 20 = other)
     */
    private class AvailabilityTask extends AsyncTask {
        protected Integer checkAvailability(String... input) {
            String servicedomain = input[0];
            String possiblenewurl = input[1];
            // One trailing slash is removed so the domain can be used as a host in the url below.
            if (servicedomain.endsWith("/"))
                servicedomain = servicedomain.substring(0, servicedomain.length() - 1);
            // Build POST data message
            String postmessage = "";
            try {
                postmessage = "url=" + URLEncoder.encode(possiblenewurl, "UTF-8") + "&servicedomain=" + URLEncoder.encode(servicedomain, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorLog.getInstance(context).logError(e);
                return 10;
            }
            // Start connection
            HttpsURLConnection.setFollowRedirects(true);
            HttpsURLConnection httpsurlconnection = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://" + servicedomain + "/available");
                httpsurlconnection = (HttpsURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                ErrorLog.getInstance(context).logError(e);
                return 13;
            } catch (IOException e) {
                ErrorLog.getInstance(context).logError(e);
                return 12;
            } finally {
                // Runs before the catch returns as well, but then the connection is null and never
                // used.
                urlConnection = httpsurlconnection;
            }
            // Process
            if (urlConnection != null) {
				/*
				 * Configure openened connection
				 */
                String lang = Locale.getDefault().getLanguage();
                urlConnection.setRequestProperty("Accept-Language", lang);
                urlConnection.setRequestProperty("User-Agent", "Kurzlink App 3.8");
                try {
                    urlConnection.setRequestMethod("POST");
                } catch (ProtocolException e) { }
                urlConnection.setReadTimeout(7000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postmessage.getBytes().length));
                urlConnection.setUseCaches(false);
                try {
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Prepare
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(postmessage);
                    wr.flush();
                    wr.close();

                    // Read the InputStream
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder("");
                    while ((line = rd.readLine()) != null)
                        response.append(line + "\n");
                    rd.close();
                    // Process
                    String resp = response.toString().trim();
                    // The replies must match exactly, including the leading dot. Any other reply
                    // falls through to 20.
                    if (resp.equals(".available"))
                        return 0;
                    else if (resp.equals(".not available"))
                        return 1;
                    else if (resp.equals(".not valid"))
                        return 2;
                } catch (UnsupportedEncodingException e) {
                    ErrorLog.getInstance(context).logError(e);
                    return 10;
                } catch (IOException e) {
                    ErrorLog.getInstance(context).logError(e);
                    return 12;
                } finally {
                    urlConnection.disconnect();
                }
            }
            // Reached for an unrecognized reply or when no connection was opened.
            return 20;
        }

        /**
         * Executes checkAvailability() ot the AsyncTask.
         *
         * @param input The service domain and the alias to check
         * @return The code produced by checkAvailability()
         */
        @Override
        protected Object doInBackground(Object[] input) {
            return checkAvailability((String[]) input);
        }
    }
}
