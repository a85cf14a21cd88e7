package javazoom.upload;

import java.io.File;

/**
 * The listener interface for receiving upload events.  
 */
public interface UploadListener{
	/** 
	 * Invoked when a File upload has started.
	 *
	 * @param   f  the file that is about to upload.
	 * @param   length  the file length.
	 * @param   contentType type of file.
	 */
	public void fileUploadStarted(File f, int length, String contentType);
	
	/** 
	 * Invoked as file data are read.
	 *
	 */
	public void dataRead(int count);	
	
	/** 
	 * Invoked when a File has successfully uploaded.
	 *
	 * @param   params  the UploadParameters instance containing request parameters.
	 * @param   uploadFile  the UploadFile instance that has been uploaded.
	 */
	public void fileUploaded(UploadParameters params,UploadFile uploadFile);

}
