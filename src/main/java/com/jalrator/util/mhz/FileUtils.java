package com.jalrator.util.mhz;

import com.jalrator.util.FileStorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plain file helpers on absolute paths, used for the reading-progress files under ls/.
 */
public class FileUtils {
    public FileUtils() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static String readFileToString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes content to path, replacing the file and creating missing parent folders.
     */
    public static boolean createFile(String path, String content) {
        return FileStorageUtils.write(new File(path), content);
    }
}
