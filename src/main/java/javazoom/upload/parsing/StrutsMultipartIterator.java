package javazoom.upload.parsing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadListener;

import org.apache.struts.upload.MultipartElement;
import org.apache.struts.upload.MultipartIterator;

/**
 * Specialized iterator class for Multipart HTTP requests.
 */
public class StrutsMultipartIterator extends MultipartIterator
{
	/** Prefix in file name. */
	public static String FILE_PREFIX = "strts";
	/**
	 * Notified of file starts and of each block read.
	 */
	private Vector listeners = null;

    /**
     * Creates a Multipart iterator for an HTTP servlet request.
     *
     * @param   request  the HttpServletRequest instance to use.
     * @param   diskBufferSize  the buffer size to use when writing temp files.
     * @param   requestSizeLimit  the largest size (in bytes) that the
     *                  request body may be, or -1 if no size limit should
     *                  be set.
     * @param   repositoryPath  the path use for any temp files that are required
     *                  by the request parsing, or null if no temp files
     *                  should be created.
     * @param   listeners  A vector of UploadListeners to manage file upload.
     *
     * @exception IOException  if unable to parse the form data.
     */
    public StrutsMultipartIterator(HttpServletRequest request, int diskBufferSize, long requestSizeLimit, String repositoryPath, Vector listeners)
        throws IOException
    {
    	super(request, diskBufferSize, requestSizeLimit, repositoryPath);
    	this.diskBufferSize = diskBufferSize;
    	this.listeners = listeners;
    }

    /**
     * Return next element found in the form data.
     */
    public MultipartElement getNextElement() throws IOException {
        // Returns null both when the size limit is exceeded and after the final boundary. Callers
        // tell these apart with isMaxLengthExceeded.
        MultipartElement element = null;

        // Should we care if the maximum request length is exceeded?
        if ( ! isMaxLengthExceeded() ) {
            // Are we done with the input stream?
            if (! inputStream.isFinalBoundaryEncountered()) {
                // Should we create a file for this element?
                if (inputStream.isElementFile()) {
                    element = createFileMultipartElement();
                } else
                    // Create an in-memory text element.
                    element = createTextMultipartElement(getElementEncoding());

                // Reset the element so we can parse the next element.
                inputStream.resetForNextBoundary();
            }
        }

        return element;

    }

    /**
     * Creates a file MultipartElement.
     *
     * @return   a MultipartElement instance for the file.
     *
     * @exception IOException  if unable to read the file.
     */
    protected MultipartElement createFileMultipartElement()
        throws IOException
    {
       // The file may already be deleted if it was empty. Callers check exists().
       File file = createLocalFile();
       return new MultipartElement(inputStream.getElementName(), inputStream.getElementFileName(), inputStream.getElementContentType(), file);
    }

    /**
     * Creates local file and copy uploaded data into it.
     *
     * @return  the File instance of the copied file.
     *
     * @exception IOException  if unable to read or store the file data.
     */
    protected File createLocalFile() throws IOException {
		// Notify before storing file.
		File tempFile = File.createTempFile(FILE_PREFIX, null, new File(tempDir));
		// Listeners are notified before any data is written, with the full request content length
		// rather than the file size.
		if ((listeners != null))
		{		
			for (int i=0; i<listeners.size(); i++)
			{
				((UploadListener) listeners.elementAt(i)).fileUploadStarted(tempFile, this.contentLength,inputStream.getElementContentType());
			}
		}
		BufferedOutputStream outFile = new BufferedOutputStream(new FileOutputStream(tempFile), diskBufferSize);
		int outBytes = 0;
		byte[] buffer = new byte[diskBufferSize];
		int count = -1;
		try
		{
			// Copies in blocks of diskBufferSize bytes until the element's data ends.
			while ((count = inputStream.read(buffer, 0, diskBufferSize)) > 0)
			{
				outFile.write(buffer, 0, count);
				outBytes+=count;
				// Notify on every block read.
				if ((listeners != null))
				{		
					// Called once per block, with that block's byte count.
					for (int i=0; i<listeners.size(); i++)
					{
						((UploadListener) listeners.elementAt(i)).dataRead(count);
					}
				}
			}
		}
		catch (IOException e)
		{
			// A failed read, such as a client leaving mid-upload, closes and removes the partial file.
			outFile.close();
			tempFile.delete();
			throw e;
		}
		// The file is flushed and closed before its length is checked, so the empty-file test sees
		// every byte written.
		outFile.flush();
		outFile.close();

		// Clean up if we created an empty file.
		if (tempFile.length() == 0)
			tempFile.delete();

		// May return a file that was just deleted. addFile skips it through exists().
		return tempFile;
    }
}
