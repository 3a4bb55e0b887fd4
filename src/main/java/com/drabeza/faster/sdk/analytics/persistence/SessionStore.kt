/*
 * Saves the session as JSON and the checkpoint as a decimal string in internal storage. Both are
 * read and parsed afresh on every access, with no caching.
 */
package com.drabeza.faster.sdk.analytics.persistence

import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.squareup.moshi.Moshi

/**
 * The current session and its checkpoint, the time of the last activity in it.
 */
class SessionStore internal constructor(
        private val storageService: StorageService,
        moshi: Moshi
) {
    private val adapter = moshi.adapter(Session::class.java)

    var session: Session?
        get() = storageService.get(StorageType.INTERNAL, SESSION_KEY)?.let { adapter.fromJson(it) }
        set(value) {
            storageService.put(StorageType.INTERNAL, SESSION_KEY, adapter.toJson(value))
        }

    /**
     * A missing or unparsable value gives null, which SessionService.refresh treats as having no
     * session, so it starts a new one.
     */
    fun getCheckpoint(): Long? = storageService.get(StorageType.INTERNAL, CHECKPOINT_KEY)?.toLongOrNull()

    fun setCheckpoint(time: Long) {
        storageService.put(StorageType.INTERNAL, CHECKPOINT_KEY, time.toString())
    }

    private companion object {
        const val SESSION_KEY = "faster_session"
        const val CHECKPOINT_KEY = "faster_session_checkpoint"
    }
}
