/*
 * Returns the File named name inside parent; nothing is created on disk.
 */
package com.amazon.tahoe.react.utils

import java.io.File

class FileProvider {

    fun getFile(parent: File, name: String): File {
        return File(parent, name)
    }
}
