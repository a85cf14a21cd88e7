package javazoom.upload;

/**
 * UploadException is thrown when an upload request or its store cannot be handled.
 * @see MultipartFormDataRequest
 * @see Archiver
 */

public class UploadException extends Exception
{
	/* constants */
	/** message when the upload store (archive) cannot be found **/
    public static String UPLOADSTORENOTFOUND = "Upload store not found";
    /** message when the maximum number of files is reached **/
    public static String UPLOADLIMITREACHED = "Upload limit reached";
    /** message when the request is not a valid upload request **/
    public static String INVALIDREQUEST = "Invalid request";

    public UploadException(String msg)
    {
        super(msg);
    }
}
