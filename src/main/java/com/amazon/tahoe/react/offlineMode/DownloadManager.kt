package com.amazon.tahoe.react.offlineMode

import android.app.ActivityManager
import android.content.Context
import android.widget.Toast
import com.amazon.tahoe.react.log.Logger
import com.facebook.react.bridge.Promise
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Handles the downloading and unzipping of a file.
 */
class DownloadManager(private val context: Context) {
    companion object {
        private const val TAG = "DownloadManager"
        private const val ZIP_FILE_NAME = "game-zip"

        // Size of the buffer used when reading the download and zip streams.
        private const val BYTE_BUFFER_SIZE = 8192
    }

    /**
     * Downloads File from the provided URL, and saves it to provided context. The file is unzipped
     * and promise is resolved upon completion if successful, otherwise, promise is rejected if
     * device has low memory.
     *
     * @param url
     *  URL for where the file will be downloaded.
     * @param promise
     *  Promise to resolve whether a file is successfully downloaded or not.
     * @param okHttpClient
     *  HTTP client used for downloading a file.
     */
    fun downloadFile(
        url: String,
        promise: Promise,
        okHttpClient: OkHttpClient = buildHttpClient()
    ) {
        // Memory is checked once before starting and not again during the download or unzip.
        val memoryInfo = getAvailableMemory()
        if (memoryInfo.lowMemory) {
            Logger.error(TAG, "Device has low memory")
            promise.reject(TAG, "Low memory on device")
            return
        }

        val request = buildFileRequest(url)

        Logger.info(TAG, String.format("Downloading file", url))

        try {
            // execute() blocks the calling thread until the response arrives.
            val response = okHttpClient.newCall(request).execute()
            val inputStream: InputStream? = response.body()?.byteStream()
            // MODE_PRIVATE overwrites any "game-zip" left from an earlier download.
            val outputStream = context.openFileOutput(ZIP_FILE_NAME, Context.MODE_PRIVATE)
            val buffer = ByteArray(BYTE_BUFFER_SIZE)

            // While InputStream can be nullable, it should not be null
            var bytesRead = inputStream?.read(buffer) ?: 0

            // read() returns -1 at end of stream, which ends the loop. A null body gives 0, so an
            // empty file is written and unzip then rejects.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)
                bytesRead = inputStream?.read(buffer) ?: 0
            }

            // Streams are closed only on this path; on an exception the catch below deletes the
            // partial zip.
            outputStream.close()
            inputStream?.close()
            response.close()

            Logger.info(TAG, String.format("File finished downloading"))

            val fileToUnzip = context.getFileStreamPath(ZIP_FILE_NAME)

            // unzip settles the promise itself, so it must not be resolved again here.
            unzip(fileToUnzip, promise)

        } catch (exception: Exception) {
            Logger.error(TAG, String.format("[BUNDLE_UPDATER] Could not download file", url), exception)
            val fileToDelete = context.getFileStreamPath(ZIP_FILE_NAME)
            deleteFile(fileToDelete)
            // Reject promise for JS to catch an error
            promise.reject("Download error", exception)
        }
    }

    /**
     * Creates the memory info to check if device is running low on memory.
     * `MemoryInfo.lowMemory` will be available for use in this class.
     *
     * @return memory info for device.
     */
    private fun getAvailableMemory(): ActivityManager.MemoryInfo {
        val service = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        service.getMemoryInfo(mi)
        return mi
    }

    /**
     * Builds a HTTP client for downloading of game module
     * does not follow redirects
     * has retry on failure
     */
    private fun buildHttpClient(): OkHttpClient {
        // With redirects off, a 3xx response body is saved as the zip and then fails to unzip.
        return OkHttpClient.Builder().followRedirects(false)
                .followRedirects(false)
                .retryOnConnectionFailure(true)
                .build()
    }

    /**
     * Builds a GET request for a file to be downloaded
     * Force requests to bypass cache and hit the network every time
     */
    private fun buildFileRequest(url: String): Request {
        // FORCE_NETWORK bypasses any cache, so an older archive is never reused.
        return Request.Builder().url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
    }

    /**
     * Unzips provided zip file and saves files to the path directory.
     *
     * @param zippedFile
     *  Zipped file to be unzipped.
     */
    @Throws(FileNotFoundException::class)
    private fun unzip(zippedFile: File, promise: Promise) {
        val inputStream = BufferedInputStream(FileInputStream(zippedFile), BYTE_BUFFER_SIZE)
        val zipStream = ZipInputStream(inputStream)
        val buffer = ByteArray(BYTE_BUFFER_SIZE)
        var tempTopFolder: String? = null
        try {
            var zipEntry: ZipEntry? = zipStream.nextEntry
            // The first entry's name is kept for cleanup. An empty archive gives null here, which
            // throws into the catch and rejects.
            tempTopFolder = zipEntry!!.name

            while (zipEntry != null) {
                Logger.info(TAG, String.format("Unzipping file $zipEntry"))

                // Directory entries are skipped; unzipFile creates the folders from each file's
                // own path.
                if (!zipEntry.isDirectory) {
                    unzipFile(zipEntry, zipStream, buffer)
                }
                zipEntry = zipStream.nextEntry
            }
            zipStream.close()
            deleteFile(zippedFile)
            Toast.makeText(context.applicationContext,
                    "Finished downloading!",
                    Toast.LENGTH_SHORT).show()
            promise.resolve(true)

        } catch (exception: Exception) {
            Logger.error(TAG, String.format("Could not unzip file"), exception)
            deleteFile(zippedFile)
            if (tempTopFolder != null) {
                // Removes the folder created for the first entry so a partly extracted game is not
                // left behind.
                deleteFile(context.getDir(tempTopFolder, Context.MODE_PRIVATE))
            }
            promise.reject(TAG, "Error unzipping file")
        }
    }


    /**
     * Walks the path of a zip entry, creating its directories, and unzips the file.
     * Files are added to the same file path as in the zip.
     *
     * @param zipEntry
     *  The current file or directory.
     * @param zipStream
     *  The zip file stream in which the file or directory lives in.
     * @param buffer
     *  The byte buffer used for reading from the zip stream.
     */
    @Throws(IOException::class)
    private fun unzipFile(zipEntry: ZipEntry, zipStream: ZipInputStream, buffer: ByteArray) {
        // Example: "game/img/a.png" splits into ["game", "img", "a.png"], giving getDir("game"),
        // then "img" inside it, then the file.
        val fileNameSplit = zipEntry.name.split("/")
        var currentDir: File? = null
        var topDir: File? = null
        for ((i, dir) in fileNameSplit.withIndex()) {
            // Initialize current directory
            if (i == 0) {
                currentDir = context.getDir(dir, Context.MODE_PRIVATE)
                topDir = currentDir
            }
            // Make the folder if the folder is not the top-level Folder or the file
            if (i > 0 && i < fileNameSplit.size - 1) {
                currentDir = File(currentDir, dir)
                // Checked before anything is created, so ".." segments cannot place folders
                // outside the top folder.
                requireInside(topDir!!, currentDir)
                // mkdir creates a single level; this works because segments are handled in path
                // order.
                currentDir.mkdir()
            }
            // Extract the file
            if (i == fileNameSplit.size - 1) {
                val unzippedFile = File(currentDir, dir)
                requireInside(topDir!!, unzippedFile)
                // Create the file
                val fileOutputStream = FileOutputStream(unzippedFile)

                // Writes all bytes into the file output stream
                while (zipStream.available() > 0) {
                    val bytesRead = zipStream.read(buffer)
                    if (bytesRead > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead)
                    }
                }
                fileOutputStream.close()
                zipStream.closeEntry()
            }
        }
    }

    /**
     * Ensures that the given file lies within the given base directory.
     */
    @Throws(IOException::class)
    private fun requireInside(baseDir: File, file: File) {
        // The separator is appended so a sibling such as "gamefoo" does not pass for "game"; the
        // base directory itself also fails the check.
        if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            throw IOException("Zip entry is outside of the target directory: $file")
        }
    }

    /**
     * Deletes a file or a directory provided.
     *
     * @param fileToDelete
     *  File or directory to delete.
     */
    private fun deleteFile(fileToDelete: File) {
        // A missing file is ignored and a failed delete is only logged, never thrown.
        if (fileToDelete.exists()){
            val isDeleted = if(fileToDelete.isDirectory) {
                fileToDelete.deleteRecursively()
            } else {
                fileToDelete.delete()
            }

            if (isDeleted) {
                Logger.info(TAG, "File deleted $fileToDelete")
            } else {
                Logger.error(TAG, "Unable to delete file: $fileToDelete")
            }
        }
    }
}
