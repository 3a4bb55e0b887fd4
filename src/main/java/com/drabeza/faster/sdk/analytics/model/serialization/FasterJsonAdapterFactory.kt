/*
 * Moshi calls create for each type. Date and UUID get the text adapters wrapped in nullSafe, and
 * every other type goes to KotlinJsonAdapterFactory, which returns null for non-Kotlin types so
 * that Moshi moves on to its other adapters.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Writes dates as UTC ISO-8601 text and UUIDs as text; the SDK's Kotlin models (stored device
 * data, session) go through Moshi's Kotlin adapter.
 */
class FasterJsonAdapterFactory : JsonAdapter.Factory {

    private val kotlinFactory = KotlinJsonAdapterFactory()

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? = when (type) {
        Date::class.java -> DateAdapter().nullSafe()
        UUID::class.java -> UuidAdapter().nullSafe()
        else -> kotlinFactory.create(type, annotations.toMutableSet(), moshi)
    }

    private class DateAdapter : JsonAdapter<Date>() {
        /**
         * A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
         * thread-safe; epoch millisecond 0 formats as 1970-01-01T00:00:00.000Z.
         */
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * Only that exact pattern parses; any other text throws ParseException.
         */
        override fun fromJson(reader: JsonReader): Date? = format().parse(reader.nextString())

        override fun toJson(writer: JsonWriter, value: Date?) {
            // nullSafe writes JSON null itself, so value is never null here.
            writer.value(format().format(value!!))
        }
    }

    private class UuidAdapter : JsonAdapter<UUID>() {
        /**
         * Malformed text makes fromString throw IllegalArgumentException.
         */
        override fun fromJson(reader: JsonReader): UUID? = UUID.fromString(reader.nextString())

        override fun toJson(writer: JsonWriter, value: UUID?) {
            writer.value(value.toString())
        }
    }
}
