/*
 * Stores string data as files in the app's private files directory, one file per key. get follows
 * the same read contract as the external backend: null for a missing file, with other read errors
 * logged and rethrown. Its permission is always true, so the fallback chain in StorageService
 * never passes beyond it.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import com.drabeza.faster.sdk.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The Internal Storage Service
 *
 */
internal class InternalStorageService(private val context: Context) : Storage<String> {

    val permission: Boolean = hasPermission()

    init {
        Log.config("Service loaded: Internal Storage")
    }

    @Throws(IOException::class)
    override fun get(key: String): String? {
        var data: String? = null

        var inputStream: FileInputStream? = null
        var bufferedReader: BufferedReader? = null

        try {
            val file = File(context.filesDir, key)
            inputStream = FileInputStream(file)
            bufferedReader = inputStream.bufferedReader()

            data = bufferedReader.readText()
        } catch (ex: FileNotFoundException) {
            Log.warn("File ${context.filesDir}/$key not found in internal storage")
        } catch (ex: Exception) {
            Log.error("Error while trying to read ${context.filesDir}/$key file on internal storage", ex)
            throw ex
        } finally {
            bufferedReader?.close()
        }

        return data
    }

    override fun put(key: String, data: String) {
        val file = File(context.filesDir, key)
        // Overwrites any existing file; no parent folders are created here, so a key naming a
        // subfolder needs that folder to exist already.
        file.writeText(data)
    }

    override fun remove(key: String) {
        val file = File(context.filesDir, key)
        file.delete()
    }

    /**
     * Performs no check and always reports true.
     */
    private fun hasPermission(): Boolean {
        Log.trace("Service: Internal Storage has permission to perform operations")
        return true
    }
}
