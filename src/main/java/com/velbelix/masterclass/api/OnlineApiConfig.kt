/*
 * Maps each Host to its root name; API is the only host.
 */
package com.velbelix.masterclass.api

enum class Host { API }

/**
 * The production hosts. Runs against the stand-in server reach it through ApiClient's setting,
 * not by changing these.
 */
object OnlineApiConfig {
    fun hostRoot(host: Host): String = when (host) {
        Host.API -> "api.example"
    }
}
