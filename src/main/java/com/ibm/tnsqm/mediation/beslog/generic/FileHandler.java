package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Will help in removing unwanted files.
 */
public class FileHandler {
    private static final CTLogger LOGGER = LoggingManager.getLogger(FileHandler.class);

    /**
     * Added on top of the day limit in isRecent. It is 900000 ms, so files just past the age limit
     * are kept a little longer.
     */
    private static long AGE_BUFFER = 15 * 60 * 1000; // 15 minutes

    /**
     * Empties the directory but keeps the directory itself.
     */
    public static void cleanDirectory(File file) {
        for (File f : file.listFiles()) {
            deleteDirectory(f);
        }
    }

    /**
     * A path that throws is logged and skipped, and the rest of the list is still processed.
     */
    public static void deleteFiles(List<String> files) {
        for (String path : files) {
            if (LOGGER.isDebug4On())
                LOGGER.debug4("Removing file:" + path);

            File f = new File(path);
            try {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            } catch (Exception ex) {
                LOGGER.error(2011, ex);

            }
        }
    }

    /**
     * Children are removed first because delete only removes an empty directory. An entry that is
     * neither a directory nor a file is left as is.
     */
    public static void deleteDirectory(File file) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteDirectory(f);
            }
            file.delete();
        } else if (file.isFile()) {
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        if (LOGGER.isDebug4On())
            LOGGER.debug4("Removing file:" + path);

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void renameFile(String origPath, String newPath) {
        File origFile = new File(origPath);
        File newFile = new File(newPath);
        if (origFile.exists()) {
            origFile.renameTo(newFile);
        }

    }

    /**
     * Negative maxDays keeps everything. Example: maxDays 2 gives a limit of 900000 + 172800000 =
     * 173700000 ms.
     */
    public static boolean isRecent(final long time, final long current, final int maxDays) {
        // TODO: NB Should perhaps be done differently:
        // the diff should be compared to maxDays if expressed in days,
        // maxHours if expressed in hours...

        if (maxDays < 0)
            return true;

        // convert maxDays to milliseconds and add max buffer
        final long maxTime = AGE_BUFFER + (long) maxDays * 24 * 60 * 60 * 1000;

        // get difference
        final long diff = current - time;

        // a timestamp in the future counts as recent
        if (diff < 0)
            return true;

        // Zero skips the buffer, so every timestamp that is not in the future counts as old.
        if (maxDays == 0)
            return false;

        // if difference is NOT greater than max age, is recent
        if (diff < maxTime)
            return true;

        return false;
    }

    /**
     * Readable subdirectories are purged first. Directories themselves are never removed, only
     * files.
     */
    public void purge(File rootDir, int maxAge) {
        File[] files = rootDir.listFiles();
        if ((files == null) || (files.length == 0))
            return;

        // we store the files to be purged
        List<File> oldFiles = new ArrayList<File>(files.length);

        // Unreadable entries are neither inspected nor deleted.
        for (File file : files) {
            if (file.canRead()) {
                if (file.isDirectory()) {
                    // go recursively
                    purge(file, maxAge);
                } else {
                    // get last modified date
                    boolean isRecent = isRecent(file.lastModified(), System.currentTimeMillis(), maxAge);
                    if (!isRecent) {
                        oldFiles.add(file);
                    }
                }
            }
        }

        if (LOGGER.isDebug4On())
            LOGGER.debug4("Number of files to be purged from directory " + rootDir.getAbsolutePath() + " : " + oldFiles.size());

        // now purge them
        for (File oldFile : oldFiles) {
            try {
                // Logged before the exists check, so a file that vanished in the meantime is still
                // reported.
                LOGGER.localise(2010, new Object[]{oldFile});
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            } catch (Exception ex) {
                LOGGER.error(2012, new Object[]{oldFile}, ex);
            }
        }
    }
}
