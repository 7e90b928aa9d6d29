package com.service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Logcat {

    /**
     * Writes the output of "logcat -d" to path. Without a logcat program, exec throws IOException.
     */
    public static void writeLogcat(String path) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
        try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
