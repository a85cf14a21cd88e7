/*
 * Tests DefaultDBStore against a named in-memory H2 database. Before each test the table is
 * created from the uploads.sql resource, and after each test it is dropped. A connection held by
 * the test reads rows back by file name to check stored content, generated ids, the file count,
 * overwrite and reset. It covers both insert modes and a store built on a connection handed in.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultDBStoreTest
{
    /**
     * A named in-memory H2 database lives while a connection to it is open, so the store's own
     * connection sees the table created here.
     */
    static final String URL = "jdbc:h2:mem:uploads";
    private Connection conn;

    @Before public void createTable() throws Exception
    {
        conn = DriverManager.getConnection(URL);
        InputStream schema = DefaultDBStore.class.getResourceAsStream("/uploads.sql");
        Statement stmt = conn.createStatement();
        // The \A delimiter makes next() return the whole script as a single token.
        stmt.execute(new Scanner(schema, "UTF-8").useDelimiter("\\A").next());
        stmt.close();
    }

    @After public void dropDatabase() throws Exception
    {
        // Puts the static switch back, so byte mode cannot leak into other tests even when a test
        // fails.
        UploadBean.INSERTASBYTES = false;
        // DROP ALL OBJECTS empties the database, because it would otherwise survive for as long as
        // connections stay open.
        conn.createStatement().execute("DROP ALL OBJECTS");
        conn.close();
    }

    /** The given column of the rows stored under a file name. */
    static ResultSet select(Connection conn, String column, String filename) throws Exception
    {
        PreparedStatement stmt = conn.prepareStatement("SELECT " + column + " FROM " + UploadBean.SQLUPLOADTABLE
            + " WHERE " + UploadBean.SQLUPLOADFILENAME + "=?");
        stmt.setString(1, filename);
        // closeOnCompletion closes the statement when its result set is closed, so callers only
        // have to close the ResultSet.
        stmt.closeOnCompletion();
        return stmt.executeQuery();
    }

    static String contents(Connection conn, String filename) throws Exception
    {
        ResultSet rs = select(conn, UploadBean.SQLUPLOADFILE, filename);
        StringBuilder rows = new StringBuilder();
        while (rs.next()) rows.append(rows.length() > 0 ? "|" : "").append(new String(rs.getBytes(1), "UTF-8"));
        rs.close();
        return rows.toString();
    }

    static int id(Connection conn, String filename) throws Exception
    {
        ResultSet rs = select(conn, UploadBean.SQLUPLOADID, filename);
        rs.next();
        int id = rs.getInt(1);
        rs.close();
        return id;
    }

    @Test public void storesCountsOverwritesAndResets() throws Exception
    {
        // The same scenario runs once per insert mode on a new store; reset at the end of the
        // first pass leaves the table empty for the second.
        for (boolean asBytes : new boolean[] {false, true})
        {
            UploadBean.INSERTASBYTES = asBytes;
            DefaultDBStore store = new DefaultDBStore();
            // Before connect, the count is -1.
            assertEquals(-1, store.countFiles());
            store.connect("org.h2.Driver", URL, new Properties());

            store.store(ArchiverTest.upload("a.txt", "one"), false);
            store.store(ArchiverTest.upload("b.txt", "bee"), false);
            assertEquals(store.getLastId(), id(conn, "b.txt"));
            // Overwriting b.txt keeps a single row: getLastId still matches that row's id, and its
            // content is the new one.
            store.store(ArchiverTest.upload("b.txt", "bee2"), true);
            assertEquals(store.getLastId(), id(conn, "b.txt"));
            assertEquals("bee2", contents(conn, "b.txt"));

            // Without overwrite a duplicate name adds a row, so a.txt twice plus b.txt makes 3;
            // overwriting a.txt then collapses it to one row, making 2.
            store.store(ArchiverTest.upload("a.txt", "two"), false);
            assertEquals("one|two", contents(conn, "a.txt"));
            assertEquals(3, store.countFiles());
            store.store(ArchiverTest.upload("a.txt", "three"), true);
            assertEquals("three", contents(conn, "a.txt"));
            assertEquals(2, store.countFiles());

            store.reset();
            assertEquals(0, store.countFiles());
        }
    }

    @Test public void connectsWithAnOpenConnection() throws Exception
    {
        DefaultDBStore store = new DefaultDBStore();
        // Handing in an open connection makes the store use that same object, without any driver
        // or URL settings.
        store.connect(conn, null, null);
        assertSame(conn, store.getConnection());
        store.store(ArchiverTest.upload("a.txt", "one"), true);
        assertEquals("one", contents(conn, "a.txt"));
    }
}
