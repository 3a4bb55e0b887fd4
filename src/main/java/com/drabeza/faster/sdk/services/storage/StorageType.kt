package com.drabeza.faster.sdk.services.storage

/**
 * The storage type definitions
 *
 */
internal enum class StorageType {
    /**
     * Declaration order does not set the fallback; StorageService.take defines that chain.
     */
    INTERNAL,
    SHARED,
    EXTERNAL,
    BACKUP
}
