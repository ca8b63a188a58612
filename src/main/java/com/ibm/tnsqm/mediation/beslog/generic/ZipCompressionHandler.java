package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class implements CompressionHandler interface to compress and decompress
 * ZIP files.
 */
public class ZipCompressionHandler extends CompressionHandler 
{

    /**
     * compress appends only the first extension, while isCompressed checks every listed extension,
     * ignoring case.
     */
    private static final String[] zipExt = {".zip"};
    private static final CTLogger LOGGER = LoggingManager.getLogger(ZipCompressionHandler.class);
    
    /* (non-Javadoc)
     * @see com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler#isCompressed(java.io.File)
     */
    @Override
    public boolean isCompressed(File f)
    {    
        // The check uses the file name alone, ignoring case, so a.ZIP counts too. The content is
        // never inspected.
        for (int i = 0; i < zipExt.length; i++)
        {
            if (f.getName().toLowerCase().endsWith(zipExt[i]))
            {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler#compress(java.io.File, java.io.File, int)
     */
    @Override
    public String compress(File source, File target, int bufSize) 
    {
        BufferedInputStream bis = null;
        ZipOutputStream zos = null;
        String zipName = null;
        try 
        {
          // The archive name is the full target path plus .zip, e.g. /out/a.log becomes
          // /out/a.log.zip.
          zipName = target.getAbsolutePath()+zipExt[0];
          File t = new File(zipName);          
          if( t.exists() ) t.delete();
          
          /* create the in and output streams */
          bis = new BufferedInputStream(new FileInputStream(source));
          FileOutputStream fos = new FileOutputStream(zipName);
          zos = new ZipOutputStream(new BufferedOutputStream(fos));
          
          /* trace the compression in the log file */
          LOGGER.trace(2003, new Object[]{source.getName(), zipName});
          
          /* create a new entry */
          ZipEntry entry = new ZipEntry(source.getName());
          // The single entry is named after the source file only, without its directories.
          zos.putNextEntry(entry);

          /* write through */  
          byte data[] = new byte[bufSize];
          int count = 0;
          
          // bufSize must be positive. With an empty buffer, read returns 0 rather than -1 and the
          // loop never ends.
          while ((count = bis.read(data, 0, data.length)) >= 0) {
              zos.write(data,0,count);
          }
          /* in and output is complete */
          zos.flush();
          // Closing finishes the entry and writes the archive's directory. The reference is then
          // nulled so finally does not close it a second time.
          zos.close();
          zos = null;
          bis.close();
          bis = null;
        }
        catch (IOException ex) 
        {
            // A missing or partly written archive is no result: the logged message is thrown.
            throw new RuntimeException(LOGGER.error(2005, new Object[]{source.getAbsoluteFile(), ex.getMessage()}, ex));
        }
        finally
        {
            /* cleanup resources */
            if (bis != null) { try { bis.close(); } catch (Exception ex) {}}
            if (zos != null) { try { zos.close(); } catch (Exception ex) {}}
        }
        return zipName;
    }

    /* (non-Javadoc)
     * @see com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler#decompress(java.io.File, int)
     */
    @Override
    public String decompress(File f, int bufSize) 
    {
        BufferedOutputStream bos = null;
        ZipInputStream zis = null;
        String target = null;
        
        try 
        {
            /* create the in and output streams */
            FileInputStream fis = new FileInputStream(f);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            
            /* loop all archived entries */
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) 
            {
                /* trace the decompression in the log file */
                LOGGER.trace(2002, new Object[]{entry.getName(), f.getName()});
                
                /* create a new output */
                String entryTarget = f.getAbsoluteFile().getParent()+File.separator+entry.getName();
                /* skip entries that would be written outside the archive's directory */
                if (!new File(entryTarget).getCanonicalPath().startsWith(
                        new File(f.getAbsoluteFile().getParent()+File.separator).getCanonicalPath()+File.separator))
                {
                    // Example: for an archive in /in, entry ../x resolves to /x and is skipped.
                    // The appended separator also rejects /in2/x, which shares the prefix.
                    continue;
                }
                // A folder entry is created, and so are the folders above a file entry.
                if (entry.isDirectory())
                {
                    new File(entryTarget).mkdirs();
                    continue;
                }
                new File(entryTarget).getParentFile().mkdirs();
                // target keeps only the last extracted path. It stays null when the archive has no
                // file entries or all entries were skipped.
                target = entryTarget;
                FileOutputStream fos = new FileOutputStream(target);
                bos = new BufferedOutputStream(fos);
                byte data[] = new byte[bufSize];
                int count = 0;
                
                /* write through */
                while ((count = zis.read(data, 0, data.length)) >= 0) 
                {
                    // zis.read returns -1 at the end of the current entry, so each output file
                    // gets only its own entry's bytes.
                    bos.write(data,0,count);
                }
                /* in and output is complete */
                bos.flush();
                bos.close();
                bos = null;
            }
            zis.close();
            zis = null;
        } 
        catch (IOException ex) 
        {
            // A partly extracted entry is no result: the logged message is thrown.
            throw new RuntimeException(LOGGER.error(2004, new Object[]{f.getAbsoluteFile(), ex.getMessage()}, ex));
        }
        finally
        {
            /* cleanup resources */
            if (bos != null) { try { bos.close(); } catch (Exception ex) {}}
            if (zis != null) { try { zis.close(); } catch (Exception ex) {}}
        }
        return target;
    }

}
