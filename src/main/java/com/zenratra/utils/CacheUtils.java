/*
 * Stores strings, longs and serialized objects as files in one folder under the app's cache
 * directory, one file per URL-encoded key. Text values and object values share that key space, so
 * a key must be read the same way it was written. Failures are swallowed: writes print the stack
 * trace, and reads return null or the default.
 */
package com.zenratra.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small file cache in the app's cache folder, one file per key.
 */
public class CacheUtils {

    private final File dir;

    private CacheUtils(File dir) {
        this.dir = dir;
    }

    public static CacheUtils get(Context context) {
        // The folder is recreated on every get, so clearing the cache between calls does no harm.
        File dir = new File(context.getCacheDir(), "CacheUtils");
        dir.mkdirs();
        return new CacheUtils(dir);
    }

    /**
     * URL-encoding keeps a key from naming another folder: "a/b" becomes the file "a%2Fb".
     */
    private File file(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value deletes the file, so getString then returns null.
     */
    public synchronized void put(String key, String value) {
        File file = file(key);
        try {
            if (value == null) {
                file.delete();
            } else {
                // Files.write truncates any old content, so the file holds exactly the new text.
                Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value));
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Example: a stored "42" gives 42, while a missing key or "4x" gives defaultValue.
     */
    public long getLong(String key, long defaultValue) {
        String value = getString(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The value is written with Java serialization, so it must be Serializable; any IOException is
     * printed and swallowed.
     */
    public synchronized void putObject(String key, Object value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized Object getObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Any IOException or unknown class gives null, and that includes a file written by
            // put.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
