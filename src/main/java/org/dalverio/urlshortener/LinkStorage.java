/*
 * Writes the blacklist, the short-link library and the error log to internal files by starting one
 * AsyncTask per save, so callers never wait for the disk. Each kind of write has a static busy
 * flag held during its write. A new task polls that flag every 50 ms and gives up after about 10
 * seconds, so two writes of the same file do not overlap. After the internal write, the blacklist
 * and link writers refresh or delete a copy on external storage, using the backup setting from the
 * most recent save call.
 */
package org.dalverio.urlshortener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * Class that controls access to the link storage (where the ShortenedLinks and blacklist rules
 * are saved to disk) from the UI thread.
 */
public class LinkStorage implements ActionHandler {

    private SharedPreferences prefs;
    private Context context;
    private UrlShortener fileHelper;
    private static LinkStorage instance;
    /**
     * Busy flags are static, so all tasks of one kind share them; each is set when its write
     * starts and cleared when it ends.
     */
    private static boolean savingBlacklist = false;
    private static boolean savingBlacklistBackup = false;
    private static boolean savingLinks = false;
    private static boolean savingLinksBackup = false;
    private static boolean savingErrorLog = false;
    /**
     * Set on the calling thread and read later inside the task, so when several saves are queued
     * the value from the latest call applies.
     */
    private static boolean blacklistBackupEnabled = false;
    private static boolean linksBackupEnabled = false;
    /**
     * Same external directory and backup file names that BlacklistManager checks and deletes.
     */
    private File dir;
    private File blacklistBackupFile;
    private File linksBackupFile;

    private LinkStorage(Context context) {
        File sdTarget = android.os.Environment.getExternalStorageDirectory();
        dir = new File(sdTarget.getAbsolutePath() + "/.kurzlinkapp");
        blacklistBackupFile = new File(dir, ".blacklist-backup");
        linksBackupFile = new File(dir, ".links-backup");
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        fileHelper = new UrlShortener(context);
    }

    protected static LinkStorage getInstance(Context context) {
        if (instance == null) {
            instance = new LinkStorage(context);
        }
        return instance;
    }

    /**
     * Always returns true. Only a failure to start the task is logged; write errors are not
     * reported back.
     */
    protected boolean saveErrorLog(HashMap<Long, String> errorLog) {
        try {
            new ErrorLogWriter().execute(errorLog);
        } catch (Exception e) {
            Log.e("Kurzlink App", "Failed to save the error log.");
        }

        return true;
    }

    /**
     * true means the task was started, not that the file was written; a start failure is recorded
     * in the error log.
     */
    protected boolean saveBlacklist(LinkedHashMap<String, BlacklistRule> rules,
                                    boolean backupEnabled) {
        boolean sucess = true;
        blacklistBackupEnabled = backupEnabled;
        try {
            new BlacklistWriter().execute(rules);
        } catch (Exception e) {
            ErrorLog.getInstance(context).logError(e);
            sucess = false;
        }
        return sucess;
    }

    /**
     * Mirrors saveBlacklist for the short-link map.
     */
    protected boolean saveShortLinks(LinkedHashMap<String, ShortenedLink> links,
                                     boolean backupEnabled) {
        boolean success = true;
        linksBackupEnabled = backupEnabled;
        try {
            new ShortLinkWriter().execute(links);
        } catch (Exception e) {
            ErrorLog.getInstance(context).logError(e);
            success = false;
        }
        return success;
    }

    private class ErrorLogWriter extends AsyncTask<HashMap<Long, String>, Void, Boolean> {

        /**
         * Waits while another error-log write holds the flag, for up to 200 retries of 50 ms.
         * After that it returns false and writes nothing; an interrupt only ends the current
         * sleep.
         */
        @Override
        protected Boolean doInBackground(HashMap<Long, String>... params) {
            int retryCount = 0;
            while (LinkStorage.savingErrorLog) {
                try {
                    Thread.sleep(50);
                    if (retryCount < 200) {
                        retryCount++;
                    } else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    //keep waiting
                }
            }
            return writeErrorLog(params[0]);
        }

        private boolean writeErrorLog(HashMap<Long, String> log) {
            boolean success = true;
            LinkStorage.savingErrorLog = true;
            try {
                // MODE_PRIVATE replaces the file's contents, so each save stores the whole map.
                FileOutputStream fos = context.openFileOutput(".error-log", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                oos.writeObject(log);
                oos.close();
            } catch (ConcurrentModificationException e1) {
                Log.e("Kurzlink App", "ConcurrentModificationException occured while writing " +
                        "the error log. Retry in a moment ...");
                try {
                    Thread.sleep(new Random().nextInt(2751) + 750);
                } catch (InterruptedException e2) {

                }
                this.doInBackground(log);
                success = false;
            } catch (Exception e) {
                Log.e("Kurzlink App", "Exception occured while writing the error log");
                success = false;
            }
            // Cleared on every path, success or failure, so that waiting tasks can go on.
            LinkStorage.savingErrorLog = false;
            return success;
        }

    }

    private class BlacklistWriter extends
            AsyncTask<LinkedHashMap<String, BlacklistRule>, Void, Boolean> {

        /**
         * Waits on the blacklist flag in the same way. The backup step runs even if the internal
         * write failed. An empty map deletes the backup file but leaves its directory. Backup
         * errors are only logged and do not change the result.
         */
        @Override
        protected Boolean doInBackground(LinkedHashMap<String, BlacklistRule>... params) {
            int retryCount = 0;
            while (LinkStorage.savingBlacklist) {
                try {
                    Thread.sleep(50);
                    if (retryCount < 200) {
                        retryCount++;
                    } else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    //keep waiting
                }
            }
            boolean success = writeBlacklist(params[0]);
            try {
                if (LinkStorage.blacklistBackupEnabled && params[0].size() > 0) {
                    writeBlacklistBackup(params[0]);
                } else if (params[0].size() == 0 && blacklistBackupFile.exists()) {
                    blacklistBackupFile.delete();
                }
            } catch (Exception e2) {
                Log.e("Kurzlink App", "Exception occured while writing blacklist backup.");
            }
            return success;
        }

        private boolean writeBlacklist(LinkedHashMap<String, BlacklistRule> rules) {
            boolean success = true;
            LinkStorage.savingBlacklist = true;
            try {
                FileOutputStream fos = context.openFileOutput(".blacklist", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                oos.writeObject(rules);
                oos.close();
            } catch (ConcurrentModificationException e1) {
                // Same random pause and repeated call as for the error log, but the exception is
                // also put in the error log.
                ErrorLog.getInstance(context).logError(e1);
                Log.e("Kurzlink App", "ConcurrentModificationException occured while " +
                        "writing blacklist. Retry in a moment ...");
                try {
                    Thread.sleep(new Random().nextInt(2751) + 750);
                } catch (InterruptedException e2) { }
                this.doInBackground(rules);
                success = false;
            } catch (Exception e) {
                ErrorLog.getInstance(context).logError(e);
                Log.e("Kurzlink App", "Exception occured while writing blacklist");
                success = false;
            }
            LinkStorage.savingBlacklist = false;
            return success;
        }

        /**
         * The setting is read again here, so turning it off after the save call skips the backup.
         * Unmounted storage or a write error returns false; a disabled setting returns true
         * without writing.
         */
        private boolean writeBlacklistBackup(LinkedHashMap<String, BlacklistRule> rules) {
            boolean success = true;
            LinkStorage.savingBlacklistBackup = true;
            boolean backupEnabled = prefs.getBoolean("createBlacklistBackup", true);
            if (backupEnabled && fileHelper.isExternalStorageMounted()) {
                try {
                    if (rules.size() > 0) {
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // The directory is created on first use, and FileOutputStream replaces any
                        // earlier backup.
                        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(
                                new FileOutputStream(blacklistBackupFile)));
                        oos.writeObject(rules);
                        oos.close();
                    } else if (blacklistBackupFile.exists()) {
                        blacklistBackupFile.delete();
                        dir.delete();
                    }
                } catch (ConcurrentModificationException e) {
                    ErrorLog.getInstance(context).logError(e);
                    Log.e("Kurzlink App", "ConcurrentModificationException occured while " +
                            "writing blacklist backup. Retry in a moment ...");
                    try {
                        Thread.sleep(new Random().nextInt(2751) + 750);
                    } catch (InterruptedException e2) { }
                    this.doInBackground(rules);
                    success = false;
                } catch (Exception e3) {
                    ErrorLog.getInstance(context).logError(e3);
                    Log.e("Kurzlink App", "Exception occured while writing blacklist backup.");
                    success = false;
                }
            } else if (!fileHelper.isExternalStorageMounted()) {
                success = false;
            }
            LinkStorage.savingBlacklistBackup = false;
            return success;
        }
    }

    /**
     * Mirrors BlacklistWriter for the short-link map, the internal file .shortlinks and the backup
     * .links-backup.
     */
    private class ShortLinkWriter extends AsyncTask<LinkedHashMap<String, ShortenedLink>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(LinkedHashMap<String, ShortenedLink>... params) {
            int retryCount = 0;
            while (LinkStorage.savingLinks) {
                try {
                    Thread.sleep(50);
                    if (retryCount < 200) {
                        retryCount++;
                    } else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    //keep waiting
                }
            }
            boolean success = writeLinks(params[0]);
            try {
                if (LinkStorage.linksBackupEnabled && params[0].size() > 0) {
                    writeLinksBackup(params[0]);
                } else if (params[0].size() == 0 && linksBackupFile.exists()) {
                    linksBackupFile.delete();
                }
            } catch (Exception e2) {
                Log.e("Kurzlink App", "Exception occured while writing linklist backup.");
            }
            return success;
        }

        private boolean writeLinks(LinkedHashMap<String, ShortenedLink> links) {
            boolean success = true;
            LinkStorage.savingLinks = true;
            try {
                FileOutputStream fos = context.openFileOutput(".shortlinks", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                oos.writeObject(links);
                oos.close();
            } catch (ConcurrentModificationException e1) {
                ErrorLog.getInstance(context).logError(e1);
                Log.e("Kurzlink App", "ConcurrentModificationException occured while " +
                        "writing linklist. Retry in a moment ...");
                try {
                    Thread.sleep(new Random().nextInt(2751) + 750);
                } catch (InterruptedException e2) {

                }
                this.doInBackground(links);
                success = false;
            } catch (Exception e) {
                ErrorLog.getInstance(context).logError(e);
                Log.e("Kurzlink App", "Exception occured while writing linklist");
                success = false;
            }
            LinkStorage.savingLinks = false;
            return success;
        }

        private boolean writeLinksBackup(LinkedHashMap<String, ShortenedLink> links) {
            boolean success = true;
            LinkStorage.savingLinksBackup = true;
            // Reads the createLibraryBackup setting, not the blacklist one.
            boolean backupEnabled = prefs.getBoolean("createLibraryBackup", true);
            if (backupEnabled && fileHelper.isExternalStorageMounted()) {
                try {
                    if (links.size() > 0) {
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(
                                new FileOutputStream(linksBackupFile)));
                        oos.writeObject(links);
                        oos.close();
                    } else if (linksBackupFile.exists()) {
                        // Deleting dir succeeds only when it is empty, so it stays while the
                        // blacklist backup is still in it.
                        linksBackupFile.delete();
                        dir.delete();
                    }
                } catch (ConcurrentModificationException e) {
                    ErrorLog.getInstance(context).logError(e);
                    Log.e("Kurzlink App", "ConcurrentModificationException occured while " +
                            "writing linklist backup. Retry in a moment ...");
                    try {
                        Thread.sleep(new Random().nextInt(2751) + 750);
                    } catch (InterruptedException e2) { }
                    this.doInBackground(links);
                    success = false;
                } catch (Exception e3) {
                    ErrorLog.getInstance(context).logError(e3);
                    Log.e("Kurzlink App", "Exception occured while writing linklist backup.");
                    success = false;
                }
            } else if (!fileHelper.isExternalStorageMounted()) {
                success = false;
            }
            LinkStorage.savingLinksBackup = false;
            return success;
        }
    }
}
