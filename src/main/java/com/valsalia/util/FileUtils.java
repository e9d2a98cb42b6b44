package com.valsalia.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers that work on the user's home folder and on canonical paths.
 */
public class FileUtils {

    /**
     * Returns the file at that path below the home folder (the user.home property), e.g.
     * ".valsalia/report" gives ~/.valsalia/report.
     */
    public static File getFileInHome(String path) {
        return new File(System.getProperty("user.home"), path);
    }

    /**
     * True when dir is a folder above file, comparing canonical paths, so links and ".." are
     * resolved first. A file is no parent of itself.
     */
    public static boolean isParentOfFile(File dir, File file) throws IOException {
        // Both sides are canonical, so "a/../b" and links compare equal to the folder they resolve
        // to.
        File parent = dir.getCanonicalFile();
        // The walk starts at the parent, so a folder is never its own parent. It ends past the
        // filesystem root, where getParentFile gives null.
        for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(parent)) {
                return true;
            }
        }
        return false;
    }
}
