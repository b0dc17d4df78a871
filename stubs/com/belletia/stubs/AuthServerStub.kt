// Stand-in for the subscription (licence) server that AuthManager talks to. The real server
// can't be had here, and a licence check stays in force: this stand-in refuses every login and
// reports every session invalid. It listens on 127.0.0.1 only.
package com.belletia.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class AuthServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base URL to hand to AuthManager.setAuthServerUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, text) = when (exchange.requestURI.path) {
                "/api/auth/login" -> 200 to """{"success":false,"message":"Subscription not found"}"""
                "/api/auth/validate" -> 200 to """{"valid":false,"message":"Subscription not found"}"""
                else -> 404 to """{"message":"Not found"}"""
            }
            val body = text.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
