/*
 * Holds an uploaded file's name, content type and size (null, null and -1 until set), while
 * subclasses supply its bytes, a stream over them and a way to release them.
 */
package javazoom.upload;

import java.io.InputStream;
import java.io.Serializable;

public abstract class UploadFile implements Serializable
{
	private long fileSize = -1;
	private String fileName = null;	
	private String contentType = null;	
	public UploadFile(String fileName, String contentType,  long fileSize)
	{
		super();
		this.fileName = fileName;
		this.contentType = contentType;
		this.fileSize = fileSize;
	}
	public UploadFile()
	{
		this(null,null,-1);
	}
	public long getFileSize() 
	{ 
		return fileSize; 
	}
	public void setFileSize(long fileSize) 
	{ 
		this.fileSize = fileSize; 
	}
	public String getFileName() 
	{ 
		return fileName; 
	}
	public void setFileName(String fileName) 
	{ 
		this.fileName = fileName; 
	}
	public String getContentType() 
	{ 
		return contentType; 
	}
	public void setContentType(String contentType) 
	{ 
		this.contentType = contentType; 
	}
	public abstract byte[] getData();
	public abstract InputStream getInpuStream();	
	/**
	 * The subclasses shown use this to drop stored content: one deletes its backing item, the
	 * other clears its byte array.
	 */
	public abstract void reset();
}
