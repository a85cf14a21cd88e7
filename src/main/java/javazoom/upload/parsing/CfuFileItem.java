package javazoom.upload.parsing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javazoom.upload.UploadListener;

import org.apache.commons.fileupload.FileItem;

/**
* This class represents a file item (ie form field) when field is a file.
* One of purpose of this class is to limit memory usage when receiving incoming stream by generating a temporary file on server side.
* This class is also providing a way to add javazoom UploadListener(s).  
*
* See <a href="http://jakarta.apache.org/commons/fileupload">Commons Fileupload</a> to know more.
*/
public class CfuFileItem implements FileItem
{
	/**
	 * Caches the bytes taken from the deferred stream while content is in memory. It is only
	 * filled in the in-memory branches and stays null for disk-backed content.
	 */
	private byte[] data;
	private Vector listeners = null;
	private String fieldName;
	private String contentType;
	private boolean formField;
	private String name;
	private int sizeThreshold;
	private File repository;
	/**
	 * Passed unchanged as the length argument of fileUploadStarted, and -1 when not set.
	 */
	private int custom = -1;
	private CfuOutputStream outputStream;

	/** Prefix in file name. */
	public static String FILE_PREFIX = "upload_";
	/**
	 * Shared by all instances and only incremented under the class lock in nextUniqueId, so temp
	 * file names do not repeat within one class loader.
	 */
	private static int fileCounter = 0;

	/**
	* Constructs a <code>CfuFileItem</code> with given parameters.
	* See Commons FileUpload FileItem interface.
	*/
	public CfuFileItem(String fieldName, String contentType, boolean formField, String fileName,int sizeThreshold, File repository, Vector listeners, int custom)
	{
		this.fieldName = fieldName;
	    this.contentType = contentType;
	    this.formField = formField;
	    this.name = fileName;
	    this.sizeThreshold = sizeThreshold;
	    this.repository = repository;
	    this.listeners = listeners;
	    this.custom = custom;
	}

	/**
	* Returns the input stream corresponding to this FileItem.
	*/
	public InputStream getInputStream() throws IOException
	{
		// This and every other method that uses outputStream needs getOutputStream to have run
		// first, because until then the field is null.
		if (!outputStream.isInMemory())
		{
			// Each call opens a new file stream, which the caller must close.
			return new FileInputStream( outputStream.getFile());
		}
		if (data == null) 
			{
				data = outputStream.getData();
			}
		return new ByteArrayInputStream(data);
	}

	/**
	* Returns the content type of the file.
	* See Commons FileUpload FileItem interface.
	* @return content type
	*/
	public String getContentType()
	{
		return contentType;
	}

	/**
	* Returns the original file name of this file item, as supplied by the client.
	* See Commons FileUpload FileItem interface.
	* @return the file name
	*/
	public String getName()
	{
		return name;
	}

	/**
	* Returns an indication to know where content of the file  item is located : in memory or in a local temporary file.
	* See Commons FileUpload FileItem interface.
	* @return indication about file location
	*/
	public boolean isInMemory()
	{
		return outputStream.isInMemory();
	}

	/**
	* Returns the size of the file.
	* See Commons FileUpload FileItem interface.
	* @return size of the file
	*/
	public long getSize()
	{
		// data is only set from in-memory content, so a non-null cache means the item is in
		// memory.
		if (data != null)
		{
			return data.length;
		}
		else if (outputStream.isInMemory())
		{
			return outputStream.getData().length;
		}
		else return outputStream.getFile().length();
	}

	/**
	* Returns the contents of the file as an array of bytes.
	* See Commons FileUpload FileItem interface.
	* @return contents of the file
	*/
	public byte[] get()
	{
		if ( outputStream.isInMemory())
		{
			if (data == null) 
			{
				data = outputStream.getData();
			}
			return data;
		}
		// The size is cast to int, so the whole file must fit in one array. On a read error null
		// is returned instead of throwing.
		byte[] b = new byte[(int) getSize()];
		InputStream is = null;
		
		try
		{
			is = new FileInputStream( outputStream.getFile());
			new DataInputStream(is).readFully(b);
		}
		catch (IOException e) { b = null;}
	    finally
	    {
          // Close errors are ignored so that the bytes already read are still returned.
          if (is != null)
            try
            {
              is.close();
            }
            catch (IOException ioexception) 
			{
				
			}
		}
		return b;
	}

	/**
	* Returns the contents of the file as a String, using the specified encoding.
	* See Commons FileUpload FileItem interface.
	* @param encoding  the character encoding to use
	* @return contents of the file, as a string
	*/
	public String getString(String encoding) throws UnsupportedEncodingException
	{
		return new String(get(), encoding);
	}

	/**
	* Returns the contents of the file as a String, using the default character encoding.
	* See Commons FileUpload FileItem interface.
	* @return contents of the file, as a string
	*/
	public String getString()
	{
		return new String(get());
	}

	/**
	* A convenience method to write an uploaded item to disk.
	* See Commons FileUpload FileItem interface.
	*
	* @param file  The <code>File</code> into which the uploaded item should be stored.
	*
	* @throws Exception if an error occurs.
	*/
	public void write(File file) throws Exception
	{
	    // In-memory content is written directly. Disk content is first moved by renaming, and
	    // copied only if the rename fails, for example across file systems.
	    if (isInMemory())
	    {
	      FileOutputStream fileOutputStream = null;
	      try
	      {
	        fileOutputStream = new FileOutputStream(file);
	        fileOutputStream.write(get());
	      }
	      finally
	      {
	        if (fileOutputStream != null)
	        {
	        	fileOutputStream.close();
	        }
	      }
	    }
	    else
	    {
		   File outputFile = getStoreLocation();
		   if(outputFile == null)
		   {
		      throw new IOException("Cannot write uploaded file to disk!");
		   }
		   else
		   {
		      // Rename the temporary file to the correct location
		      if (!outputFile.renameTo(file))
			  {  
			     BufferedInputStream in = null;
			     BufferedOutputStream out = null;
			     try
				 {
			        in = new BufferedInputStream(new FileInputStream(outputFile));
			        out = new BufferedOutputStream(new FileOutputStream(file));
			        // Copies in 2048-byte blocks until end of stream.
			        byte[] bytes = new byte[2048];
			        int bytesRead =0;
			        while ((bytesRead = in.read(bytes)) !=  -1)
					{
			           out.write(bytes, 0, bytesRead);
			        }				
			     }         
				 finally
				 {
				 	 // A failure closing the input still lets the output close. A failure closing the
				 	 // output, such as a full disk on the last flush, is thrown.
				 	 try { if (in != null) in.close(); } catch (IOException ioe) {}
					 if (out != null) out.close();
			      }
		      }
		   }
		}
	 }

	/**
	* Deletes the underlying storage for a file item, including deleting any  associated temporary disk file. 
	* See Commons FileUpload FileItem interface.
	*/
	public void delete()
	{
		// Only the cache and the temp file are dropped. The deferred stream's own memory buffer is
		// left as it is.
		data = null;
		File outputFile = getStoreLocation();
	    if (outputFile != null && outputFile.exists())
	    {
	    	outputFile.delete();
	    }
	}

	/**
	* Returns the name of the field in the multipart form corresponding to this
	* file item. 
	* See Commons FileUpload FileItem interface.
	* @return the name of the form field
	*/
	public String getFieldName()
	{
		return fieldName;
	}

	/**
	* Sets the field name used to reference this file item. 
	* See Commons FileUpload FileItem interface.
	* @param fieldName  the name of the form field
	*/
    public void setFieldName(String fieldName)
    {
     	this.fieldName = fieldName;
    }

	/**
	* Determines whether or not a <code>FileItem</code> instance represents a simple form field.
	* See Commons FileUpload FileItem interface.
	* @return <code>true</code> if the instance represents a simple form  field; <code>false</code> if it represents an uploaded file.
	*/
	public boolean isFormField()
	{
		return formField;
	}

	/**
	* Specifies whether or not a <code>FileItem</code> instance represents a simple form field.
	* See Commons FileUpload FileItem interface.
	* @param state  <code>true</code> if the instance represents a simple  form field; <code>false</code> if it represents an uploaded file.
	*/
	public void setFormField(boolean state)
	{
		formField = state;
	}

	/**
	* Returns an {@link java.io.OutputStream OutputStream} that can be used for storing the contents of the file.
	* See Commons FileUpload FileItem interface.
	* @return an {@link java.io.OutputStream OutputStream} that can be used for storing the contents of the file.
	*/
	public OutputStream getOutputStream() throws IOException
	{
		// Created once per item. Listeners hear fileUploadStarted once, and only for file parts,
		// never for plain form fields.
		if (outputStream == null) 
		{
			File tempFile = getTempFile();
			// Content stays in memory up to sizeThreshold bytes and then moves to tempFile.
			outputStream = new CfuOutputStream(sizeThreshold, tempFile, listeners, isFormField());
			// Call listeners to track uploading.
			if ((listeners != null) && (!isFormField()))
			{
				for (int i=0; i<listeners.size(); i++)
				{
					((UploadListener) listeners.elementAt(i)).fileUploadStarted(tempFile, custom,getContentType());
				}
			}
		}
		return outputStream;
	}

	/**
	* Returns temp file location.
	* @return     <code>File</code> object.
	*/
	public File getStoreLocation()
	{
		return outputStream.getFile();
	}

	/**
	* Cleanup file item.
	*/
	protected void finalize()
	{
	    // Removes the temp file when the item is collected, if it still exists.
	    File outputFile = outputStream.getFile();		
	    if (outputFile != null && outputFile.exists())
	    {
	      outputFile.delete();
	    }
	}

	/**
	* Creates and returns a temporary file object. 
	* The value returned is a file object which has been created in the given 'repository' directory with prefix 'upload_'
	* (see CfuFileItem.FILE_PREFIX) and a suffix of ".tmp".
	*
	* @return   The file object.
	*/
	protected File getTempFile()
	{
		File tempDir = repository;
		// A null repository falls back to the JVM temp directory.
		if (tempDir == null)
		{
			tempDir = new File(System.getProperty("java.io.tmpdir"));
		}
		// For example, counter value 42 gives "upload_00000042.tmp".
		String tempFileName = FILE_PREFIX + nextUniqueId() + ".tmp";
		File result = new File(tempDir, tempFileName);
		// Delete temporary file when JVM exits.
		result.deleteOnExit();
		return result;
	}
	
   /**
     * Returns the next value of a shared counter, zero-padded to at least
     * eight digits.
     *
     * @return  unique id string.
     */
   private static String nextUniqueId()
   {
       int iId;
       synchronized(CfuFileItem.class)
       {
           iId = fileCounter++;
       }
       String id = Integer.toString(iId);
       // Pads ids below 100000000 to eight digits. For 42, "00000000" + "42" is ten characters and
       // substring(2) keeps "00000042". Larger ids are left unpadded.
       if (iId < 100000000)
        id = ("00000000" + id).substring(id.length());
       return id;
   }
}
