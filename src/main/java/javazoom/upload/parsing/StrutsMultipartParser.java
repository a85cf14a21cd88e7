package javazoom.upload.parsing;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadFile;

import org.apache.struts.upload.MultipartElement;
import org.apache.struts.upload.MultipartIterator;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * Main class to manage the Struts Fileupload part.
 */
public class StrutsMultipartParser {
	/**
	 * Message of the IOException thrown when the request exceeds the size limit.
	 */
	public static String MAXCONTENTLENGTHEXCEEDED = "Max Content-Length exceeded";
    /** Stores values of request parameters. */
    private Hashtable stringValues;
    /** Stores uploaded files. */
    private Hashtable uploadFiles;
    /** Stores full values (String[] or UploadFile). */
    private Hashtable allValues;
    /** Default buffer size. */
    public static int DEFAULTBUFFERSIZE = 4096;
    private Vector listeners = null;

    public StrutsMultipartParser(){}

	public void handleRequest(HttpServletRequest req, Vector listeners, int stopAfter, Hashtable fields, Hashtable files, String fileDir, String encoding) throws java.io.IOException
	{
		this.listeners = listeners;
		// stopAfter is widened to long as the request size limit. Temp files go to fileDir.
		MultipartIterator iterator = new StrutsMultipartIterator(req,DEFAULTBUFFERSIZE,stopAfter,fileDir,this.listeners);
		this.stringValues = new Hashtable();
		// Files go straight into the caller's table. Parameter tables are rebuilt on every call.
		this.uploadFiles = files;
		this.allValues = new Hashtable();
         // Process each part of the request.
         MultipartElement element = null;
         // getNextElement returns null both at the end and once the limit is exceeded, so the loop
         // stops in either case.
         while ((element = iterator.getNextElement()) != null)
         {
             if (element.isFile()) {
                 addFile(element);
             } else {
                 addParameter(req,element);
             }
         }

         // Repackage multiple values into Vector
         // structure.
         Enumeration e = stringValues.keys();
         // Converts each String[] into a Vector. For example, {"1","2"} becomes a Vector of
         // "1","2", matching the other parsers.
         while (e.hasMoreElements()) {
             String key = (String) e.nextElement();
             String[] values = (String[]) stringValues.get(key);
             if (values != null)
             {
	             Vector vals = new Vector();
	             for (int i=0;i<values.length;i++)
	             {
	             	vals.addElement(values[i]);
	             }
	             fields.put(key,vals);
	         }
         }

		 // Check for Max. Content-Length
         if (iterator.isMaxLengthExceeded()) {
             throw new IOException(MAXCONTENTLENGTHEXCEEDED);
         }

  	}

	/**
	 * Add parameter to stringValues Hashtable
	 *
	 * @param   req      the current request.
	 * @param   element  the Element holding name and value.
	 */
	private void addParameter(HttpServletRequest req,MultipartElement element) {
	    // Since there can be multiple values for
	    // a given key, we need to store them in
	    // a string array.  We put up with the
	    // data copying, because the number of
	    // values we store will usually be one.

		// For struts Html Tag.
		if (req instanceof MultipartRequestWrapper)
		{
			((MultipartRequestWrapper) req).setParameter(element.getName(),element.getValue());
		}

	    // The array grows by one element per value, copying the earlier values each time.
	    String[] curValues = (String[]) stringValues.get(element.getName());
	    String[] newValues = null;

	    if (curValues != null) {
	        newValues = new String[curValues.length + 1];
	        System.arraycopy(curValues, 0,
	                newValues, 0, curValues.length);
	        newValues[curValues.length] = element.getValue();
	    } else {
	        newValues = new String[1];
	        newValues[0] = element.getValue();
	    }

	    stringValues.put(element.getName(), newValues);
	    // allValues is shared by parameters and files, so the last one with a given name wins.
	    allValues.put(element.getName(), newValues);
	}

	/**
	 * Add file data to uploadFiles Hashtable.
	 * @param   element  the Element instance to store
	 *                   as a file.
	 */
	private void addFile(MultipartElement element) {
	    File uploadedFile = element.getFile();

	    // only add files that exist
	    if (uploadedFile.exists()) {
	        // Empty uploads were deleted in createLocalFile and so never reach this point.
	        UploadFile uploadFile = new StrutsUploadFile(uploadedFile.getAbsolutePath());
	        uploadFile.setContentType(element.getContentType());
	        uploadFile.setFileName(element.getFileName());
	        uploadFile.setFileSize((int) uploadedFile.length());
	        // A later file with the same field name replaces the earlier one.
	        uploadFiles.put(element.getName(),uploadFile);
	        allValues.put(element.getName(),uploadFile);
	    }
	}
}
