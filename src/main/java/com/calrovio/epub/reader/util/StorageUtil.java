package com.calrovio.epub.reader.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    /** Returns true iff external storage is mounted for read+write. */
    public static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED_READ_ONLY and every other state return false.
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /** Free space on external storage in bytes. 0 when not mounted. */
    public static long getAvailableStorageBytes() {
        long bytesAvailable = 0;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Both values come back as int. Assigning them to longs first makes the product long,
            // so 4096 x 1000000 = 4096000000 does not wrap past Integer.MAX_VALUE.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            bytesAvailable = blockSize * availableBlocks;
        }

        return bytesAvailable;
    }

}
