package javazoom.upload;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.parsing.CfuMultipartParser;
import javazoom.upload.parsing.CosMultipartParser;
import javazoom.upload.parsing.StrutsMultipartParser;

/**
 * MultipartFormDataRequest wraps javax.servlet.http.HttpServletRequest class to
 * provide information needed for file upload.
 * @see UploadBean
 * @see javazoom.upload.parsing.StrutsMultipartParser
 * @see javazoom.upload.parsing.CfuMultipartParser
 * @see javazoom.upload.parsing.CosMultipartParser
 */

public class MultipartFormDataRequest
{
	/* constants */
	/** <b>org.apache.struts.upload.MultipartIterator</b> constant parser **/
    public static String STRUTSPARSER = "org.apache.struts.upload.MultipartIterator";
    /** <b>org.apache.commons.fileupload.MultipartStream</b> constant parser **/
    public static String CFUPARSER = "org.apache.commons.fileupload.MultipartStream";
    /** <b>com.oreilly.servlet.multipart.MultipartParser</b> constant parser **/
    public static String COSPARSER = "com.oreilly.servlet.multipart.MultipartParser";
    /** default parser to use **/
    public static String DEFAULTPARSER = COSPARSER;
    /** default temporary directory **/
    public static String PARSERTEMPDIRECTORY = System.getProperty("java.io.tmpdir");
    /** default maximum content length allowed **/
    public static int MAXCONTENTLENGTHALLOWED = 1024*1024*1024; // 1 GB
    /** default encoding **/
    public static String DEFAULTENCODING = "UTF-8";
    
    /* private */
    private Hashtable parameterNames = null;
    /**
     * Maps field names to UploadFile objects, while parameterNames maps each name to a Vector of
     * String values. Both are filled by the chosen parser.
     */
    private Hashtable files = null;

    public MultipartFormDataRequest(HttpServletRequest req, Vector upFileTypesAllowed, int maxLength, String parser, String encoding) throws UploadException, IOException
    {
    	// Instantiate empty data object
        parameterNames = new Hashtable();
        files = new Hashtable();
        if (req == null) throw new UploadException(UploadException.INVALIDREQUEST);
        // A null parser falls back to DEFAULTPARSER. Names are matched case-insensitively against
        // the parser class-name constants, and any other value throws.
        if (parser==null) parser = DEFAULTPARSER;
        if (parser.equalsIgnoreCase(COSPARSER))
        {
            CosMultipartParser mp = new CosMultipartParser();
            mp.handleRequest(req, upFileTypesAllowed, maxLength, parameterNames, files, encoding);            
        }
        else if (parser.equalsIgnoreCase(STRUTSPARSER))
        {
            StrutsMultipartParser smp = new StrutsMultipartParser();
            // The Struts and commons parsers also receive PARSERTEMPDIRECTORY. The cos parser does
            // not.
            smp.handleRequest(req, upFileTypesAllowed, maxLength, parameterNames, files, PARSERTEMPDIRECTORY, encoding);
        }
        else if (parser.equalsIgnoreCase(CFUPARSER))
        {
            CfuMultipartParser cfump = new CfuMultipartParser();
            cfump.handleRequest(req, upFileTypesAllowed, maxLength, parameterNames, files, PARSERTEMPDIRECTORY, encoding);
        }
        else throw new UploadException("Unknown multipart parser");
    }     
     
    public MultipartFormDataRequest(HttpServletRequest req, Vector upFileTypesAllowed, int maxLength, String parser) throws UploadException, IOException
    {
    	this(req,upFileTypesAllowed,maxLength,parser,DEFAULTENCODING);
    }
 
    public MultipartFormDataRequest(HttpServletRequest req, Vector upFileTypesAllowed, int maxLength) throws UploadException, IOException
    {
    	this(req,upFileTypesAllowed,maxLength,DEFAULTPARSER);
    } 
    
    public MultipartFormDataRequest(HttpServletRequest req, Vector upFileTypesAllowed) throws UploadException, IOException
    {
        // MAXCONTENTLENGTHALLOWED is 1024*1024*1024 = 1,073,741,824 bytes.
        this(req,upFileTypesAllowed,MAXCONTENTLENGTHALLOWED);
    } 

    public MultipartFormDataRequest(HttpServletRequest req) throws UploadException, IOException
    {
       // A null type list is handed to the parser as is.
       this(req,null,MAXCONTENTLENGTHALLOWED);
    } 
    
    /**
     * Returns the UploadFiles collection (name, file).
     */     
    public Hashtable getFiles()
    {
        return files;
    }    
     
    /**
     * Returns the parameters names as an enumeration of string objects,
     * or an empty enumeration if there are no parameters.
     */     
    public Enumeration getParameterNames()
    {
        return parameterNames.keys();           
    }
     
     /**
      * Returns the value of a form parameter as a String, or null if the parameter does not exist.
      */     
      public String getParameter(String name)
      {
          Vector al_str = (Vector)parameterNames.get(name);
          if ((al_str == null) || (al_str.size() == 0))  return null;
          // When a parameter repeats, the last value received is returned.
          return (String)al_str.elementAt(al_str.size()-1);
      }
      
      /**
       * Returns an array of String objects containing all of the values the given
       * request parameter has, or null if the parameter does not exist.
       * If the parameter has a single value, the array has a length of 1.
       */     
      public String[] getParameterValues(String name)
      {
          Vector al_str = (Vector)parameterNames.get(name);
          if ((al_str == null) || (al_str.size() == 0))  return null;
          String[] prm = new String[al_str.size()];
          // Returns a copy, so changes to the array do not reach the stored values.
          al_str.copyInto(prm);
          return prm;
     }
    
     /**
      * Checks whether the request content type is multipart/form-data,
      * using the longer of the header and request content types.
      */     
     public static boolean isMultipartFormData(HttpServletRequest request)
     {
    	 String contenttypefromhd = null;
    	 String contenttypefromrq = null;
    	 String contentType = null;
    	 contenttypefromhd = request.getHeader("Content-Type");
    	 contenttypefromrq = request.getContentType();
    	 if (contenttypefromhd == null && contenttypefromrq  != null)
         {
         	contentType = contenttypefromrq ;
         }
         else if (contenttypefromrq  == null && contenttypefromhd != null)
         {
         	contentType = contenttypefromhd;
         }
         else if (contenttypefromhd != null && contenttypefromrq  !=null)
         {
         	// When both sources are present, the longer string wins, and on equal length the
         	// request's value is used. "multipart/form-data; boundary=x" beats
         	// "multipart/form-data", keeping the boundary.
         	contentType = (contenttypefromhd.length()<=contenttypefromrq .length()) ? contenttypefromrq  : contenttypefromhd;
         }
    	 // A case-insensitive prefix match, so parameters after the media type are allowed.
    	 if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
         {
             return true;
         }
    	 return false;
     }

    /**
     * Check if a parser is available.
     */     
     public static void isParserAvailable(String parserclass) throws UploadException
     {
         try
         {
             // Only ClassNotFoundException is converted. Returning normally means the class could
             // be loaded.
             Class.forName(parserclass);
         }
         catch (ClassNotFoundException e)
         {
             throw new UploadException("Parser missing : "+e.getMessage());
         }
     }
}
