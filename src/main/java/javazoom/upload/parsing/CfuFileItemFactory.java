package javazoom.upload.parsing;

import java.util.Vector;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;

/**
* Default implementation of the {@link org.apache.commons.fileupload.FileItemFactory FileItemFactory} interface.
* This implementation creates {@link org.apache.commons.fileupload.FileItem FileItem} instances which keep their content either in memory, for smaller items, or in a temporary file on disk, for larger items.
* The size threshold, above which content will be stored on disk, is configurable, as is the directory in which temporary files will be created.
* See Commons FileUpload DefaultFileItemFactory for details.
*
*/
public class CfuFileItemFactory extends DefaultFileItemFactory
{
	/**
	 * Every item created gets this same Vector by reference, so listeners added later are also
	 * seen by existing items.
	 */
	private Vector listeners = null;
	/**
	 * Stays -1 until setCustom is called. CfuMultipartParser sets it to the request content
	 * length.
	 */
	private int  custom = -1;

	/**
	* Default constructor.
	*/
	public CfuFileItemFactory() 
	{
		super();
	}

	/**
	* Set custom associated.
	*/
	public void setCustom(int value)
	{
		custom = value;
	}
	
	/**
	* Return custom associated.
	*/
	public int getCustom()
	{
		return custom;
	}

	/**
	* Set listeners to work with.
	*/
	public void setListeners(Vector lst)
	{
		listeners = lst;
    }

	/**
	*  Return listeners to work with.
	*/
    public Vector getListeners()
    {
     	return listeners;
    }

	/**
	* Create a new {@link org.apache.commons.fileupload.FileItem FileItem} instance from the supplied parameters and the local factory configuration.
	* See Commons FileUpload DefaultFileItemFactory for details.
	*
	* @param fieldName    The name of the form field.
	* @param contentType  The content type of the form field.
	* @param isFormField  <code>true</code> if this is a plain form field;
	*                     <code>false</code> otherwise.
	* @param fileName     The name of the uploaded file, if any, as supplied
	*                     by the browser or other client.
	*
	* @return   The newly created file item.
	*/
	public FileItem createItem(String fieldName,String contentType,boolean isFormField,String fileName)
	{
		// The threshold and repository come from the superclass configuration, and listeners and
		// custom from this factory.
		return new CfuFileItem( fieldName, contentType, isFormField, fileName, getSizeThreshold(), getRepository(),listeners, custom);
	}
}
