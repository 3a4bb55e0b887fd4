/*
 * Stores string data as files in a per-application folder inside the public external storage
 * directory, one file per key. get reads a file's whole text, returning null when the file is
 * missing and rethrowing other read errors after logging them. put creates parent folders and
 * overwrites, and remove deletes. StorageService reads permission to decide whether to fall back
 * to another backend.
 */
package com.drabeza.faster.sdk.services.storage

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.os.Build
import android.os.Environment
import com.drabeza.faster.sdk.extensions.checkPermission
import com.drabeza.faster.sdk.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The External Storage Service
 *
 */
internal class ExternalStorageService(private val context: Context) : Storage<String> {

    companion object {
        const val FASTER_EXTERNAL_DIRECTORY = "Faster"
    }

    private val externalDirectory = Environment.getExternalStoragePublicDirectory(FASTER_EXTERNAL_DIRECTORY)
    /**
     * The package name keeps each app's files apart, so key "a/b.txt" becomes <public Faster
     * dir>/<packageName>/a/b.txt.
     */
    private val applicationExternalDirectory = externalDirectory.toString() + "/" + context.packageName
    /**
     * Evaluated once when the object is built, so later permission or mount changes do not alter
     * it.
     */
    val permission: Boolean = hasPermission()

    init {
        Log.config("Service loaded: External Storage")
    }

    @Throws(IOException::class)
    override fun get(key: String): String? {
        var data: String? = null

        var inputStream: FileInputStream? = null
        var bufferedReader: BufferedReader? = null

        try {
            val file = File(applicationExternalDirectory, key)
            inputStream = FileInputStream(file)
            bufferedReader = inputStream.bufferedReader()

            data = bufferedReader.readText()
        } catch (ex: FileNotFoundException) {
            Log.warn("File $applicationExternalDirectory/$key not found in external storage")
        } catch (ex: Exception) {
            Log.error("Error while trying to read $applicationExternalDirectory/$key file on external storage", ex)
            throw ex
        } finally {
            // Closing the reader also closes the stream it wraps; this runs on success, on a
            // missing file and on rethrow alike.
            bufferedReader?.close()
        }

        return data
    }

    override fun put(key: String, data: String) {
        val file = File(applicationExternalDirectory, key)
        // Creates the per-app folder and any folders named in the key, so nested keys work on the
        // first write.
        file.parentFile.mkdirs()
        file.writeText(data)
    }

    override fun remove(key: String) {
        val file = File(applicationExternalDirectory, key)
        // The boolean result is discarded, so a missing file causes no error.
        file.delete()
    }

    private fun hasPermission(): Boolean {
        var hasPermission = true
        // Below API 16 this returns true without checking anything; from API 16 on, both storage
        // permissions and a mounted medium are required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (context.checkPermission(READ_EXTERNAL_STORAGE) && context.checkPermission(WRITE_EXTERNAL_STORAGE)) {
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    Log.trace("Service: External Storage has permission to perform operations")
                } else {
                    Log.warn("Service: External Storage has NOT permission to perform operations")
                    hasPermission = false
                }
            } else {
                Log.warn("Service: External Storage has NOT permission to perform operations")
                hasPermission = false
            }
        }

        return hasPermission
    }
}
