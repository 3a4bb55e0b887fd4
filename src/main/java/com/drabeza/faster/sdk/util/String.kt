package com.drabeza.faster.sdk.util

/**
 * Sanitizes a given [string].
 *
 * Removes all null terminator characters from it.
 *
 * @param string The string to sanitize
 *
 * @return The sanitized string or null if it's empty after the removal.
 */
internal fun sanitize(string: String): String? = string.replace("\u0000", "").let { it.ifEmpty { null } }
