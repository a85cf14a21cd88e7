package javazoom.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ***************************************************************************
 * Archiver is used to append files to a ZIP archive. It is a singleton.
 * @see UploadBean
 */

public class Archiver 
{
    /**
     * BUFFERSIZE used to set IO buffers.
     */     
    public static int BUFFERSIZE = 4096; 
    
    /* Instance */
    private static Archiver instance = null;
    
    /* private to enforce singleton */
    private Archiver() {
    }
    
    static synchronized public Archiver getInstance() 
    {
        if (instance == null) 
        {
            instance = new Archiver();
        }
        return instance;
    }
    
    /**
     * Append file to a zip file.
     * The archive is rebuilt from a temporary copy, and the new entry name is
     * returned when a renamed entry had to be created, null otherwise.
     */     
    synchronized public String append(String archivename, UploadFile file, int maxfiles, boolean overwrite) throws UploadException, IOException
    {
        String filename = null;
        File tmpfile = null;
        File archive = new File(archivename);
        tmpfile = new File(archivename + ".tmp.zip");
        // Entries cannot be added to a ZIP in place, so the archive is moved aside and rebuilt
        // under its original name. If the rename fails, the archive is treated as missing and
        // nothing is changed.
        if (archive.renameTo(tmpfile))
        {
            archive.delete();
        }
        else
        {
            throw new UploadException(UploadException.UPLOADSTORENOTFOUND+":"+archive.getName());
        }
        // Create streams
        FileOutputStream fos = new FileOutputStream( archivename );
        ZipOutputStream zos = new ZipOutputStream( fos );
        // Read entries from tmp 
        ZipFile zin=new ZipFile(tmpfile);
        ZipEntry zen = null;
        InputStream zis = null;
        Enumeration enumd = zin.entries();
        int cpf=0;
        boolean foundfile=false;
        while (enumd.hasMoreElements()) 
        {
              zen = (ZipEntry) enumd.nextElement();
              // The "EmptyFile" placeholder is never copied into the rebuilt archive and never
              // counted toward maxfiles.
              if (zen.getName().equals("EmptyFile")) continue;
              // An entry matching the current upload filename is dropped in overwrite mode.
              if (zen.getName().equals(file.getFileName()))
              {
                  // Found a file with current upload filename.
                  foundfile=true;
                  // In overwrite mode the old entry is not copied, so only the new upload ends up
                  // under that name.
                  if (overwrite==false)
                  {
                      // Keep the existing entry.
                      zis=zin.getInputStream(zen);
                      // Reusing the source ZipEntry keeps its name and stored metadata. Its compressed
                      // size is dropped, as recompressing may give another.
                      zen.setCompressedSize(-1);
                      zos.putNextEntry(zen);
                      byte[] buffer = new byte[BUFFERSIZE];
                      int readBytes=0;
                      while((readBytes=zis.read(buffer)) != -1)
                      {           
                          zos.write(buffer,0,readBytes);
                      }
                      zos.closeEntry();
                      zis.close();                  
                  }
              }
              else
              {    
                  zis=zin.getInputStream(zen);
                  zen.setCompressedSize(-1);
                  zos.putNextEntry(zen);
                  byte[] buffer = new byte[BUFFERSIZE];
                  int readBytes=0;
                  while((readBytes=zis.read(buffer)) != -1)
                  {           
                      zos.write(buffer,0,readBytes);
                  }
                  zos.closeEntry();
                  zis.close();
              }
              // Every entry except the placeholder is counted, including one dropped for
              // overwrite, so replacing a file still counts against maxfiles.
              cpf++;
        }
        zin.close();
        // Reach max files allowed per upload.
        if ((maxfiles!=-1)&&(cpf >= maxfiles))
        {
            // The rebuilt archive keeps the copied entries and the temporary copy is removed
            // before the exception.
            zos.flush();
            zos.close();
            tmpfile.delete();            
            throw new UploadException(UploadException.UPLOADLIMITREACHED);
        }
        else
        {
        	// Check entry exists.
            if (foundfile == false)
            {
                zos.putNextEntry(new ZipEntry(file.getFileName()));
            }
            else if (overwrite == false)
            {
            	// Append an unique file name to no overwrite existing one.
                filename=file.getFileName() + "." + System.currentTimeMillis();
                // The name gets a millisecond suffix, such as "a.txt.12345", and is returned so
                // the caller knows where the upload went.
                zos.putNextEntry(new ZipEntry(filename));
            }
            else 
            {
            	// Overwrite the existing entry.
                zos.putNextEntry(new ZipEntry(file.getFileName()));
            }
        }
        // Write new file to zip file
        zis=file.getInpuStream();
        byte[] buffer = new byte[BUFFERSIZE];
        int readBytes=0;
        while((readBytes=zis.read(buffer)) != -1)
        {           
            zos.write(buffer,0,readBytes);
        }
        zis.close();
        zos.closeEntry();
        zos.flush();
        zos.close();
        // The temporary copy is deleted only after the new archive is closed.
        tmpfile.delete();
        return filename;
    }
}
