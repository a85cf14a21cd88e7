package javazoom.upload;

/**
 * UploadBean holds the database settings used by DefaultDBStore.
 * The table they name is created by uploads.sql.
 * @see DefaultDBStore
 */

public class UploadBean
{
	/* constants */
	/** table of the uploaded files **/
    public static String SQLUPLOADTABLE = "uploads";
    /** id column **/
    public static String SQLUPLOADID = "uploadid";
    /** file name column **/
    public static String SQLUPLOADFILENAME = "filename";
    /** file content column **/
    public static String SQLUPLOADFILE = "filedata";
    /** true to insert file content as bytes, false to stream it **/
    public static boolean INSERTASBYTES = false;
}
