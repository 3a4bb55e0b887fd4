/*
 * Feature switches; cloud id backup is allowed unless it is set to false.
 */
package com.drabeza.faster.sdk.configuration

data class FeatureConfiguration(val allowCloudIdBackup: Boolean = true)
