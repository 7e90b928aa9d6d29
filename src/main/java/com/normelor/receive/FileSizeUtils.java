package com.normelor.receive;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class FileSizeUtils {

    /**
     * A file's size, or a folder's total, in bytes, KB, MB or GB for sizeType 1 to 4, rounded to
     * two decimals. For example a 1536-byte file with type 2 gives 1.5.
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        File file = new File(path);
        long size = file.isDirectory() ? getFolderSize(file) : file.length();
        // 1 << 0, 10, 20, 30 for types 1 to 4
        BigDecimal unit = BigDecimal.valueOf(1L << (10 * (sizeType - 1)));
        return BigDecimal.valueOf(size).divide(unit, 2, RoundingMode.HALF_UP).doubleValue();
    }

    private static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }
}
