/*
 * File helpers: copying a stream or a file, deleting a whole tree and unpacking a jar into a
 * folder.
 */
package com.symbol.nlt.reader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class Files {

    /**
     * Writes the whole stream to the file, creating its folder, and closes the stream.
     */
    public static void copy(InputStream is, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(dest);
        try {
            write(is, os);
        } finally {
            os.close();
            is.close();
        }
    }

    public static void copy(File src, File dest) throws IOException {
        copy(new FileInputStream(src), dest);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return f.delete();
    }

    /**
     * Writes every entry of the jar below the folder, keeping the entries' paths.
     */
    public static void unjar(JarInputStream jarInputStream, File dir) throws IOException {
        for (JarEntry entry = jarInputStream.getNextJarEntry(); entry != null; entry = jarInputStream.getNextJarEntry()) {
            File f = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                f.mkdirs();
            } else {
                f.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(f);
                try {
                    write(jarInputStream, os);
                } finally {
                    os.close();
                }
            }
        }
    }

    private static void write(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
            os.write(buffer, 0, n);
        }
    }
}
