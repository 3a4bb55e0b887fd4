/*
 * Fixes the open event's name and revision 1 and sets its isWarmOpen dimension to the value the
 * caller passes.
 */
package com.drabeza.faster.sdk.analytics.builders.event

/**
 * The event of each return to the foreground: cold the first time in a process, warm after.
 */
class OpenEventBuilder(isWarmOpen: Boolean) : EventBuilder(NAME, REVISION) {

    init {
        dimension("isWarmOpen", isWarmOpen)
    }

    companion object {
        const val NAME = "open"
        const val REVISION = 1
    }
}
