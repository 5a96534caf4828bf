/*
 * Builds a zip of one folder. The paths that generateFileList collects stay in this instance, and
 * zipIt writes exactly those, reopening each file under SOURCE_FOLDER.
 */
package com.cytato.livecore.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the log folder: generateFileList collects the files under SOURCE_FOLDER, zipIt writes them
 * with paths relative to it.
 */
public class ZipUtils {

    /**
     * Computed once at class load; the zip lands beside the folder, so it never shows up among the
     * folder's own entries.
     */
    public static String SOURCE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "futurecloud";
    public static String OUTPUT_ZIP_FILE = SOURCE_FOLDER + ".zip";

    private final List<String> fileList = new ArrayList<>();

    public ZipUtils() {
    }

    public void generateFileList(File node) {
        if (node.isFile()) {
            // Keeps the path relative to SOURCE_FOLDER, so .../futurecloud/logs/a.txt becomes
            // logs/a.txt, which is used both as entry name and to reopen the file.
            fileList.add(node.getAbsolutePath().substring(SOURCE_FOLDER.length() + 1));
        }
        if (node.isDirectory()) {
            String[] subNote = node.list();
            for (String filename : subNote) {
                generateFileList(new File(node, filename));
            }
        }
    }

    public void zipIt(String zipFile) {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String file : fileList) {
                zos.putNextEntry(new ZipEntry(file));
                try (FileInputStream in = new FileInputStream(SOURCE_FOLDER + File.separator + file)) {
                    int len;
                    // Copies in chunks of up to 8192 bytes until read returns -1; closeEntry then
                    // finishes this entry before the next one starts.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
