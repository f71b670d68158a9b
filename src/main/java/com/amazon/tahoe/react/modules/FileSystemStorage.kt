package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.log.Logger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// React Native module that stores gzip-compressed text files in the app's files directory.
class FileSystemStorage(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * The module is registered under the class's simple name, so renaming the class also renames
     * the module seen from JavaScript.
     */
    override fun getName(): String {
        return this.javaClass.simpleName
    }

    /**
     * Writes data to a file from a string
     *
     * Note this method compresses data as well, so it has to be read back with .read
     */
    @ReactMethod
    fun write(filename: String, content: String, promise: Promise) {
        try {
            val file = File(reactApplicationContext.filesDir, filename)
            // Missing parent folders are created so a nested name such as "cache/list" can be
            // written; if creation fails, FileOutputStream below throws and the promise is
            // rejected.
            file.parentFile?.apply {
                if (!exists())
                    mkdirs()
            }
            // FileOutputStream truncates an existing file, so each write replaces the previous
            // content entirely.
            val outputStreamWriter = OutputStreamWriter(GZIPOutputStream(FileOutputStream(file)))
            outputStreamWriter.use {
                it.write(content)
                promise.resolve(true)
            }
        } catch (exception: Exception) {
            Logger.error(TAG, "Error writing to file $filename", exception)
            promise.reject(exception)
        }
    }

    /**
     * Reads data from a file and returns a string
     *
     * Note this method decompresses the data as well, so it expects files written with .write
     */
    @ReactMethod
    fun read(filename: String, promise: Promise) {
        try {
            val file = File(reactApplicationContext.filesDir, filename)
            // A missing file, or one not in gzip format, throws here and rejects the promise.
            BufferedReader(InputStreamReader(GZIPInputStream(FileInputStream(file)))).use {
                val result = StringBuilder()
                // readText keeps line terminators, so the text comes back exactly as written.
                result.append(it.readText())
                promise.resolve(result.toString())
            }
        } catch (exception: Exception) {
            Logger.error(TAG, "Error reading file $filename", exception)
            promise.reject(exception)
        }
    }

    /**
     * Deletes a file from disk in the local filesystem
     */
    @ReactMethod
    fun remove(file: String, promise: Promise) {
        val fileToRemove = File(reactApplicationContext.filesDir, file)
        // Resolves false rather than rejecting when the file is missing or cannot be deleted.
        promise.resolve(fileToRemove.delete())
    }

    /**
     * Returns a list from the given directory
     */
    @ReactMethod
    fun ls(folder: String, promise: Promise) {
        // list() gives null when the path is missing or is not a directory; returned names are
        // relative to the folder.
        val fileDirs = File(reactApplicationContext.filesDir, folder).list()
        // Handle null case instead of crashing on promise.resolve and trying to create Array from null
        if (fileDirs == null)
            promise.resolve(Arguments.createArray())
        else
            promise.resolve(Arguments.fromArray(fileDirs))
    }

    companion object {
        private const val TAG = "FileSystemStorage"
    }
}
