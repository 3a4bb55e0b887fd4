/*
 * Process states that LifecycleService reports; the state is BACKGROUND until the first ON_START
 * arrives.
 */
package com.drabeza.faster.sdk.services.lifecycle

enum class LifecycleState {
    FOREGROUND, BACKGROUND
}
