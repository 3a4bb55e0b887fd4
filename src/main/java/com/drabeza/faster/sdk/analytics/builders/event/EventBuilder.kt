/*
 * Collects typed dimensions into a map; each dimension call returns the builder for chaining, and
 * a repeated key keeps the last value.
 */
package com.drabeza.faster.sdk.analytics.builders.event

import com.drabeza.faster.sdk.analytics.model.Event

/**
 * Builds an [Event]: its name, revision and dimensions.
 */
open class EventBuilder(private val name: String, private val revision: Int) {

    private val dimensions = mutableMapOf<String, Any>()

    fun dimension(key: String, value: String) = apply { dimensions[key] = value }

    fun dimension(key: String, value: Boolean) = apply { dimensions[key] = value }

    fun dimension(key: String, value: Number) = apply { dimensions[key] = value }

    /**
     * The map is copied, so later dimension calls don't change events already built.
     */
    fun build() = Event(name, revision, dimensions.toMap())
}
