/*
 * Deletes every external cache directory the app has and everything under them, walking each tree
 * depth-first.
 */
package com.minevex.leleonlinefm

import android.content.Context

import androidx.core.content.ContextCompat

import java.io.File

object Utils {

    fun clearApplicationCache(context: Context) {
        // Entries are null for storage volumes that are unavailable, and those are skipped.
        val cacheFiles = ContextCompat.getExternalCacheDirs(context)
        for (file in cacheFiles) {
            if (file != null && file.exists()) {
                deleteRecursive(file)
            }
        }
    }

    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                deleteRecursive(child)
            }
        }
        // Children are deleted before their parent, because a non-empty directory cannot be
        // deleted; the result of delete is ignored.
        fileOrDirectory.delete()
    }
}
