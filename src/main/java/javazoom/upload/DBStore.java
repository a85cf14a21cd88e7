package javazoom.upload;

import java.sql.Connection;

/**
 * A DBStore helps to interact with database to store upload files.<br>
 * <br>
 * Each DBStore must provide at least these 4 methods.
 * @see DefaultDBStore
 * @see UploadBean
 */

public abstract class DBStore 
{
    /**
     * Null until connect or setConnection supplies one. Subclasses reach it only through the
     * accessors.
     */
    private Connection conn = null;
    
    /**
     * Returns the connection used by the Store instance.
     */     
    public Connection getConnection()
    {
    	return conn;
    }
    
    /**
     * Set the connection used by the Store instance.
     */     
    public void setConnection(Connection c)
    {
        conn=c;
    }
    
    /**
     * connect method used to get a connection.
     */     
    public abstract void connect(Object driver, Object url, Object properties) throws Exception;
    
    /**
     * countFiles method count upload files number in your Store.
     */     
    public abstract int countFiles() throws Exception;
    
    /**
     * store method store the upload file in your Store.
     */     
    public abstract void store(UploadFile file, boolean overwrite) throws Exception;
    
    /**
     * reset method clean-up your Store.
     */     
    public abstract void reset() throws Exception;    
}
