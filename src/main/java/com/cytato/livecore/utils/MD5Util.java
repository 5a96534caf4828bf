/*
 * Computes MD5 digests as lower-case hex, either of a string's UTF-8 bytes or of a file streamed
 * in 8 KB chunks. Both methods return an empty string when anything throws.
 */
package com.cytato.livecore.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String MD5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Lower-case hex MD5 of the file's content, or "" when it can't be read.
     */
    public static String md5FromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // Only the first len bytes of the buffer were filled by this read, so only those go
            // into the digest; -1 marks end of stream.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0..255 and %02x pads to two digits, so 10 prints as 0a and -1 as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
