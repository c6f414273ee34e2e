/*
 * Fetches a URL by GET with 5-second timeouts and returns the body. Any exception, including
 * HttpURLConnection's on an error status, is logged and yields "", which looks the same as an
 * empty body.
 */
package com.dravovel.smart.collar

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

// 发送HTTP GET请求，返回响应正文；请求失败时返回""
class MyRequest {
    fun get(url: String): String {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("MyRequest", "GET $url failed", e)
            ""
        }
    }
}
