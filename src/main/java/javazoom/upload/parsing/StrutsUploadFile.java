package javazoom.upload.parsing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javazoom.upload.UploadFile;

/**
 * <p>
 * StrutsUploadFile class.
 * </p>
 * 
 */
public class StrutsUploadFile extends UploadFile {
  /**
   * Path of the local copy of the upload. It stays null with the no-argument constructor, so
   * getInpuStream and getData then return null.
   */
  private String tmpFilename = null;

  /**
   * <p>
   * Constructor for StrutsUploadFile.
   * </p>
   */
  public StrutsUploadFile() {
    super();
  }

  /**
   * <p>
   * Constructor for StrutsUploadFile.
   * </p>
   * 
   * @param tmpFile a {@link java.lang.String} object.
   */
  public StrutsUploadFile(String tmpFile) {
    super();
    this.tmpFilename = tmpFile;
  }

  /**
   * @see javazoom.upload.UploadFile#getData()
   * @return byte[]
   */
  public byte[] getData() {
    byte[] b = null;
    InputStream in = getInpuStream();
    if (in != null) {
      // The buffer length comes from getFileSize cast to int. A size of zero or less yields null
      // rather than an empty array, after the stream is closed.
      int len = (int) getFileSize();
      if (len > 0) {
        b = new byte[len];
      } else {
        try {
          in.close();
        } catch (IOException e) {
          // error closing stream
        }
        return b;
      }

      try {
        in.read(b);
        in.close();
      } catch (IOException e) {
        // error getting data
      }
    }
    return b;
  }

  /**
   * Remove the upload tmp file.
   */
  public void reset() {
    // Without a temporary file name, reset does nothing.
    if (tmpFilename != null) {
      File tmp = new File(tmpFilename);
      if (tmp.exists()) {
        tmp.delete();
      }
    }
  }

  /**
   * Get InputStream to a locale file copy of the upload file. Don't forget to close
   * it!
   * 
   * @return InputStream
   */
  public InputStream getInpuStream() {
    if (tmpFilename == null) {
      return null;
    } else if (new File(tmpFilename).exists()) {
      try {
        // The caller must close this stream. If the file vanishes after the exists check, null is
        // returned.
        return new BufferedInputStream(new FileInputStream(tmpFilename));
      } catch (FileNotFoundException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * <p>
   * getTmpFilename.
   * </p>
   * 
   * @return a {@link java.lang.String} object.
   */
  public String getTmpFilename() {
    return tmpFilename;
  }
}
