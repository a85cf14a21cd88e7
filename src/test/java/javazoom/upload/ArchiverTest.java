/*
 * Tests Archiver.append on a ZIP file in a temporary folder: adding new names, renaming on a
 * clash, overwriting in place, the file-count limit and a missing archive. Helpers create an
 * archive that holds only the placeholder entry, wrap text as an in-memory upload, and read entry
 * names and contents back with ZipFile.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javazoom.upload.parsing.CosUploadFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiverTest
{
    /**
     * Each test gets a fresh folder that is deleted afterwards, so archives never carry over
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A new archive holding only the placeholder entry. */
    String emptyArchive() throws Exception
    {
        // Same placeholder layout the servlet creates; the first assertion in the next test shows
        // that append drops the EmptyFile entry.
        File archive = new File(tmp.getRoot(), "store.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
        zos.putNextEntry(new ZipEntry("EmptyFile"));
        zos.closeEntry();
        zos.close();
        return archive.getPath();
    }

    static UploadFile upload(String name, String content) throws Exception
    {
        byte[] data = content.getBytes("UTF-8");
        // The size is the UTF-8 byte count, not the character count.
        return new CosUploadFile(name, "text/plain", data.length, data);
    }

    static List entries(String archive) throws Exception
    {
        ZipFile zip = new ZipFile(archive);
        List names = new ArrayList();
        for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
        zip.close();
        return names;
    }

    static String content(String archive, String entry) throws Exception
    {
        ZipFile zip = new ZipFile(archive);
        String s = MultipartFormDataRequestTest.read(zip.getInputStream(zip.getEntry(entry)));
        zip.close();
        return s;
    }

    @Test public void appendsRenamesAndOverwrites() throws Exception
    {
        String archive = emptyArchive();
        Archiver archiver = Archiver.getInstance();

        // A null result means the entry kept its given name.
        assertNull(archiver.append(archive, upload("a.txt", "one"), -1, false));
        assertEquals(Collections.singletonList("a.txt"), entries(archive));

        // Without overwrite, a clash keeps the old entry and adds the new one under a name that
        // starts with "a.txt.".
        String renamed = archiver.append(archive, upload("a.txt", "two"), -1, false);
        assertTrue(renamed, renamed.startsWith("a.txt."));
        assertEquals(2, entries(archive).size());
        assertEquals("one", content(archive, "a.txt"));
        assertEquals("two", content(archive, renamed));

        // With overwrite, the same name is replaced in place: there are still 2 entries and the
        // renamed entry is left alone.
        assertNull(archiver.append(archive, upload("a.txt", "three"), -1, true));
        assertEquals(2, entries(archive).size());
        assertEquals("three", content(archive, "a.txt"));
        assertEquals("two", content(archive, renamed));
        // No temporary sibling archive may be left behind after the appends.
        assertFalse(new File(archive + ".tmp.zip").exists());
    }

    @Test public void refusesAtMaxFilesAndWithoutArchive() throws Exception
    {
        String archive = emptyArchive();
        Archiver archiver = Archiver.getInstance();
        // The placeholder is not counted.
        archiver.append(archive, upload("a.txt", "one"), 2, false);
        archiver.append(archive, upload("b.txt", "two"), 2, false);
        try
        {
            // With a limit of 2 and two real entries, the third append is refused and the archive
            // still has 2 entries.
            archiver.append(archive, upload("c.txt", "three"), 2, false);
            fail("limit not reached");
        }
        catch (UploadException expected)
        {
            assertEquals(UploadException.UPLOADLIMITREACHED, expected.getMessage());
        }
        assertEquals(2, entries(archive).size());

        try
        {
            archiver.append(new File(tmp.getRoot(), "missing.zip").getPath(), upload("a.txt", "one"), -1, false);
            fail("missing archive accepted");
        }
        catch (UploadException expected)
        {
            // Only the prefix is checked, so the message may carry more text after the constant.
            assertTrue(expected.getMessage().startsWith(UploadException.UPLOADSTORENOTFOUND));
        }
    }
}
