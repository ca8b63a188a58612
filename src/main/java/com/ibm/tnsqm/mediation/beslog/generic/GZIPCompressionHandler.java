/*
 * Gzip implementation of CompressionHandler. It recognises archives by name suffix, compresses a
 * file to the target path plus ".gz", and decompresses to the source path with its last extension
 * removed. Both directions copy in chunks of the caller's buffer size, return the path they wrote,
 * and turn an IOException into a RuntimeException carrying the logged message. Streams closed on
 * the normal path are set to null, so the finally blocks close only what an exception left open.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPCompressionHandler extends CompressionHandler {
    /**
     * compress appends the first entry; isCompressed accepts any entry.
     */
    private static final String[] gzipExt = {
            ".gz"
    };

    private static final CTLogger LOGGER = LoggingManager.getLogger(GZIPCompressionHandler.class);

    public GZIPCompressionHandler() {
        super();
    }

    @Override
    public boolean isCompressed(final File f) {
        for (int i = 0; i < gzipExt.length; i++) {
            // The name is lowercased first, so ".GZ" also counts.
            if (f.getName().toLowerCase().endsWith(gzipExt[i]))
                return true;
        }
        return false;
    }

    @Override
    public String compress(final File source,
                           final File target,
                           final int bufSize) {
        BufferedInputStream bis = null;
        GZIPOutputStream gzos = null;
        String zipName = null;
        try {
            // The suffix goes on the full target path, so target "out/a.log" gives the absolute
            // path of "out/a.log.gz".
            zipName = target.getAbsolutePath() + gzipExt[0];

            File t = new File(zipName);
            // A stale archive is removed before writing; the result of delete is not checked.
            if (t.exists())
                t.delete();

            bis = new BufferedInputStream(new FileInputStream(source));
            FileOutputStream fos = new FileOutputStream(zipName);

            gzos = new GZIPOutputStream(new BufferedOutputStream(fos));
            LOGGER.trace(2015, new Object[]{source.getName(), zipName});
            // bufSize must be greater than zero, since the loop ends only when read returns -1.
            byte[] data = new byte[bufSize];
            int count = 0;
            while (true) {
                count = bis.read(data, 0, data.length);
                if (count < 0)
                    break;
                gzos.write(data, 0, count);
            }
            gzos.flush();
            // Closing writes the gzip trailer; setting gzos to null stops the finally block from
            // closing it again.
            gzos.close();
            gzos = null;
            bis.close();
            bis = null;
        } catch (IOException ex) {
            // A missing or partly written archive is no result: the logged message is thrown,
            // and a partial archive may remain.
            throw new RuntimeException(LOGGER.error(2017, new Object[]{source.getAbsoluteFile(), ex.getMessage()}, ex));
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                }
            }
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (Exception ex) {
                }
            }
        }
        // On success this is the archive path; failures throw instead of returning.
        return zipName;
    }

    @Override
    public String decompress(final File f, final int bufSize) {
        BufferedOutputStream bos = null;
        GZIPInputStream gzis = null;
        String target = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            try {
                // The GZIPInputStream constructor reads the gzip header, so input that is not gzip
                // fails here. fis is closed by hand because the finally block only sees gzis.
                gzis = new GZIPInputStream(new BufferedInputStream(fis));
            } catch (IOException ex) {
                fis.close();
                throw ex;
            }
            target = f.getAbsolutePath();

            // Only the last extension is dropped, so ".../a.log.gz" becomes ".../a.log".
            int idx = f.getAbsolutePath().lastIndexOf(".");
            if (idx >= 0) {
                target = f.getAbsolutePath().substring(0, idx);
            }

            LOGGER.trace(2014, new Object[]{target, f.getName()});

            // An existing file at the target path is overwritten.
            FileOutputStream fos = new FileOutputStream(target);
            bos = new BufferedOutputStream(fos);

            byte[] data = new byte[bufSize];
            int count = 0;
            while (true) {
                count = gzis.read(data, 0, data.length);
                if (count < 0)
                    break;
                bos.write(data, 0, count);
            }
            bos.flush();
            bos.close();
            bos = null;

            gzis.close();
            gzis = null;
        } catch (IOException ex) {
            // As in compress, the logged message is thrown instead of returning a partial file.
            throw new RuntimeException(LOGGER.error(2016, new Object[]{f.getAbsoluteFile(), ex.getMessage()}, ex));
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                }
            }
            if (gzis != null) {
                try {
                    gzis.close();
                } catch (Exception ex) {
                }
            }
        }
        return target;
    }
}
