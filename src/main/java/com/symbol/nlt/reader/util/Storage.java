/*
 * Logs how much room the app's folders take and how much is free.
 */
package com.symbol.nlt.reader.util;

import android.content.Context;

import java.io.File;

public class Storage {

    /**
     * Walks the whole data folder on the calling thread, so the time it takes grows with the
     * number of files.
     */
    public static void printStorageInfo(Context context) {
        File data = new File(context.getApplicationInfo().dataDir);
        Log.d("storage: data " + size(data) + " B (cache " + size(context.getCacheDir()) + " B, files "
                + size(context.getFilesDir()) + " B), free " + data.getFreeSpace() + " B");
    }

    /**
     * listFiles gives null for a plain file, which ends the recursion with its length. An
     * unreadable folder also gives null and counts only its own length.
     */
    private static long size(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }
}
