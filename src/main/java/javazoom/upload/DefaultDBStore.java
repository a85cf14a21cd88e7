/*
 * Stores uploaded files as rows of the upload table over JDBC, each with a generated id and the
 * file name. connect must run first to set the connection that countFiles, store and reset use;
 * countFiles and reset do nothing without it. store chooses between insert, update, or delete then
 * insert by counting rows that already carry the upload's file name. Each write takes the file
 * content either as a byte array or as a stream, as UploadBean.INSERTASBYTES decides.
 */
package javazoom.upload;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * DefaultDBStore is a DBStore implementation to store
 * upload files into a database.
 * @see DBStore
 * @see UploadBean
 */

public class DefaultDBStore extends DBStore 
{
    /**
     * Id of the most recent insert; stays -1 until insertFile first runs.
     */
    private int lastid=-1;
    
    public DefaultDBStore() 
    { 
    }
    
    public Connection getConnection()
    {
    	return super.getConnection();
    }
    
    public int getLastId()
    {
        return lastid;
    }
     
    public void connect(Object driver, Object url, Object properties) throws Exception
    {
        // A ready Connection passed as driver is used as is, and url and properties are ignored.
        // Otherwise the arguments must be a driver class name String, a JDBC URL String and a
        // Properties, or the casts throw ClassCastException.
        if (driver instanceof java.sql.Connection)
        {
            super.setConnection((Connection)driver);
        }
        else
        {
	        // Load class
	        String jdbcdriver = (String) driver;
	        String jdbcurl = (String) url;
	        Properties props = (Properties) properties;
	        // Loading the class lets an older JDBC driver register itself with DriverManager
	        // before the connection lookup.
	        Class.forName(jdbcdriver);
	        super.setConnection(DriverManager.getConnection(jdbcurl, props));
        }
    }
    
    public int countFiles() throws Exception
    {
        // -1 means no connection is set; a query result replaces it with the real row count, 0 or
        // more.
        int count=-1;
        if (getConnection()!=null)
        {
	        String sql = "SELECT COUNT(*) FROM "+UploadBean.SQLUPLOADTABLE;
            Statement stmt = getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            count = 0;
            while (rs.next()) 
            {
	            count = rs.getInt(1);
	        }
	        rs.close();
            stmt.close();
        }
        return count;
    }
    
    public void store(UploadFile up, boolean overwrite) throws Exception
    {
        // Check overwrite mode
        if (overwrite == true)
        {
            // Is file already exists ?
            String sqlcnt = "SELECT COUNT(*) FROM "+UploadBean.SQLUPLOADTABLE+" WHERE "+UploadBean.SQLUPLOADFILENAME+"=?";
            int count = 0;
            PreparedStatement stmtcnt = getConnection().prepareStatement(sqlcnt);
            stmtcnt.setString(1,up.getFileName());
            ResultSet rscnt = stmtcnt.executeQuery();
            while (rscnt.next()) 
            {
                count = rscnt.getInt(1);
            }
            rscnt.close();
	        stmtcnt.close();
            // if ok update
            if (count>0)
            {
                // Two or more rows sharing the name are all deleted and one fresh row is inserted,
                // so afterwards one row carries the name. A single matching row is updated in
                // place and keeps its id.
                if (count > 1) 
                {
                    // First delete others
                    deleteFile(up);
                    // Then add new one
                    insertFile(up);                    
                }
                else if (count == 1)
                {
	                updateFile(up);
                }
            }
            else 
            {
                // no: inserting new entry
                insertFile(up);
            }
        }
        else
        {
            // no insert without checking file name
            insertFile(up);
        }
    }

    /**
     * Also used directly when overwrite is false, so several rows may then share one file name.
     */
    private void insertFile(UploadFile up) throws Exception
    {
        String sql = "INSERT INTO "+UploadBean.SQLUPLOADTABLE+" ("+UploadBean.SQLUPLOADID+","+UploadBean.SQLUPLOADFILENAME+","+UploadBean.SQLUPLOADFILE+") VALUES (?,?,?)";
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        // The id is the current time in milliseconds cast to int, so only its low 32 bits are
        // kept, and two inserts in the same millisecond get the same id.
        lastid=(int)System.currentTimeMillis();
        stmt.setInt(1,lastid);
        stmt.setString(2,up.getFileName());
        // Binds the whole content from getData, or streams it using the file size as the length;
        // in both branches the upload's input stream is closed after the statement runs.
        if (UploadBean.INSERTASBYTES)
        {
            stmt.setBytes(3,up.getData());
            stmt.executeUpdate();
            stmt.close();
            up.getInpuStream().close();
        }
        else
        {
            InputStream is = up.getInpuStream();
            stmt.setBinaryStream(3, is, (int)up.getFileSize());
            stmt.executeUpdate();
            stmt.close();
            is.close();
        }
    }
    
    private void updateFile(UploadFile up) throws Exception
    {
        // Rewrites every row with this file name; store calls this only when exactly one such row
        // exists.
        String sql = "UPDATE "+UploadBean.SQLUPLOADTABLE+" SET "+UploadBean.SQLUPLOADFILE+" = ? WHERE "+UploadBean.SQLUPLOADFILENAME+" = ?";
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        if (UploadBean.INSERTASBYTES)
        {
            stmt.setBytes(1,up.getData());
            stmt.setString(2,up.getFileName());            
            stmt.executeUpdate();
            stmt.close();
            up.getInpuStream().close();
        }
        else
        {
            InputStream is = up.getInpuStream();
            stmt.setBinaryStream(1, is, (int)up.getFileSize());
            stmt.setString(2,up.getFileName());
            stmt.executeUpdate();
            stmt.close();
            is.close();
        }
    }    

    private void deleteFile(UploadFile up) throws Exception
    {    
        // Removes every row carrying the file name, whatever its id.
        String sql = "DELETE FROM "+UploadBean.SQLUPLOADTABLE+" WHERE "+UploadBean.SQLUPLOADFILENAME+" = ?";
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        stmt.setString(1,up.getFileName());
        stmt.executeUpdate();
        stmt.close();
    }
    
    public void reset() throws Exception
    {
        // With no connection set, reset does nothing.
        if (getConnection()!=null)
        {
            // Deleting all data.
            String sql = "DELETE FROM "+UploadBean.SQLUPLOADTABLE;
            Statement stmt = getConnection().createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
        }
    }    
}
