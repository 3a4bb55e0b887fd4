/*
 * HTTP verbs for requests: POST creates, PUT updates.
 */
package com.drabeza.faster.sdk.analytics.model.requests

enum class HttpMethod {
    POST, PUT
}
