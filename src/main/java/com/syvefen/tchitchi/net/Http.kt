/*
 * Runs blocking HTTP requests with HttpURLConnection and returns the response body as text. get
 * forwards to request, which throws HttpException for any status outside 200–299.
 */
package com.syvefen.tchitchi.net

import java.net.HttpURLConnection
import java.net.URL

object Http {

    fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        request("GET", url, null, headers)

    fun request(
        method: String,
        url: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
        contentType: String = "application/json",
    ): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "tchitchi-launcher")
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            // Output mode and Content-Type are set only when a body exists, so GET requests send
            // neither.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Error responses are read from errorStream, which may be null, and then the text is
            // empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw HttpException(code, text)
            return text
        } finally {
            // The connection is closed even when writing, reading or the status check throws.
            connection.disconnect()
        }
    }
}
