/*
 * Groups the session, HTTP and feature settings, each defaulting to a fresh default instance. It
 * also holds internal constants for the platform, system, application id, preference file names
 * and log tag.
 */
package com.drabeza.faster.sdk.configuration

class FasterConfiguration(val session: SessionConfiguration = SessionConfiguration(),
                          val http: HttpConfiguration = HttpConfiguration(),
                          val feature: FeatureConfiguration = FeatureConfiguration()) {

    companion object {
        internal const val PLATFORM = "ANDROID"
        internal const val SYSTEM = "ANDROID_OS"
        internal const val APPLICATION_ID = "com.drabeza.faster.sdk"
        internal const val LOCAL_PREFERENCES = "faster_local_preferences"
        internal const val BACKUP_PREFERENCES = "faster_backup_preferences"
        internal const val LOGTAG = "FASTER_SDK"
    }

}
