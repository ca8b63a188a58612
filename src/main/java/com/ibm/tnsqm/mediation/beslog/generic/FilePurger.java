/*
 * Command-line entry point that checks a directory argument and a day count, then hands both to
 * FileHandler.purge. That method walks readable subdirectories recursively and deletes each
 * readable file whose last-modified time is older than the day count plus a fifteen-minute buffer.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import java.io.File;

public class FilePurger {

    public static void main(String[] args) {
        // Arguments beyond the first two are ignored.
        if (args.length < 2) {
            System.err.println("Usage : FilePurger <full directory path> <max file age in days>");
            System.exit(-1);
        }

        File rootDir = new File(args[0]);
        if (!rootDir.exists()) {
            System.err.println("Invalid input directory " + args[0]);
            System.exit(-1);
        }
        if (!rootDir.isDirectory()) {
            System.err.println("Invalid input directory " + args[0]);
            System.exit(-1);
        }
        if (!rootDir.canRead()) {
            System.err.println("Invalid input directory " + args[0]);
            System.exit(-1);
        }

        // A negative age makes isRecent report every file as recent, so nothing is deleted. An age
        // of zero marks every file not stamped in the future as old.
        int maxAge = 0;
        try {
            maxAge = Integer.parseInt(args[1]);
        } catch (NumberFormatException nfex) {
            System.err.println("Invalid maximum age " + args[1]);
            System.exit(-1);
        }

        FileHandler fh = new FileHandler();
        fh.purge(rootDir, maxAge);
    }
}
