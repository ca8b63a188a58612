package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.config.url.DefaultPropertyEncoder;
import com.comnitel.config.url.PropertyEncoder;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites .properties files so plain-text password values become encoded ones. Values already
 * encoded are left alone, so running it again changes nothing.
 */
public class PasswordEncoder {

    private static final CTLogger LOGGER = LoggingManager.getLogger(PasswordEncoder.class);

    public static String[] ENCODE_PARAMS = {"password", "passwd", "pwd"};
    public static String TMP_SUFFIX = ".tmp";
    public static String COMMENT = "#";
    public static String EQUALS = "=";

    class PropertiesFileFilter implements FileFilter {
        public boolean accept(File pathname) {
            if (pathname.getName().endsWith(".properties"))
                return true;
            return false;
        }
    }

    /**
     * Only the top level of rootDir is scanned, with a case-sensitive suffix. A RuntimeException
     * from one file stops the remaining files.
     */
    public void encodeAll(File rootDir) {
        // we encode ONLY PROPERTIES files
        File[] files = rootDir.listFiles(new PropertiesFileFilter());
        if ((files == null) || (files.length == 0))
            return;

        for (File file : files) {
            if (file.canRead() && !file.isDirectory()) {
                encode(file);
            }
        }
    }

    public void encode(File propertiesFile) {
        // we create temp file
        File tempFile = new File(propertiesFile.getAbsolutePath() + TMP_SUFFIX);
        // Discards a temp file left over from an earlier run.
        if (tempFile.exists())
            tempFile.delete();

        // we create the default encoder
        PropertyEncoder encoder = new DefaultPropertyEncoder();

        // we read the properties file line by line and encode the password(s)
        // if plain text found
        BufferedReader rdr = null;
        BufferedWriter bwr = null;
        try {
            rdr = new BufferedReader(new FileReader(propertiesFile));
            bwr = new BufferedWriter(new FileWriter(tempFile));

            String ln = null;
            // Only lines with # in the first column count as comments. Indented ones are checked
            // like any other line.
            while ((ln = rdr.readLine()) != null) {
                // check if this is a commented line --> no need to encode it
                if (!ln.startsWith(COMMENT)) {
                    // check if an encoding is necessary
                    boolean pwd = false;
                    // A case-sensitive substring match anywhere in the line, key or value, so
                    // pwdFile=x also qualifies.
                    for (String pwdStr : ENCODE_PARAMS) {
                        if (ln.contains(pwdStr)) {
                            pwd = true;
                            break;
                        }
                    }

                    // we encode if needed and store into temp file
                    if (pwd) {
                        // we process the VALUE part --> we make sure that the value is NOT
                        // already encoded
                        String[] keyValue = ln.split(EQUALS);
                        // Exactly one '=' is required. Values containing '=' and empty values
                        // (key= splits to one element) are copied unchanged. Whitespace around '='
                        // stays part of the key and value.
                        if ((keyValue != null) && (keyValue.length == 2) &&
                                (parseEncoded(keyValue[1]) == null)) {

                            // we encode the password
                            String encoded = encoder.encode("", keyValue[1]);

                            keyValue[1] = encoded;
                            // we create the new line
                            StringBuilder buf = new StringBuilder();
                            buf.append(keyValue[0]);
                            buf.append(EQUALS);
                            buf.append(keyValue[1]);
                            ln = buf.toString();
                        }
                    }
                }

                // Line endings are rewritten as \n whatever the input used.
                bwr.write(ln);
                bwr.write("\n");
            }
            // Flushed here, so that a failure to write the rest keeps the original file.
            bwr.flush();
        } catch (IOException fnfe) {
            // On this path the original file is untouched, and the temp file may be left behind.
            throw new RuntimeException(LOGGER.error(301, new Object[]{fnfe.getMessage()}, fnfe));
        } finally {
            try {
                if (rdr != null)
                    rdr.close();
            } catch (IOException ioex) {
            }

            try {
                if (bwr != null) {
                    bwr.flush();
                    bwr.close();
                }
            } catch (IOException ioex) {
            }
        }

        // delete to rename file to original properties file
        if (propertiesFile.exists())
            propertiesFile.delete();

        // rename to original
        if (!tempFile.renameTo(propertiesFile)) {
            // The original is already deleted here, so its content survives only in the .tmp file.
            throw new RuntimeException(LOGGER.fatal(23,
                    new Object[]{tempFile.getAbsolutePath(), propertiesFile.getAbsolutePath(),
                            "Operation failed"}));
        }
    }

    /**
     * Encoded form is '@', exactly three uppercase letters, '@:', then anything.
     */
    private static final Pattern ENCODED_PATTERN = Pattern.compile("^(@\\p{Upper}{3}+@:)(.*?)");

    private static final String[] parseEncoded(String value) {
        Matcher m = ENCODED_PATTERN.matcher(value);
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2)};
        }
        return null;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage : PasswordEncoder <full directory path>");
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

        PasswordEncoder pe = new PasswordEncoder();
        pe.encodeAll(rootDir);
    }
}
