/*
 * Builds zip archives in memory and runs them through Util.unzip. It checks which entries end up
 * under the app's file folder, what is stored in preferences from map.json, and that an unreadable
 * map.json makes unzip return false.
 */
package com.zhuge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zhuge.app.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

    /**
     * Arguments alternate entry name and text. With an odd count, namesAndTexts[i + 1] throws.
     * Each text is written as UTF-8.
     */
    private static ByteArrayInputStream zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("utf-8"));
                zip.closeEntry();
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void unzipKeepsThePageAndVersionAndSkipsEntriesOutsideItsFolder() throws Exception {
        android.content.Context con = RuntimeEnvironment.getApplication();
        File root = new File(Util.getFilePath(con));
        // The archive mixes an entry that climbs out with "..", a bare folder entry, files under
        // web/, and a top-level map.json whose version is 7.
        assertTrue(Util.unzip(zip("../outside.html", "x", "web/", "", "web/boardView.html", "<html>",
                "web/img/logo.png", "png", "map.json", "{\"version\":7}"), con));

        // The stored page path is the extracted boardView.html under the files root, not the entry
        // name.
        assertEquals(new File(root, "web/boardView.html").getPath(), Util.getStringFromSP(con, Util.SP_RESOURCE_PATH));
        assertTrue(new File(root, "web/boardView.html").isFile());
        assertTrue(new File(root, "web/img/logo.png").isFile()); // no entry of its own for web/img/
        assertEquals(7, Util.getIntFromSP(con, Util.SP_RESOURCE_VERSION));
        // map.json is read for its version but not written to disk.
        assertFalse(new File(root, "map.json").exists());
        // The ".." entry must not appear beside the files root.
        assertFalse(new File(root.getParentFile(), "outside.html").exists());

        // A map.json that is not JSON makes unzip report failure.
        assertFalse(Util.unzip(zip("map.json", "not json"), con));
    }
}
