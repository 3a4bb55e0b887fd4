/*
 * Turns Unity event parameters into analytics dimensions. Each map value is a JSON object with
 * type and data fields. Gson decodes it, and the value is added under its key with the matching
 * Kotlin type.
 */
package com.drabeza.playkids.voxel.plugins.faster

import com.google.gson.Gson
import com.drabeza.faster.sdk.analytics.builders.event.EventBuilder

class UnityGenericEventBuilder(eventName: String, parameters: HashMap<String, String>, eventRevision: Int): EventBuilder(eventName, eventRevision) {

    init {
        for (parameter in parameters.entries) {
            // Malformed JSON makes fromJson throw, which aborts construction of the whole event.
            val encodedData = Gson().fromJson(parameter.value, UnityEncodedPrimitiveData::class.java)
            when (encodedData.getPrimitiveType()) {
                UnityEncodedPrimitiveData.PrimitiveType.String -> dimension(parameter.key, encodedData.getDataAsString())
                UnityEncodedPrimitiveData.PrimitiveType.Bool -> dimension(parameter.key, encodedData.getDataAsBoolean())
                UnityEncodedPrimitiveData.PrimitiveType.Float -> dimension(parameter.key, encodedData.getDataAsFloat())
                // Int goes through getDataAsNumber, so data "2.0" tagged Int becomes 2.0f instead
                // of failing in toInt.
                UnityEncodedPrimitiveData.PrimitiveType.Int -> dimension(parameter.key, encodedData.getDataAsNumber())
                // An unknown type stores the raw JSON string itself, not its data field.
                UnityEncodedPrimitiveData.PrimitiveType.Unknown -> dimension(parameter.key, parameter.value)
            }
        }
    }
}
