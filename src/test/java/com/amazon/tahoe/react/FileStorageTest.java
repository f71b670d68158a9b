/*
 * Drives the FileSystemStorage React module through a full cycle on one path: write, read, list
 * the parent folder, remove, then read again. Each call gets its own PromiseImpl, and every
 * assertion runs after all the calls, so each checks the value its promise settled with. The
 * stored file under the app's files directory is also opened as gzip, which shows the text is kept
 * compressed.
 */
package com.amazon.tahoe.react;

import com.amazon.tahoe.react.modules.FileSystemStorage;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
public class FileStorageTest {

    @Test
    public void writesGzipFilesInTheAppFilesAndReadsThemBack() throws Exception {
        FileSystemStorage storage = module(FileSystemStorage.class);
        PromiseImpl written = new PromiseImpl();
        storage.write("redux/state", "a\nb", written);
        PromiseImpl read = new PromiseImpl();
        storage.read("redux/state", read);
        PromiseImpl listed = new PromiseImpl();
        storage.ls("redux", listed);
        File file = new File(app().getFilesDir(), "redux/state");
        // The GZIPInputStream constructor reads the gzip header, so this throws if the file was
        // not written gzipped.
        new GZIPInputStream(new FileInputStream(file)).close();
        PromiseImpl removed = new PromiseImpl();
        storage.remove("redux/state", removed);
        PromiseImpl missing = new PromiseImpl();
        storage.read("redux/state", missing);

        assertEquals(true, written.getValue());
        // The text comes back exactly as written.
        assertEquals("a\nb", read.getValue());
        // ls returns names relative to the listed folder, so "redux/state" is listed as "state".
        assertEquals("state", ((ReadableArray) listed.getValue()).getString(0));
        assertEquals(true, removed.getValue());
        assertFalse(file.exists());
        // Reading a removed path rejects rather than resolving with empty text.
        assertTrue(missing.isRejected());
    }
}
