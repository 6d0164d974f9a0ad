/*
 * Pairs a server URL with its API key as one value.
 */
package online.fendetor.api

data class ServerAddress(
        val url: String,
        val apiKey: String
)
