package com.drabeza.faster.sdk.util

import android.database.Cursor
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Extension for `Map<K, V?>`, that removes all entries that have `V` as null.
 *
 * @return A new map with all [V] not being null.
 */
internal fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> = this.mapNotNull { entry -> entry.value?.let { value -> entry.key to value } }.toMap()

/**
 * Extension for `ByteArray` that applies gzip compression.
 *
 * @return A gzipped [ByteArray].
 */
internal fun ByteArray.gzipped(): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
    // use closes the gzip stream, which writes the gzip trailer. Bytes read before the close would
    // be incomplete.
    gzipOutputStream.use { it.write(this) }
    return byteArrayOutputStream.toByteArray()
}

/**
 * Handy [use], but does not throws an exception.
 * Every time an exception is found, it logs it using the [Log] class in an error level.
 *
 * @param receiver The cursor to use and close.
 * @param block The code block to run.
 *
 * @return A value, if there's any, returned by the [block].
 */
internal inline fun <R> silentUse(receiver: Cursor, block: (Cursor) -> R): R? =
    try {
        // The cursor is closed even when block throws. Any Exception is logged and turned into
        // null, so a null result can also mean block failed.
        receiver.use { block(receiver) }
    } catch (exception: Exception) {
        Log.error("Error while trying to use the db cursor", exception)
        null
    }
