/*
 * Holds the SDK version name and code as compile-time constants.
 */
package com.drabeza.faster.sdk.configuration

internal object BuildConfiguration {
    const val versionName = "0.1.29"
    const val versionCode = 1
}
