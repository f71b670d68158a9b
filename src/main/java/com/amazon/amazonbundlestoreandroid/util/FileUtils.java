/*
 * File-system helpers for JavaScript bundles kept under a "JSCode" folder in an app directory:
 * path building, zip detection and extraction, recursive copy and delete, saving bytes and finding
 * a cached certificate. Each bundle directory is named by its guid below JSCode, and a diff
 * directory uses the same guid with a "diff_" prefix. Cleanup keeps only the current and previous
 * stable bundle ids read from the shared session preferences. Unzipping checks that each entry
 * path stays inside the target folder and deletes the whole target folder if any entry fails.
 * Streams opened here are closed quietly in finally blocks.
 */
package com.amazon.amazonbundlestoreandroid.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * Buffer size shared by unzipFile and copyFile.
     */
    private static final int WRITE_BUFFER_SIZE = 8 * 1024 * 4; // 32K

    /**
     * Session preferences singleton, fetched once when the class loads; it supplies the bundle ids
     * and the certificate URL used below.
     */
    private static SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
    /**
     * Compared against the first four bytes of data in isZipFile.
     */
    private static byte[] ZIP_MAGIC_BYTES = {0x50, 0x4b, 0x03, 0x04};
    private static String DIFF_DIR_PREFIX = "diff_";

    /**
     * Delete all bundle directories other than the current and the previous stable bundle
     */
    public static void deleteUnusedBundleDirectories(String filesDirectory){
        // For example, "/files" gives "/files/JSCode".
        File jsCodeDirectory =  new File(FileUtils.joinPaths(filesDirectory, "JSCode"));
        if(jsCodeDirectory.isDirectory()){
            // Only subdirectories are candidates; plain files in JSCode are left alone, and a
            // directory survives if its name equals either stored id.
            for (File bundleFile: jsCodeDirectory.listFiles()) {
                if(bundleFile.isDirectory() && !bundleFile.getName().equals(sessionSharedPrefs.getCurrentBundleId())
                        && !bundleFile.getName().equals(sessionSharedPrefs.getPreviousStableBundleId())) {
                    deleteFileOrFolder(bundleFile);
                }
            }
        } else {
            // When JSCode is missing or is not a directory, the error is logged and nothing is
            // deleted.
            Utilities.printError("JSCode should be a directory", new Exception("JSCode folder should be a directory"));
        }
    }


    /**
     * Unzips the given zip file into targetFolder directory with the entry's lastmodTime of the zip file as the entry's (non)extracted resource
     *
     * @param zipFile
     * @param targetFolder
     * @return true if unzip succeeds
     * @throws IOException
     */
    public static boolean unzipFile(File zipFile, String targetFolder) throws IOException {
        FileInputStream inStream = null;
        BufferedInputStream bufInStream = null;
        ZipInputStream zipInStream = null;
        boolean returnValue = true;

        try {
            inStream = new FileInputStream(zipFile);
            bufInStream = new BufferedInputStream(inStream);
            zipInStream = new ZipInputStream(bufInStream);
            ZipEntry entry;
            File targetFolderFile = new File (targetFolder);
            // One buffer is reused for every entry, so extraction allocates it only once.
            byte[] buffer = new byte[WRITE_BUFFER_SIZE];
            while ((entry = zipInStream.getNextEntry()) != null) {
                try {
                    // A false result means the entry resolved outside the target. The whole target
                    // folder is then removed, including entries already written and anything there
                    // before.
                    if(!saveZipEntry(entry, zipInStream, targetFolderFile, buffer)) {
                        deleteFileOrFolder(targetFolderFile);
                        return false;
                    }
                } catch (Exception e) {
                    deleteFileOrFolder(targetFolderFile);
                    Utilities.printError("Unzipping failed", e);
                    return false;
                }
            }
        } finally {
            Utilities.closeQuietly(zipInStream);
            Utilities.closeQuietly(bufInStream);
            Utilities.closeQuietly(inStream);
        }
        // Reached only after every entry has been saved, so the result is true.
        return returnValue;
    }

    private static boolean saveZipEntry(ZipEntry entry, ZipInputStream zipInStream, File targetFolderFile, byte[] buffer) throws IOException {
        boolean zipEntrySuccess = false;
        // Entry names are resolved relative to the target; a name such as "../x" resolves outside
        // it and is rejected below.
        File zipEntryFile = new File (targetFolderFile, entry.getName());
        if (!isCanonicalPathValid(zipEntryFile, targetFolderFile)) {
            Utilities.printLog("Invalid unzipped canonical path: " +
                    "Unzipped entry " + entry.getName() + " lies outside of target directory. Skipping.");
            return false;
        }
        if (entry.isDirectory()) {
            zipEntryFile.mkdirs();
        } else {
            // Parent directories are created because a file entry may come before, or without, its
            // directory entry.
            File parentDir = zipEntryFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream outStream = new FileOutputStream(zipEntryFile);
            try {
                int n;
                // ZipInputStream returns -1 at the end of the current entry, so this loop copies
                // exactly one entry.
                while ((n = zipInStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, n);
                }
            } finally {
                Utilities.closeQuietly(outStream);
            }
        }
        // ZipEntry.getTime returns -1 when no time is stored, so only positive times are applied.
        long entryLastModTime = entry.getTime();
        if(entryLastModTime > 0) {
            zipEntryFile.setLastModified(entryLastModTime);
        }
        zipEntrySuccess = true;

        return zipEntrySuccess;
    }

    private static Boolean isCanonicalPathValid(File zipEntryFile, File targetFolderFile) throws IOException {
        // The trailing separator keeps sibling directories that share the target's name as a prefix from passing
        String canonicalOutputDirPath = targetFolderFile.getCanonicalPath();
        String canonicalZipEntryFileCanonicalPath = zipEntryFile.getCanonicalPath();
        // An entry whose canonical path equals the target itself, such as ".", also fails because
        // it lacks the trailing separator, and canonical paths resolve symlinks before the
        // comparison.
        return canonicalZipEntryFileCanonicalPath.startsWith(canonicalOutputDirPath + File.separator);
    }

    /**
     * Copy all contents of the srcFolder to a destination directory specified by destinationDirPath
     * @param srcFolder
     * @param destinationDirPath
     * @throws IOException
     */
    public static void copyFolderContents(File srcFolder, String destinationDirPath) throws IOException {

        // A missing source also fails this check, because isDirectory is false for a path that
        // does not exist.
        if (!srcFolder.isDirectory()) {
            IOException e = new IOException("[ABS Exception] " + srcFolder.getPath() + " is not adirectory. Cannot copy contents of this file to another directory");
            Utilities.printError("Failed to copy contents of " + srcFolder.getPath(), e);
            throw e;
        }

        File destinationFolder = new File(destinationDirPath);


        if(!destinationFolder.exists()){
                destinationFolder.mkdirs();
        }

        // Recursion runs through copyFileOrFolder, which calls back here for each subdirectory.
        for (File fileToCopy: srcFolder.listFiles()) {
            copyFileOrFolder(fileToCopy, destinationDirPath);
        }

    }

    /**
     * A directory is copied into a same-named subfolder and a file directly into the destination;
     * for example, src/a/b.txt copied to dest becomes dest/a/b.txt.
     */
    public static void copyFileOrFolder(File fileToCopy, String destinationDirPath) throws IOException {

        File destinationDir = new File(destinationDirPath);
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        if (fileToCopy.isDirectory()) {
            String currentDest = FileUtils.joinPaths(destinationDirPath, fileToCopy.getName());
            copyFolderContents(fileToCopy, currentDest);
        } else {
            File destFile = new File(destinationDir, fileToCopy.getName());
            copyFile(fileToCopy, destFile);
        }

    }

    /**
     * Helper method to copy the input file to the destination file.
     *
     * @param file
     * @param newFile
     */
    public static void copyFile(File file, File newFile) throws IOException {
        File dir = new File(newFile.getParent());
        if(!dir.exists()){
            dir.mkdirs();
        }

        FileInputStream fileInStream = null;
        BufferedInputStream bufInStream = null;
        FileOutputStream fileOutStream = null;
        byte[] buffer = new byte[WRITE_BUFFER_SIZE];
        try {
            // copy from the file
            fileInStream = new FileInputStream(file);
            bufInStream = new BufferedInputStream(fileInStream);
            // copy into the new file
            fileOutStream = new FileOutputStream(newFile);
            // Write *buffer* bytes at a time from input file to destination file
            int byte_read;
            // An existing destination file is truncated by FileOutputStream, and copying stops at
            // end of stream.
            while ((byte_read = bufInStream.read(buffer)) > 0) {
                fileOutStream.write(buffer, 0, byte_read);
            }
        } finally {
            Utilities.closeQuietly(fileInStream);
            Utilities.closeQuietly(bufInStream);
            Utilities.closeQuietly(fileOutStream);
        }
    }

    /**
     * Deletes the whole Folder or just the file
     * @param fileOrFolder
     */
    public static void deleteFileOrFolder(File fileOrFolder) {
        // Children are removed first because File.delete fails on a non-empty directory. Each
        // failure is logged and deletion continues.
        if (fileOrFolder.isDirectory()) {
            File[] files = fileOrFolder.listFiles();
            for(File file : files) {
                if (file.isDirectory()) {
                    deleteFileOrFolder(file);
                } else {
                    if (!file.delete()) {
                        Utilities.printError("Error deleting file", new Exception("Error deleting file at " + fileOrFolder.getName()));
                    }
                }
            }
        }
        if (!fileOrFolder.delete()) {
            Utilities.printError("Error deleting file", new Exception("Error deleting file at " + fileOrFolder.getName()));
        }
    }

    /**
     * Creates a string that contains all joined paths
     * @param paths
     * @return String
     */
    public static String joinPaths(String... paths) {
        // Needs at least one element, since the last one is appended without a separator. For
        // example, ("a","b","c") gives "a/b/c" on Unix, and separators already in the parts are
        // not merged, so "a/" and "b" give "a//b".
        StringBuilder joinedPaths = new StringBuilder();
        for(int i = 0; i < paths.length - 1; i++ ) {
            joinedPaths.append(paths[i]).append(File.separator);
        }
        joinedPaths.append(paths[paths.length - 1]);
        return joinedPaths.toString();
    }

    public static boolean isZipFile(byte[] file){
        // Null or fewer than four bytes returns false without reading.
        if(file == null || file.length < ZIP_MAGIC_BYTES.length)
            return false;
        for(int i = 0; i < ZIP_MAGIC_BYTES.length; i++){
            if(file[i] != ZIP_MAGIC_BYTES[i])
                return false;
        }
        return true;
    }

    public static boolean doesFileExistAtPath(String path) {
        File file = new File (path);
        return file.exists();
    }

    public static String getBundleDirectory(String guid, String directory){
        // For example, ("g1", "/files") gives "/files/JSCode/g1".
        return FileUtils.joinPaths(directory, "JSCode", guid);
    }

    /**
     * Creates the directory when needed and overwrites any file of the same name with the full
     * byte array.
     */
    public static void saveFile(byte[] stream, String saveToLocalStorageDir, String fileName) throws Exception {
        File jsCodeDir = new File(saveToLocalStorageDir);
        if(!jsCodeDir.exists()){
            jsCodeDir.mkdirs();
        }

        File savedJavaScriptBundleFile = new File(jsCodeDir, fileName);

        FileOutputStream output = null;
        try{
            output = new FileOutputStream(savedJavaScriptBundleFile);
            output.write(stream);
        } finally {
            Utilities.closeQuietly(output);
        }
    }

    public static String getBundleDiffDirectory(String guid, String directory){
        // For example, ("g1", "/files") gives "/files/JSCode/diff_g1".
        return FileUtils.joinPaths(directory, "JSCode",  DIFF_DIR_PREFIX +guid);
    }


    public static InputStream getSavedCertFile(String url, String settingsDirectoryPath) {
        try {
            // A saved certificate is returned only when the stored certificate URL is non-empty,
            // matches the base URL of url ignoring case, and the PEM file exists. In every other
            // case, including any exception, the result is null, and the caller must close a
            // returned stream.
            if (!sessionSharedPrefs.getCertificateUrl().isEmpty() &&
                    sessionSharedPrefs.getCertificateUrl().equalsIgnoreCase(Utilities.getBaseUrl(url))) {
                final String certificatePath = joinPaths(settingsDirectoryPath, "PublicCertificate", "publicCertificate.pem");
                File file = new File(certificatePath);
                if(file.exists()){
                    return new FileInputStream(file);
                }
            }
        } catch (Exception e){

        }
        return null;
    }
}
