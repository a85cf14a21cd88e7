/*
 * Runs an embedded Jetty server on localhost that takes multipart/form-data uploads at /upload and
 * answers with a plain-text report of what it received. init opens a DefaultDBStore from JDBC
 * system properties only when a driver is set. doPost parses the body with the parser named in the
 * query string and echoes every form parameter. For each uploaded file that has a name, it appends
 * the file to the shared ZIP archive, stores it in the database if a store is open, and then
 * releases the file's data. The archive path and the store are shared by all requests, so archive
 * creation is locked on the servlet and store calls are locked on the store.
 */
package javazoom.upload.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javazoom.upload.Archiver;
import javazoom.upload.DefaultDBStore;
import javazoom.upload.MultipartFormDataRequest;
import javazoom.upload.UploadException;
import javazoom.upload.UploadFile;
import javazoom.upload.UploadListener;
import javazoom.upload.UploadParameters;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example servlet, started by its own main in embedded Jetty on localhost.
 * It parses a multipart/form-data POST with the parser named in the query string
 * parameter "parser", writes back its parameters and files, appends each file to
 * a ZIP archive and, when JDBC settings are given, stores it with DefaultDBStore.
 * Settings (system properties): upload.port, upload.archive, upload.jdbc.driver,
 * upload.jdbc.url, upload.jdbc.user, upload.jdbc.password.
 */
public class UploadServlet extends HttpServlet
{
    /**
     * Path of the ZIP archive that every request appends to, read once when the servlet is
     * created; a relative path resolves against the JVM working directory.
     */
    private String archive = System.getProperty("upload.archive", "uploads.zip");
    /**
     * Stays null unless init connects; doPost checks for null to skip database storage.
     */
    private DefaultDBStore dbstore = null;

    public void init() throws ServletException
    {
        // Without a driver property the servlet only archives, and no URL or credentials are read.
        String driver = System.getProperty("upload.jdbc.driver");
        if (driver == null) return;
        Properties props = new Properties();
        // Only credentials that are actually set go into the properties, so a missing user or
        // password is absent rather than empty.
        if (System.getProperty("upload.jdbc.user") != null) props.setProperty("user", System.getProperty("upload.jdbc.user"));
        if (System.getProperty("upload.jdbc.password") != null) props.setProperty("password", System.getProperty("upload.jdbc.password"));
        try
        {
            // Any failure to create or connect the store becomes a ServletException, which keeps
            // the servlet from going into service.
            dbstore = new DefaultDBStore();
            dbstore.connect(driver, System.getProperty("upload.jdbc.url"), props);
        }
        catch (Exception e)
        {
            throw new ServletException("Database connection failed", e);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        res.setContentType("text/plain; charset=UTF-8");
        res.getWriter().println("POST a multipart/form-data request to upload files.");
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        res.setContentType("text/plain; charset=UTF-8");
        final PrintWriter out = res.getWriter();
        // Checked first, so a POST that is not multipart gets a 400 and never reaches the parser.
        if (!MultipartFormDataRequest.isMultipartFormData(req))
        {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println("Not a multipart/form-data request.");
            return;
        }
        Vector listeners = new Vector();
        // The listener prints progress into the same response writer, so its lines appear ahead of
        // the parameter and file report; fileUploaded does nothing.
        listeners.addElement(new UploadListener()
        {
            public void fileUploadStarted(File f, int length, String contentType)
            {
                out.println("Upload started: " + contentType + " (request length " + length + ")");
            }
            public void dataRead(int count)
            {
                out.println("Read " + count + " bytes");
            }
            public void fileUploaded(UploadParameters params, UploadFile uploadFile)
            {
            }
        });
        try
        {
            // The parser name is read from the request before the multipart body is parsed, so it
            // has to come from the query string.
            MultipartFormDataRequest mrequest = new MultipartFormDataRequest(req, listeners, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED, req.getParameter("parser"));
            for (Enumeration e = mrequest.getParameterNames(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                out.println("Parameter " + name + " = " + Arrays.asList(mrequest.getParameterValues(name)));
            }
            String max = mrequest.getParameter("maxfiles");
            // A missing maxfiles gives -1, which the archive tests use for no limit; with
            // maxfiles=2, the third append fails with UPLOADLIMITREACHED.
            int maxfiles = (max == null) ? -1 : Integer.parseInt(max);
            // Any value other than a case-insensitive "true", including a missing one, means no
            // overwrite.
            boolean overwrite = "true".equalsIgnoreCase(mrequest.getParameter("overwrite"));
            for (Enumeration e = mrequest.getFiles().keys(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                UploadFile file = (UploadFile) mrequest.getFiles().get(name);
                out.println("File " + name + ": " + file.getFileName() + ", " + file.getContentType() + ", " + file.getFileSize() + " bytes");
                // A file field sent without a file has a null name, as the default parser test
                // shows, so it is reported but neither archived nor stored.
                if (file.getFileName() == null) continue;
                archive(file, maxfiles, overwrite, out);
                if (dbstore != null) store(file, overwrite, out);
                // reset releases the upload's data or temp file, so it must run after both the
                // archive and the store have read it.
                file.reset();
            }
        }
        catch (UploadException e)
        {
            // An UploadException from parsing ends the whole request; refused appends are caught
            // per file inside archive instead.
            out.println("Upload refused: " + e.getMessage());
        }
        catch (IOException e)
        {
            out.println("Upload failed: " + e.getMessage());
        }
    }

    private void archive(UploadFile file, int maxfiles, boolean overwrite, PrintWriter out) throws IOException
    {
        try
        {
            // The lock on the servlet stops two concurrent first requests from both creating the
            // archive file.
            synchronized (this)
            {
                if (!new File(archive).exists())
                {
                    // Archiver needs an existing archive; it drops this placeholder entry.
                    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
                    zos.putNextEntry(new ZipEntry("EmptyFile"));
                    zos.closeEntry();
                    zos.close();
                }
            }
            // Returns null when the file kept its own name and returns the new entry name when a
            // clash made Archiver rename it, as ArchiverTest shows.
            String entry = Archiver.getInstance().append(archive, file, maxfiles, overwrite);
            out.println("  archived in " + archive + " as " + ((entry == null) ? file.getFileName() : entry));
        }
        catch (UploadException e)
        {
            // A refused append, such as a reached file limit, is reported and the loop goes on
            // with the next file.
            out.println("  not archived: " + e.getMessage());
        }
    }

    private void store(UploadFile file, boolean overwrite, PrintWriter out)
    {
        try
        {
            // Locking the shared store keeps another request from inserting between this store
            // call and the count, so the printed count includes this file.
            synchronized (dbstore)
            {
                dbstore.store(file, overwrite);
                out.println("  stored in database, files in store: " + dbstore.countFiles());
            }
        }
        catch (Exception e)
        {
            // Any failure, SQL errors included, is reported for this file only, and the remaining
            // files are still processed.
            out.println("  not stored: " + e);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Binds to localhost only; the port comes from upload.port and defaults to 8080.
        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("upload.port", 8080)));
        ServletContextHandler context = new ServletContextHandler();
        // Jetty creates the servlet from its class and calls init, so settings reach it through
        // system properties.
        context.addServlet(UploadServlet.class, "/upload");
        server.setHandler(context);
        server.start();
        // join blocks main until the server stops.
        server.join();
    }
}
