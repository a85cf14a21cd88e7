/*
 * Parses a multipart request with Commons FileUpload and sorts the items into two caller-supplied
 * tables. Each form field value is appended to a Vector under its field name. Each file item with
 * a name becomes a CfuUploadFile keyed by field name. Items are built by CfuFileItemFactory, which
 * hands the listeners and the request length to each item, and content above MEMBUFFER bytes goes
 * to a temporary file under fileDir.
 */
package javazoom.upload.parsing;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadFile;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public class CfuMultipartParser
{
	public static int MEMBUFFER = 4096;
	/**
	 * Main method for Commons FileUpload library.
	 *
	 */
	public void handleRequest(HttpServletRequest req, Vector listeners, int stopAfter, Hashtable fields, Hashtable files, String fileDir, String encoding) throws IOException
	{
    	// Create a factory for disk-based file items.
    	DiskFileUpload upload = new DiskFileUpload();
    	CfuFileItemFactory factory = new CfuFileItemFactory();
    	factory.setListeners(listeners);
    	// The request's content length, which the servlet API gives as -1 when unknown, is the
    	// length each file item reports to fileUploadStarted.
    	factory.setCustom(req.getContentLength());
    	upload.setFileItemFactory(factory);
    	
    	// Maximum size allowed.
    	upload.setSizeMax(stopAfter);
    	// Maximum size that will be stored in memory.
    	upload.setSizeThreshold(MEMBUFFER);
    	
    	// Repository location.
    	upload.setRepositoryPath(fileDir);

		// Header encoding.
		if (encoding != null) upload.setHeaderEncoding(encoding);

    	// List of items.
    	List items = null;
    	try
    	{
    		items = upload.parseRequest(req);
    	}
    	catch (FileUploadException e)
    	{
    		// Wrapping keeps the IOException signature, but only the cause's message is carried
    		// over.
    		throw new IOException(e.getMessage());
    	}
    	FileItem item = null;
		// Parsing parameters list.
    	for (Iterator iter = items.iterator(); iter.hasNext();)
    	{
    		item = (FileItem) iter.next();
    		String name = item.getFieldName();
    		if (item.isFormField())
    		{
    			String value = null;
				if (encoding != null) value = item.getString(encoding);
				else value = item.getString();
    			Vector values = (Vector)fields.get(name);
    			if (values == null)
    			{
    				values = new Vector();
    				fields.put(name, values);
    			}
    			values.addElement(value);
    		}
    		else
    		{
    			String fileName = item.getName();
    			if (fileName != null)
    		    {
    		    	UploadFile uploadFile = new CfuUploadFile(item);
    		    	// Clients may send a full path, so backslashes become slashes and only the
    		    	// text after the last one is kept: "C:\dir\a.txt" becomes "a.txt".
    		    	fileName = fileName.replace('\\', '/');
                    int pos = fileName.lastIndexOf("/");
                    if ( pos  != -1) fileName = fileName.substring(pos + 1, fileName.length());               	
    		    	uploadFile.setFileName(fileName);
    		    	uploadFile.setContentType(item.getContentType());
    		    	uploadFile.setFileSize(item.getSize());
    		    	// A second file in the same field replaces the first, whereas form field
    		    	// values accumulate.
    		    	files.put(name, uploadFile);
    		    }
    		}
    	}
 	}
}
