/*
 * Decides whether a path resolves to somewhere below external storage. Both sides are compared in
 * canonical form, so ".." segments and links are resolved before the prefix check.
 */
package cn.hw.ics.locsdk.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Checks that a log path stays inside external storage.
 */
public class CheckPath {

    /**
     * True only when the path, in its canonical form, lies inside the external storage folder.
     */
    public static boolean isInSecureDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            // The trailing separator rejects a sibling whose name merely starts with the root's
            // name, and it also rejects the storage folder itself.
            String root = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }
}
