/*
 * Checks whether external storage can be written to.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.os.Environment;

public class StorageUtils {
    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isWritable () {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which makes this false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
