package com.fenroren.zero.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * This class will be the interface for getting any given file
 */
public class FileUtil {
    /**
     * Use this to return the stream for a given file.
     * If the first path element is a directory, the file is read from disk;
     * if it is a file, the path is looked up inside that archive.
     *
     * @param file the Path
     * @return an Input Stream, which you provide to the various loaders
     * @throws FileNotFoundException Thrown if the first path element is neither a directory nor a file
     */
    public static InputStream getFile(String file) throws FileNotFoundException {
        // Backslashes become slashes so Windows-style paths split into the same segments.
        file = file.replace("\\", "/");
        // Only the first segment is checked, relative to the working directory. For
        // "res.bin/Zero.png" that is "res.bin".
        if (new File(file.split("/")[0]).isDirectory()) {
            return new FileInputStream(new File(file));

        } else if (new File(file.split("/")[0]).isFile()) {

            // The full path, including the archive name, is passed on to ZipUtil.
            return ZipUtil.getStreamForFile(file);
        } else {
            throw new FileNotFoundException("Could not locate \"" + file + "\"");
        }
    }
}
