package org.dalverio.urlshortener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Class which maps rules in regex format to identifiers. Handles syntax difference between
 * regex and the user-visible format.
 */
public class BlacklistManager implements ActionHandler {

    /**
     * Each key should equal its rule's title. addRuleFromUrl, renameRule and normalizeNames keep
     * it that way, and removeRule relies on it.
     */
    private LinkedHashMap<String, BlacklistRule> rules;
    private Context context;
    private SharedPreferences prefs;
    private static BlacklistManager instance;
    private UrlShortener fileHelper;
    /**
     * Same external directory and backup file name that LinkStorage writes the blacklist backup
     * to.
     */
    protected File blacklistDir;
    protected File backupFile;
    //set whenever the rules change, reset by isChangedAndReset()
    protected static boolean changed = false;

    private BlacklistManager(Context context) {
        this.context = context;
        fileHelper = new UrlShortener(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        rules = new LinkedHashMap<String, BlacklistRule>();
        File blacklist = context.getFileStreamPath(".blacklist");
        File sdTarget = android.os.Environment.getExternalStorageDirectory();
        blacklistDir = new File(sdTarget.getAbsolutePath() + "/.kurzlinkapp");
        backupFile = new File(blacklistDir, ".blacklist-backup");
        //load blacklist from internal storage file if it exists
        try {
            if (blacklist.exists()) {
                try (FileInputStream fis = context.openFileInput(".blacklist");
                     ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis))) {
                    // Unchecked cast of the map that LinkStorage's BlacklistWriter serialized.
                    rules = (LinkedHashMap<String, BlacklistRule>) ois.readObject();
                }
                Log.i("Kurzlink App", "Loaded blacklist with " + rules.size() + " rules.");
            }
        } catch (Exception e) {
            // Any failure, such as a corrupt file, leaves rules as the empty map created before
            // the load.
            Log.e("Kurzlink App", "Failed to read the blacklist.");
            ErrorLog.getInstance(context).logError(e);
        }
    }

    /**
     * Lazily created singleton; the context from the first call is kept and later contexts are
     * ignored.
     */
    protected static BlacklistManager getInstance(Context context) {
        if (instance == null) {
            instance = new BlacklistManager(context);
        }
        return instance;
    }

    protected String toRegex(String rule) {
        rule = rule.replace("\\", "\\\\");
        rule = rule.replace(".", "\\.");
        rule = rule.replace("+", "\\+");
        rule = rule.replace("?", "\\?");
        rule = rule.replace("}", "\\}");
        rule = rule.replace("{", "\\{");
        // A leading *:// becomes the required group (ftp|http|https) once the brackets are
        // converted below.
        if (rule.startsWith("*://")) { //FTP, HTTP and HTTPS
            rule = "[ftp|http|https]://" + rule.substring(4);
        }
        rule = rule.replace("*", ".+");
        rule = rule.replace(")", "){0,1}");
        rule = rule.replace("[", "(");
        rule = rule.replace("]", ")");
        return rule;
    }

    /**
     * Returns the live map, not a copy, so changes made through it bypass saveRules and the
     * changed flag.
     */
    protected LinkedHashMap<String, BlacklistRule> getRules() {
        return this.rules;
    }

    protected BlacklistRule createRule(String urlStr, boolean excludeSubdomains,
                                       boolean excludeAllSubdomains) {
        if (excludeSubdomains && excludeAllSubdomains) {
            throw new UnsupportedOperationException("Do not set domainwide and subdomainwide true!");
        }

        //subsequent code doesn't handle capitals
        urlStr = urlStr.trim().toLowerCase();
        String domain = fileHelper.extractDomain(urlStr);
        boolean domainPrefixSet = false;
        int domainPrefixStartIndex = 0;
        int domainPrefixEndIndex = urlStr.indexOf(domain);
        String domainPrefix = urlStr.substring(domainPrefixStartIndex, domainPrefixEndIndex);
        if (domainPrefix.contains("://")) {
            domainPrefix = domainPrefix.substring(domainPrefix.indexOf("://") + 3);
        }
        if (domainPrefix.length() > 0) {
            domainPrefixSet = true;
        }
        String subdomainPart = "(www.)";
        if (!excludeAllSubdomains && excludeSubdomains && domainPrefixSet) {
            subdomainPart = "(www.)" + domainPrefix;
        } else if (excludeAllSubdomains) {
            subdomainPart = "(*.)";
        }

        //without a matching option, the URL itself is the pattern
        String pattern = urlStr;
        String linkTitle = "";
        BlacklistRule tempRule = null;
        // FTP rules get no optional www group and use the full pattern, scheme included, as their
        // title. With neither option set, the whole URL is the pattern.
        if (urlStr.startsWith("ftp://")) {
            if (excludeSubdomains && !domainPrefixSet) {
                pattern = "ftp://" + domain + "(/(*))";
            } else if (excludeSubdomains && domainPrefixSet) {
                pattern = "ftp://" + domainPrefix + domain + "(/(*))";
            } else if (excludeAllSubdomains) {
                pattern = "ftp://(*.)" + domain + "(/(*))";
            }
            tempRule = new BlacklistRule(pattern, pattern, true);
        } else {
            // For http and https the scheme is cut off. Any other URL, such as one without a
            // scheme, is used whole and gets http(s):// put in front.
            String prefix = urlStr;
            if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
                prefix = urlStr.substring(urlStr.indexOf("://") + 3);
            }
            // IP-address URLs: excludeSubdomains blocks the whole host, while excludeAllSubdomains
            // falls back to the page pattern.
            if (fileHelper.isIpAddressUrl(urlStr)) {
                if (excludeSubdomains) { //IP address + domain wide
                    pattern = "http(s)" + "://" + domain + "(/(*))";
                } else {
                    pattern = "http(s)" + "://" + prefix;
                }
            } else if (!excludeSubdomains && !excludeAllSubdomains) { //page specific
                if (prefix.toLowerCase().startsWith("www.")) {
                    prefix = prefix.substring(prefix.indexOf("www.") + 4);
                }
                pattern = "http(s)://" + subdomainPart + prefix;
            } else if (excludeSubdomains) { //domain wide
                pattern = "http(s)://" + subdomainPart + domain + "(/(*))";
            } else { //all subdomains
                pattern = "http(s)://(*.)" + domain + "(/(*))";
            }
        }
        if (tempRule == null) {
            //the title is the pattern without scheme and optional "(www.)"
            linkTitle = pattern.substring(pattern.indexOf("://") + 3);
            if (linkTitle.startsWith("(www.)")) {
                linkTitle = linkTitle.substring(6);
            }
            tempRule = new BlacklistRule(pattern, linkTitle, true);
        }
        //validate as last step
        if (!this.isValidPattern(pattern)) {
            // For example, a URL with an unmatched parenthesis or a second :// yields null here.
            tempRule = null;
        }
        return tempRule;
    }

    protected boolean hasBackup() {
        return backupFile.exists();
    }

    /**
     * Compares rule titles, not map keys, so a rule whose title was changed but not yet re-keyed
     * counts under its new title.
     */
    protected boolean nameExists(String name) {
        boolean exists = false;
        for (String s : rules.keySet()) {
            BlacklistRule r = rules.get(s);
            if (r.getTitle().equals(name)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    //returns false if the new name is taken or no rule has the current name
    protected boolean renameRule(String currentName, String newName) {
        if (currentName.equals(newName)) {
            return true;
        }
        if (nameExists(newName)) {
            return false;
        }
        BlacklistRule rule = rules.get(currentName);
        if (rule != null) {
            rule.setTitle(newName);
            // Re-keying moves the rule to the end of the insertion order.
            rules.remove(currentName);
            rules.put(newName, rule);
            changed = true;
            this.saveRules();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores the rule under the given title without checking nameExists, so an existing entry with
     * that key is replaced. An invalid pattern is rejected before anything is saved.
     */
    protected boolean addRule(String title, BlacklistRule rule) {
        if (!isValidPattern(rule.getRule())) {
            return false;
        }
        rules.put(title, rule);
        this.saveRules();
        changed = true;
        return true;
    }

    //return the conflicting name or null, if no conflict exists
    protected String findNameConflict(String newRule, BlacklistRule currentRule) {
        // Compares patterns, not names: returns the title of the first rule, in insertion order,
        // whose pattern equals newRule. currentRule, when given, is excluded by title so that a
        // rule being edited does not conflict with itself.
        String conflictingName = null;
        for (String s : rules.keySet()) {
            BlacklistRule tempRule = rules.get(s);
            boolean ignore = false;
            if (currentRule != null && currentRule.getTitle().equals(
                    tempRule.getTitle())) {
                ignore = true;
            }
            if (!ignore && tempRule.getRule().equals(newRule)) {
                conflictingName = tempRule.getTitle();
                break;
            }
        }
        return conflictingName;
    }

    /**
     * Returns the title the rule was stored under, or null when createRule rejected the URL.
     */
    protected String addRuleFromUrl(String urlStr, boolean excludeSubdomains,
                                    boolean excludeAllSubdomains) {
        BlacklistRule rule = createRule(urlStr, excludeSubdomains, excludeAllSubdomains);
        if (rule == null) {
            return null;
        }
        String title = rule.getTitle();
        //check if the link title is in use, then get a new name and finally add
        //the rule
        if (this.nameExists(title)) {
            // Takes the lowest free suffix from 2: if example.com and example.com-2 are taken, the
            // title becomes example.com-3.
            int counter = 2;
            while (this.nameExists(title + "-" + counter)) {
                counter++;
            }
            title = title + "-" + counter;
            rule.setTitle(title);
        }
        rules.put(rule.getTitle(), rule);
        this.saveRules();
        changed = true;
        return title;
    }

    /**
     * Re-keys every rule whose key differs from its title, adding a suffix when another rule
     * already has that title. It always saves and sets changed, even when nothing was renamed.
     */
    protected void normalizeNames() {
        ArrayList<String> toRename = new ArrayList<String>();
        for (String s : rules.keySet()) {
            BlacklistRule r = rules.get(s);
            if (!r.getTitle().equals(s)) {
                toRename.add(s);
            }
        }
        //rename rules with changed names, if necessary (key differs from name)
        while (toRename.size() > 0) {
            //taken out first, so that its own title does not count as taken
            BlacklistRule current = rules.remove(toRename.get(0));
            String newName = current.getTitle();
            int counter = 2;
            // The plain title is tried first, then title-2, title-3 and so on, until nameExists is
            // false.
            while (this.nameExists(newName)) {
                newName = current.getTitle() + "-" + counter;
                counter++;
            }
            if (!newName.equals(current.getTitle())) {
                current.setTitle(newName);
            }
            rules.put(newName, current);
            toRename.remove(0);
        }
        changed = true;
        this.saveRules();
    }

    protected boolean isValidPattern(String rule) {
        if (rule.contains("(|") || rule.contains("|)") ||
                fileHelper.countOccurrences(rule, "://") != 1) {
            return false;
        }
        boolean valid = true;
        //"[" and "]" become a group in toRegex as well, so they count as brackets too
        int openingBrackets = 0;
        for (int i = 0; i < rule.length(); i++) {
            if (rule.charAt(i) == '(' || rule.charAt(i) == '[') {
                openingBrackets++;
            } else if (rule.charAt(i) == ')' || rule.charAt(i) == ']') {
                openingBrackets--;
            }
            if (openingBrackets < 0) {
                valid = false;
                break;
            }
        }
        if (valid && openingBrackets != 0) {
            valid = false;
        }
        return valid;
    }

    /**
     * A key not in the map is taken to be a title not yet re-keyed, so the map is normalized first
     * and the key removed afterwards. If no rule has that title either, nothing is removed, but
     * the map is still saved.
     */
    protected void removeRule(String key) {
        if (rules.containsKey(key)) {
            rules.remove(key);
            this.saveRules();
        } else { //new names computed, but rules not yet updated (saved)
            normalizeNames();
            rules.remove(key);
            this.saveRules();
        }
        changed = true;
    }

    /**
     * saveRules sets changed, so clearing also marks the blacklist as changed.
     */
    protected void clearRules() {
        rules.clear();
        this.saveRules();
    }

    protected int getRuleCount() {
        return rules.size();
    }

    /**
     * Hands the live map to LinkStorage, which writes it on a background task, so this returns
     * before the file is written. The backup flag needs the createBlacklistBackup preference
     * (default true) and mounted external storage.
     */
    protected void saveRules() {
        changed = true;
        boolean backupEnabled = prefs.getBoolean("createBlacklistBackup", true) &&
                fileHelper.isExternalStorageMounted();
        LinkStorage.getInstance(context).saveBlacklist(rules, backupEnabled);
        // When backups are off, an existing backup is deleted at once on this thread. Its
        // directory goes too, but File.delete only removes it if empty.
        boolean backupDisabledAndBackupExists = !prefs.getBoolean("createBlacklistBackup", true) &&
                fileHelper.isExternalStorageMounted() && backupFile.exists();
        if (backupDisabledAndBackupExists) {
            backupFile.delete();
            blacklistDir.delete();
        }
    }

    /**
     * Same asynchronous path as saveRules; nothing here waits for the write.
     */
    protected void saveRulesNow() {
        saveRules();
    }

    /**
     * Replaces the in-memory rules with the map in the external backup and saves it as the new
     * internal blacklist. When storage is unreadable or no backup exists, nothing happens. A read
     * failure is logged and shown as a toast, and the current rules are kept.
     */
    protected void restoreBackup() {
        try {
            if (fileHelper.isExternalStorageReadable() && backupFile.exists()) {
                try (ObjectInputStream ois = LinkLibrary.openBackupStream(backupFile)) {
                    rules = (LinkedHashMap<String, BlacklistRule>) ois.readObject();
                }
                this.saveRules();
                changed = true;
            }
        } catch (Exception e) {
            ErrorLog.getInstance(context).logError(e);
            Log.e("Kurzlink App", "Failed restore backup.");
            Toast.makeText(context, context.getString(R.string.error_occured),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Test-and-clear on the static flag: the first caller after a change gets true, and later
     * callers get false until the next change.
     */
    protected boolean isChangedAndReset() {
        boolean wasChanged = false;
        if (changed) {
            wasChanged = true;
            changed = false;
        }
        return wasChanged;
    }
}
