/*
 * Holds one parameter value sent from Unity as a type name plus its text, and converts the text to
 * a Kotlin value. The type name must match an enum constant name exactly, case included, or it
 * becomes Unknown.
 */
package com.drabeza.playkids.voxel.plugins.faster

import kotlin.text.contains

data class UnityEncodedPrimitiveData(val type: String, val data: String) {

    enum class PrimitiveType {
        String, Bool, Int, Float, Unknown
    }

    fun getPrimitiveType(): PrimitiveType {
        return when (type) {
            PrimitiveType.String.name -> PrimitiveType.String
            PrimitiveType.Bool.name -> PrimitiveType.Bool
            PrimitiveType.Float.name -> PrimitiveType.Float
            PrimitiveType.Int.name -> PrimitiveType.Int
            else -> PrimitiveType.Unknown
        }
    }

    /**
     * Gives a Float when the text contains a dot and an Int otherwise, so "3.5" gives 3.5f and "3"
     * gives 3; text such as "1e3" makes toInt throw NumberFormatException.
     */
    fun getDataAsNumber(): Number {
        return if (data.contains('.')) {
            data.toFloat()
        } else {
            data.toInt()
        }
    }

    fun getDataAsFloat(): Float {
        return data.toFloat()
    }

    fun getDataAsInt(): Int {
        return data.toInt()
    }

    fun getDataAsString(): kotlin.String {
        return data
    }

    /**
     * toBoolean is true only for "true" in any case, and any other text gives false without
     * throwing.
     */
    fun getDataAsBoolean(): Boolean {
        return data.toBoolean()
    }

}
