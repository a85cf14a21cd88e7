package javazoom.upload;

/**
 * Request parameters handed to UploadListener.fileUploaded.
 * @see UploadListener
 */

public class UploadParameters
{
}
