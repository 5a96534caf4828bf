/*
 * Writes one log file into ZipUtils.SOURCE_FOLDER, runs LiveCoreLogFileUpLoadService on an intent
 * naming that folder, the user, institution, class and upload URL, and checks what the server
 * received. The server's Journal records the upload's form fields and file bytes, and the bytes
 * are unzipped to check the entry name and content. The test then waits for the service to delete
 * the folder.
 */
package com.cytato.livecore.serice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cytato.livecore.utils.ZipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import platform.stub.Journal;
import platform.stub.PlatformServer;

/** The log folder is zipped and uploaded to the address the platform stand-in gave out. */
@RunWith(RobolectricTestRunner.class)
public class LiveCoreLogFileUpLoadServiceTest {

    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // Not pointed at the app, because the upload URL goes to the service in the intent.
        server = new PlatformServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void zipsLogFolderAndUploadsIt() throws Exception {
        File folder = new File(ZipUtils.SOURCE_FOLDER);
        // mkdirs returns false if the folder already exists, so a folder left from an earlier run
        // fails the test here.
        assertTrue(new File(folder, "day").mkdirs());
        try (FileWriter w = new FileWriter(new File(folder, "day/app.log"))) {
            w.write("hello log");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveCoreLogFileUpLoadService.class)
                .putExtra("logFilePath", folder.getAbsolutePath()).putExtra("userid", "u1")
                .putExtra("instid", "9").putExtra("classid", "c7").putExtra("uploadurl", server.getBaseUrl() + "/log");
        // onHandleIntent is called directly on the created service, so the zip and upload run on
        // the test thread rather than on the IntentService worker.
        Robolectric.buildIntentService(LiveCoreLogFileUpLoadService.class, intent).create().get().onHandleIntent(intent);

        // Waits up to 20 s; the description is built from the class id, c7 giving c7_wcrlog.
        Journal.Entry upload = server.getJournal().await(Journal.UPLOAD, 20000, "userid", "u1", "instid", "9",
                "description", "c7_wcrlog", "filetype", "log");
        assertNotNull(upload);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file));
        ZipEntry entry = zip.getNextEntry();
        // Entry names are relative to the zipped folder and use the platform separator.
        assertEquals("day" + File.separator + "app.log", entry.getName());
        byte[] content = new byte[64];
        // A single read into a 64-byte buffer is enough for the nine bytes of text.
        assertEquals("hello log", new String(content, 0, zip.read(content), "UTF-8"));

        // Once the stand-in answered, the log folder goes.
        long end = System.currentTimeMillis() + 20000;
        // Each round idles the main looper so the posted deletion can run; the test fails once 20
        // s have passed.
        while (folder.exists()) {
            assertTrue("log folder kept", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
