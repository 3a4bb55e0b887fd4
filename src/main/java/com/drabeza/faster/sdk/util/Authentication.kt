package com.drabeza.faster.sdk.util

import org.apache.commons.codec.digest.HmacUtils

internal object Authentication {

    /**
     * Method that generates an SHA256 signature.
     *
     * @param method - Http method from the request - GET, POST, DELETE ...
     * @param path - Endpoint path. Example: https://host:port/v1/dispatch-metrics, /v1/dispatch-metrics is the path.
     * @param query - Query params from the request url. Example: https://host:port/v1/dispatch-metrics?param1=value1&param2=value2.
     *        'param1=value1&param2=value2' is the query.
     * @param body - Http body from the request.
     * @param secret - The pre-shared key.
     *
     * @return An SHA256 signature in the form of an array of bytes.
     */
    fun generateSignature(
        method: ByteArray,
        path: ByteArray,
        query: ByteArray,
        body: ByteArray,
        secret: ByteArray
    ): ByteArray {

        // Each step's HMAC output becomes the key for the next step, starting from the shared
        // secret, so the result depends on every part and on their order.
        var rollingHash: ByteArray = secret
        val algorithm = "-signature"
        val namespace = "X-fstr-"

        // The final element is the constant "X-fstr-" + "-signature", giving "X-fstr--signature".
        val bytesList = listOf(
            method,
            path,
            query,
            body,
            (namespace + algorithm).toByteArray()
        )

        bytesList.forEach {
            rollingHash = hmac(it, rollingHash)
        }

        return rollingHash
    }

    /**
     * HmacUtils.hmacSha256 takes the key first, so the rolling hash is the key and rawData is the
     * message.
     */
    private fun hmac(rawData: ByteArray, secret: ByteArray): ByteArray = HmacUtils.hmacSha256(secret, rawData)
}
