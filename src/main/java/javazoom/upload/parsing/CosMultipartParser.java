/*
 * Parses a multipart request with the COS MultipartParser. Each parameter value is appended to a
 * per-name Vector in fields. Each file part is buffered fully in memory as a CosUploadFile in
 * files, keyed by field name.
 */
package javazoom.upload.parsing;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Main class to manage the COS FileUpload part.
 */
public class CosMultipartParser
{
	public void handleRequest(HttpServletRequest req, Vector listeners, int stopAfter, Hashtable fields, Hashtable files, String encoding) throws IOException
	{
		// stopAfter is the request size limit given to the parser.
		MultipartParser parser = new MultipartParser(req, stopAfter, true, true);
		if (encoding != null) parser.setEncoding(encoding);
		Part part;
		while ((part = parser.readNextPart()) != null)
		{
			String name = part.getName();
			if (part.isParam())
			{
				ParamPart paramPart = (ParamPart)part;
				String value = paramPart.getStringValue();
				Vector values = (Vector)fields.get(name);
				if (values == null)
				{
					values = new Vector();
					fields.put(name, values);
				}
				values.addElement(value);
			}
			else if (part.isFile())
			{
				FilePart filePart = (FilePart)part;
				String fileName = filePart.getFileName();
				// A file input left empty has no file name, yet it still gets an entry with null
				// name, type and data and size -1, so the field is present in files.
				if (fileName != null)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// writeTo returns the number of bytes copied, which becomes the recorded size.
					long size = filePart.writeTo(baos);
					byte[] bytes = baos.toByteArray();
					files.put(name, new CosUploadFile(fileName, filePart.getContentType(), size, bytes));
				}
				else
				{
					files.put(name, new CosUploadFile(null,null,-1,null));
				}
			}
		}

	}
}
