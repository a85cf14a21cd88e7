/*
 * Keeps an uploaded file's bytes in one in-memory array for the COS parser; data access, streaming
 * and reset all work on that array.
 */
package javazoom.upload.parsing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javazoom.upload.UploadFile;

/**
 * UploadFile implementation for COS library.
 */
 
public class CosUploadFile extends UploadFile {

	private byte[] data = null;
    
    /**
     * Constructor.
     */
    public CosUploadFile() {
        super();
    }

    /**
     * Constructor.
     */
    public CosUploadFile(String fileName, String contentType, long fileSize, byte[] data) {
        super(fileName, contentType, fileSize);
        this.data = data;
    }

    /**
     * Get Uploaded file data.
     * @return byte[]
     */
    public byte[] getData() {
        if (data == null) return null;
        return data;
    }

    public void reset() {
    	// After this, both getData and getInpuStream return null.
    	data = null;
    }

    public InputStream getInpuStream() {
        // Each call returns a new stream that starts at the first byte.
        if (data != null)
        	return new ByteArrayInputStream(data);
        else
        	return null;
    }
    
}
