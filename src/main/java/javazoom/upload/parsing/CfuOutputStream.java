package javazoom.upload.parsing;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javazoom.upload.UploadListener;

import org.apache.commons.fileupload.DeferredFileOutputStream;

/**
* This class is inheriting from commons fileupload {@link org.apache.commons.fileupload.DeferredFileOutputStream DeferredFileOutputStream}, 
* the main difference is that the current class is able to notify listeners when some data are written into the output stream.
*
*  See <a href="http://jakarta.apache.org/commons/fileupload">Commons Fileupload</a> to know more.
*/
public class CfuOutputStream extends DeferredFileOutputStream
{
	/**
	 * Listeners are only notified for file parts. A plain form field is the default.
	 */
	private boolean formField = true;
	private Vector listeners = null;
	/**
	* This class extends DeferredFileOutputStream to send data count when writting stream to listener(s).
	*
	* @param threshold	The number of bytes at which to trigger an event.
	* @param file		The file to be used for temporary storage.
	* @param lst		The attached listener(s).
	* @param field		<code>true</code> if this is a plain form field;<code>false</code> otherwise.
	*/
	public CfuOutputStream(int threshold, File file, Vector lst, boolean field)
	{
		super(threshold, file);
		this.listeners = lst;
		this.formField =  field;
	}

	/**
	* Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this deferred output stream.
	* When <code>len</code> bytes have been written to this deferred output stream, some data are sent to listener(s).
	*
	* @param b The data.
	* @param off The start offset in the data.
	* @param len The number of bytes to write.
	* @exception IOException if an I/O error occurs.
	*/
	public void write(byte b[],int off,int len) throws IOException
	{
		// Listeners are told only after the superclass write succeeds, so a failed write reports
		// nothing. Each call reports len, and the sum equals the bytes written through this
		// method.
		super.write(b,off,len);
		if ((this.listeners != null) && (this.formField == false))
		{
			for (int i=0; i<listeners.size(); i++)
			{
				((UploadListener)this.listeners.elementAt(i)).dataRead(len);
			}
		}		
	}
}
