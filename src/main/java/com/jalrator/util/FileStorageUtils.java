package com.jalrator.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Text files under one base folder of the app's external files (or internal files when there is no
 * external storage); every path is relative to that base.
 */
public class FileStorageUtils {
    private final File baseDir;

    public FileStorageUtils(Context context) {
        this(context, "");
    }

    protected FileStorageUtils(Context context, String subDir) {
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        baseDir = subDir.isEmpty() ? root : new File(root, subDir);
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void createDirs(String relDir) {
        new File(baseDir, relDir).mkdirs();
    }

    /** The file's text, or "" when it is missing or unreadable. */
    public String readFile(String relPath) {
        File f = new File(baseDir, relPath);
        if (!f.isFile()) return "";
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public boolean writeFile(String relPath, String content) {
        return write(new File(baseDir, relPath), content);
    }

    /** Writes the text to a file, replacing it and creating missing parent folders. */
    public static boolean write(File f, String content) {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        try {
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isFileExists(String relPath) {
        return new File(baseDir, relPath).exists();
    }

    /** Bare names of the files in a folder by modification time: oldest first when ascending, else newest first. */
    public List<String> getDirListByTime(String relDir, boolean ascending) {
        File[] files = new File(baseDir, relDir).listFiles(File::isFile);
        List<String> names = new ArrayList<>();
        if (files == null) return names;
        Comparator<File> byTime = Comparator.comparingLong(File::lastModified);
        Arrays.sort(files, ascending ? byTime : byTime.reversed());
        for (File f : files) names.add(f.getName());
        return names;
    }

    public boolean deleteFile(String relPath) {
        return new File(baseDir, relPath).delete();
    }

    public void deleteDir(String relDir) {
        delete(new File(baseDir, relDir));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }
}
