/*
 * Reads a whole file into one string, decoding it as UTF-8.
 */
package com.amazon.tahoe.react.utils

import java.io.File

class FileReader {

    fun readUtf8(file: File): String {
        return file.readText(Charsets.UTF_8)
    }
}
