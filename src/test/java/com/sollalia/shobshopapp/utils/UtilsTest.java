/*
 * Runs Robolectric tests of three helpers: IOUtils.unzip and IOUtils.toString on a zip built in
 * memory, ValueParserUtil parsing with comma thousands separators and fallback defaults, and the
 * text Logg puts in a toast.
 */
package com.sollalia.shobshopapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void unzipWritesEntriesUnderTheDestinationAndSkipsOnesThatLeaveIt() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // "../x" would resolve outside the destination, and "a/" is a directory entry with an
        // empty body. The remaining two entries each hold two lines.
        for (String name : new String[]{"../x", "a/", "a/b.txt", "c/d.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.endsWith("/") ? new byte[0] : "line 1\nline 2".getBytes());
        }
        out.close();
        File root = Files.createTempDirectory("unzip").toFile();
        // The destination is passed with a trailing "/", and the directory exists before unzip
        // runs.
        String destination = new File(root, "dest").getPath() + "/";
        new File(destination).mkdir();

        assertTrue(IOUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), destination));
        // root/x is where dest/../x would land, so its absence shows that entry was skipped rather
        // than written.
        assertFalse(new File(root, "x").exists());
        assertEquals("line 1line 2", IOUtils.toString(Files.newInputStream(new File(destination, "a/b.txt").toPath())));
        assertTrue(new File(destination, "c/d.txt").isFile());
    }

    @Test
    public void numbersParseWithThousandsCommasAndBadInputGivesTheDefault() {
        assertEquals(1234567, ValueParserUtil.parseInt("1,234,567"));
        // "1.5" is rejected rather than truncated, so the default 7 comes back.
        assertEquals(7, ValueParserUtil.parseInt("1.5", 7));
        assertEquals(12345678901L, ValueParserUtil.parseLong("12,345,678,901"));
        assertEquals(1234.5, ValueParserUtil.parseDouble("1,234.5"), 0);
        assertEquals(2.5f, ValueParserUtil.parseFloat("px", 2.5f), 0);
        // With no default given, an empty string yields 0f.
        assertEquals(0f, ValueParserUtil.parseFloat(""), 0);
    }

    @Test
    public void toastsShowTheirPartsJoinedBySpaces() {
        Logg.shortToast(RuntimeEnvironment.getApplication(), "Map", "ready");
        // Each part is followed by a space, so "Map" and "ready" give "Map ready " with a trailing
        // space.
        assertEquals("Map ready ", ShadowToast.getTextOfLatestToast());
    }
}
