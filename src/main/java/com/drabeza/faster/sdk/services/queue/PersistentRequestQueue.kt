/*
 * A thin layer over RequestQueueDbService that adds a size cap. A caller peeks at the head with
 * get and removes it by row id once it is done with it.
 */
package com.drabeza.faster.sdk.services.queue

import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi

/**
 * The requests waiting to be sent, kept in SQLite: the head is the highest priority, then the
 * oldest. Past [MAX_SIZE] the request that would be sent last is dropped.
 */
class PersistentRequestQueue internal constructor(
    storage: StorageService,
    moshi: Moshi,
    private val requestQueueDbService: RequestQueueDbService
) {

    fun add(request: Request) {
        requestQueueDbService.queueAdd(request)

        // At 1_000 entries, an add gives 1_001 and one removal brings the count back to 1_000; the
        // dropped row may be the one just added if it sorts last.
        while (size() > MAX_SIZE) {
            Log.warn("Request queue is full: dropping its last request")
            requestQueueDbService.removeQueueLast()
        }
    }

    fun size(): Int = requestQueueDbService.queueSize()

    fun get(): RequestRow? = requestQueueDbService.queuePeek()

    fun remove(row: RequestRow): Boolean = requestQueueDbService.remove(row.id)

    companion object {
        const val MAX_SIZE = 1_000
    }
}
