/*
 * Adapts a Commons FileUpload item to UploadFile: content is read through the item's input stream,
 * and reset deletes the item's storage.
 */
package javazoom.upload.parsing;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.upload.UploadFile;

import org.apache.commons.fileupload.FileItem;

/**
* UploadFile implementation for Commons Fileupload library.
*/
public class CfuUploadFile extends UploadFile
{
	private FileItem item = null;
	public CfuUploadFile()
	{
		super();
	}
	
	public CfuUploadFile(FileItem item)
	{
    	super();
    	this.item = item;
	}
	public byte[] getData()
	{
		InputStream is = getInpuStream();
		if (is == null) return null;
		// The size comes from the value the parser set, not from the item; a size of 0 or the
		// default -1 returns null rather than an empty array.
		int sz = (int) getFileSize();
		if (sz > 0)
		{
			byte[] b = new byte[sz];
			try
			{
				is.read(b);
				is.close();
			}
			catch (IOException e) { }
			return b;
		}
		else
		{
			return null;
		}
	}
	public void reset()
	{
		if (item != null) item.delete();
	}
	public InputStream getInpuStream()
	{
		// A failure opening the stream is reported as null, the same as a missing item.
		if (item == null) return null;
		try { return new BufferedInputStream(item.getInputStream());}
		catch (IOException e){ return null;}
	}
	public FileItem getCfuFileItem()
	{ 
		return item; 
	}
}
