/*
 * Tests MultipartFormDataRequest with each parser it can load, using mock POSTs built by hand with
 * a fixed boundary. Before each test the parser temp directory is pointed at a temporary folder,
 * and afterwards it is restored, so the tests can check which files the parsers leave on disk.
 * They cover parameter and file access, memory and temp-file handling, progress listeners, refusal
 * of oversized, unknown-parser and null requests, multipart detection, and the parser availability
 * check.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import javazoom.upload.parsing.CfuFileItem;
import javazoom.upload.parsing.CfuMultipartParser;
import javazoom.upload.parsing.CfuUploadFile;
import javazoom.upload.parsing.StrutsMultipartParser;
import javazoom.upload.parsing.StrutsUploadFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockHttpServletRequest;

public class MultipartFormDataRequestTest
{
    /**
     * The same boundary goes into the body and into the Content-Type header, which must agree for
     * parsing.
     */
    static final String BOUNDARY = "----testboundary";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private String tempDirectory;

    @Before public void useTempDirectory() throws IOException
    {
        // PARSERTEMPDIRECTORY is static, so its old value is saved here and put back in
        // restoreTempDirectory.
        tempDirectory = MultipartFormDataRequest.PARSERTEMPDIRECTORY;
        MultipartFormDataRequest.PARSERTEMPDIRECTORY = tmp.getRoot().getAbsolutePath();
    }

    @After public void restoreTempDirectory()
    {
        MultipartFormDataRequest.PARSERTEMPDIRECTORY = tempDirectory;
    }

    /** Builds a multipart/form-data POST: parts are {name, value} fields or {name, filename, type, content} files. */
    static MockHttpServletRequest post(String[]... parts) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] p : parts)
        {
            // Each part starts with a dashed boundary line and a Content-Disposition; four-element
            // parts also get a filename and a Content-Type, while two-element parts are plain
            // fields.
            String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
            if (p.length == 4) head += "; filename=\"" + p[1] + "\"\r\nContent-Type: " + p[2];
            body.write((head + "\r\n\r\n").getBytes("UTF-8"));
            // The last element is the content: the value of a field or the body of a file.
            body.write(p[p.length - 1].getBytes("UTF-8"));
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary with its trailing dashes ends the body.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
        req.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        req.setContent(body.toByteArray());
        return req;
    }

    /** The request, whose body breaks off with an IOException after the given number of bytes. */
    static MockHttpServletRequest brokenOff(MockHttpServletRequest req, int bytes) throws IOException
    {
        // Reads the full body once; the broken request then serves only its first "bytes" bytes.
        byte[] content = read(req.getInputStream()).getBytes("UTF-8");
        final InputStream body = new FilterInputStream(new ByteArrayInputStream(content, 0, bytes))
        {
            public int read() throws IOException { return check(super.read()); }
            public int read(byte[] b, int off, int len) throws IOException { return check(super.read(b, off, len)); }
            // The end of the truncated stream becomes an IOException, as a dropped client would
            // cause, rather than a clean end of stream.
            int check(int n) throws IOException { if (n == -1) throw new IOException("client gone"); return n; }
        };
        MockHttpServletRequest broken = new MockHttpServletRequest("POST", "/upload")
        {
            public ServletInputStream getInputStream() { return new DelegatingServletInputStream(body); }
        };
        broken.setContentType(req.getContentType());
        // setContent still gets the full body, so the declared length is that of the complete
        // request while the stream ends early.
        broken.setContent(content);
        return broken;
    }

    static String repeat(char c, int n)
    {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    @Test public void defaultParserFillsParametersAndFiles() throws Exception
    {
        MultipartFormDataRequest mrequest = new MultipartFormDataRequest(post(
            new String[] {"title", "first"},
            new String[] {"title", "caf\u00e9"},
            new String[] {"doc", "a.txt", "text/plain", "hello"},
            new String[] {"nofile", "", "application/octet-stream", ""}));

        // getParameter returns the last value of a repeated field, while getParameterValues
        // returns all of them in order.
        assertEquals("caf\u00e9", mrequest.getParameter("title"));
        String[] values = mrequest.getParameterValues("title");
        assertArrayEquals(new String[] {"first", "caf\u00e9"}, values);
        // Changing the returned array does not change the values held by the request.
        values[0] = "changed";
        assertEquals("first", mrequest.getParameterValues("title")[0]);
        assertNull(mrequest.getParameter("missing"));
        assertNull(mrequest.getParameterValues("missing"));
        // Only form fields are parameters; the file parts doc and nofile are not listed.
        assertEquals(Arrays.asList("title"), Collections.list(mrequest.getParameterNames()));

        Hashtable files = mrequest.getFiles();
        UploadFile doc = (UploadFile) files.get("doc");
        assertEquals("a.txt", doc.getFileName());
        assertEquals("text/plain", doc.getContentType());
        assertEquals(5, doc.getFileSize());
        assertEquals("hello", new String(doc.getData(), "UTF-8"));
        // getInpuStream yields the same bytes as getData.
        assertEquals("hello", read(doc.getInpuStream()));
        doc.reset();
        assertNull(doc.getData());
        // A file field with an empty filename is still in the table, but with a null name and a
        // size of -1.
        UploadFile nofile = (UploadFile) files.get("nofile");
        assertNull(nofile.getFileName());
        assertEquals(-1, nofile.getFileSize());

        // The encoding handed in decodes the field values.
        MultipartFormDataRequest latin = new MultipartFormDataRequest(post(new String[] {"title", "caf\u00e9"}),
            null, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED, MultipartFormDataRequest.COSPARSER, "ISO-8859-1");
        // The UTF-8 bytes of é decoded as ISO-8859-1 become two characters, which shows that the
        // given encoding was used.
        assertEquals("caf\u00c3\u00a9", latin.getParameter("title"));
    }

    @Test public void strutsParserStoresFilesInTempDirectoryAndDropsEmptyOnes() throws Exception
    {
        MultipartFormDataRequest mrequest = new MultipartFormDataRequest(post(
            new String[] {"title", "one"},
            new String[] {"title", "two"},
            new String[] {"doc", "a.txt", "text/plain", "hello"},
            new String[] {"empty", "e.txt", "text/plain", ""}),
            null, 100000, MultipartFormDataRequest.STRUTSPARSER);

        assertArrayEquals(new String[] {"one", "two"}, mrequest.getParameterValues("title"));
        // A file part with an empty body is left out of the files table entirely.
        assertFalse(mrequest.getFiles().containsKey("empty"));
        StrutsUploadFile doc = (StrutsUploadFile) mrequest.getFiles().get("doc");
        assertEquals("a.txt", doc.getFileName());
        assertEquals("text/plain", doc.getContentType());
        assertEquals(5, doc.getFileSize());
        assertEquals("hello", new String(doc.getData(), "UTF-8"));
        // The Struts parser wrote the file to PARSERTEMPDIRECTORY.
        File stored = new File(doc.getTmpFilename());
        assertEquals(tmp.getRoot(), stored.getParentFile());
        doc.reset();
        // reset deletes the temp file, and the stream is null afterwards.
        assertFalse(stored.exists());
        assertNull(doc.getInpuStream());

        // A client leaving mid-file leaves no partial temp file.
        MockHttpServletRequest whole = post(new String[] {"doc", "a.txt", "text/plain", repeat('w', 10000)});
        try
        {
            // The body breaks off after 5000 of its more than 10000 bytes, inside the file
            // content, and the IOException has to reach the caller.
            new MultipartFormDataRequest(brokenOff(whole, 5000), null, 100000, MultipartFormDataRequest.STRUTSPARSER);
            fail("broken upload accepted");
        }
        catch (IOException expected) { }
        // The failed parse leaves no file behind in the temp folder.
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }

    @Test public void commonsParserKeepsSmallPartsInMemoryAndLargeOnesOnDisk() throws Exception
    {
        // 1000 bytes past MEMBUFFER push this part to disk, while "hello" stays in memory.
        String large = repeat('x', CfuMultipartParser.MEMBUFFER + 1000);
        MultipartFormDataRequest mrequest = new MultipartFormDataRequest(post(
            new String[] {"title", "caf\u00e9"},
            new String[] {"small", "C:\\docs\\a.txt", "text/plain", "hello"},
            new String[] {"large", "/home/me/b.bin", "application/octet-stream", large}),
            null, 100000, MultipartFormDataRequest.CFUPARSER);

        assertEquals("caf\u00e9", mrequest.getParameter("title"));
        CfuUploadFile small = (CfuUploadFile) mrequest.getFiles().get("small");
        // Client paths in the filename, whether Windows or Unix style, are cut to the last name.
        assertEquals("a.txt", small.getFileName());
        assertEquals(5, small.getFileSize());
        assertTrue(small.getCfuFileItem().isInMemory());
        assertEquals("hello", new String(small.getData(), "UTF-8"));

        CfuUploadFile big = (CfuUploadFile) mrequest.getFiles().get("large");
        assertEquals("b.bin", big.getFileName());
        assertEquals("application/octet-stream", big.getContentType());
        assertEquals(large.length(), big.getFileSize());
        CfuFileItem item = (CfuFileItem) big.getCfuFileItem();
        assertFalse(item.isInMemory());
        File stored = item.getStoreLocation();
        assertEquals(tmp.getRoot(), stored.getParentFile());
        assertEquals(large, read(big.getInpuStream()));
        // A full disk on the last flush fails the write.
        File full = new File("/dev/full");
        // Runs only where /dev/full exists and sits on a different file store from the temp file.
        if (full.exists() && !Files.getFileStore(full.toPath()).equals(Files.getFileStore(stored.toPath())))
        {
            try
            {
                item.write(full);
                fail("write to a full disk reported success");
            }
            catch (IOException expected) { }
        }
        // reset deletes the on-disk item as well.
        big.reset();
        assertFalse(stored.exists());
    }

    /**
     * Records the content type of each file start, the total bytes reported and the largest single
     * report.
     */
    static class Progress implements UploadListener
    {
        List started = new ArrayList();
        int read = 0;
        int largest = 0;
        public void fileUploadStarted(File f, int length, String contentType) { started.add(contentType); }
        public void dataRead(int count) { read += count; largest = Math.max(largest, count); }
        public void fileUploaded(UploadParameters params, UploadFile uploadFile) { }
    }

    @Test public void listenersHearEachFileAndEveryByteWithStrutsAndCommons() throws Exception
    {
        String large = repeat('y', 10000);
        for (String parser : new String[] {MultipartFormDataRequest.STRUTSPARSER, MultipartFormDataRequest.CFUPARSER})
        {
            Progress progress = new Progress();
            Vector listeners = new Vector();
            listeners.addElement(progress);
            new MultipartFormDataRequest(post(
                new String[] {"title", "not a file"},
                new String[] {"a", "a.txt", "text/plain", "hello"},
                new String[] {"b", "b.bin", "application/octet-stream", large}),
                listeners, 100000, parser);
            // Only file parts start an upload, so the title field adds nothing and the two starts
            // arrive in part order.
            assertEquals(parser, Arrays.asList("text/plain", "application/octet-stream"), progress.started);
            // Reported bytes cover the file contents only: 5 for "hello" plus 10000, giving 10005.
            assertEquals(parser, 5 + large.length(), progress.read);
            // No single report is larger than the Struts default buffer, so progress arrives in
            // chunks.
            assertTrue(parser, progress.largest <= StrutsMultipartParser.DEFAULTBUFFERSIZE);
        }
    }

    @Test public void badRequestsAreRefused() throws Exception
    {
        for (String parser : new String[] {MultipartFormDataRequest.COSPARSER, MultipartFormDataRequest.STRUTSPARSER, MultipartFormDataRequest.CFUPARSER})
        {
            try
            {
                // A 500-byte file against a 100-byte limit is refused with an IOException by all
                // three parsers.
                new MultipartFormDataRequest(post(new String[] {"doc", "a.txt", "text/plain", repeat('z', 500)}), null, 100, parser);
                fail(parser + " accepted a request above the maximum length");
            }
            catch (IOException expected) { }
        }
        try
        {
            // An unknown parser class name gives an UploadException.
            new MultipartFormDataRequest(post(new String[] {"title", "x"}), null, 100000, "no.such.Parser");
            fail("unknown parser accepted");
        }
        catch (UploadException expected) { }
        try
        {
            // A null request is refused with INVALIDREQUEST.
            new MultipartFormDataRequest(null);
            fail("null request accepted");
        }
        catch (UploadException expected)
        {
            assertEquals(UploadException.INVALIDREQUEST, expected.getMessage());
        }
    }

    static HttpServletRequest contentTypes(final String header, final String type)
    {
        return new MockHttpServletRequest()
        {
            // The header and getContentType are set separately, so each case shows which of the
            // two sources decides.
            public String getHeader(String name) { return "Content-Type".equals(name) ? header : null; }
            public String getContentType() { return type; }
        };
    }

    @Test public void multipartIsToldFromHeaderOrContentType()
    {
        assertTrue(MultipartFormDataRequest.isMultipartFormData(contentTypes(null, "multipart/form-data; boundary=x")));
        // The header matches regardless of case.
        assertTrue(MultipartFormDataRequest.isMultipartFormData(contentTypes("Multipart/Form-Data; boundary=x", null)));
        // A multipart header with a boundary is enough even when getContentType says text/plain.
        assertTrue(MultipartFormDataRequest.isMultipartFormData(contentTypes("multipart/form-data; boundary=x", "text/plain")));
        // A header without a boundary does not count here, where the content type is not multipart
        // either.
        assertFalse(MultipartFormDataRequest.isMultipartFormData(contentTypes("multipart/form-data", "text/plain; charset=UTF-8")));
        assertFalse(MultipartFormDataRequest.isMultipartFormData(contentTypes(null, null)));
    }

    @Test public void parserAvailability() throws Exception
    {
        // Each bundled parser must load; for a missing one the check throws UploadException, as
        // the last case shows.
        MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.COSPARSER);
        MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.STRUTSPARSER);
        MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.CFUPARSER);
        try
        {
            MultipartFormDataRequest.isParserAvailable("no.such.Parser");
            fail("missing parser reported present");
        }
        catch (UploadException expected) { }
    }
}
