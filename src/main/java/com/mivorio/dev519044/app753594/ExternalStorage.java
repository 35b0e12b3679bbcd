package com.mivorio.dev519044.app753594;

import android.os.Environment;

public final class ExternalStorage {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        // Read-only or removed storage gives false, since only MEDIA_MOUNTED matches.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
