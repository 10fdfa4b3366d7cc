// Stand-in for the outside servers (can't be had here): the small HTTP helpers the stand-ins share; see the README.
package de.braretix.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.URLDecoder
import java.util.Base64
import tools.jackson.databind.json.JsonMapper

internal val JSON: JsonMapper = JsonMapper.builder().build()

/** A handler of one route; it reads what it was sent from the [Call] and answers through it. */
internal typealias Route = (Call) -> Unit

/** One request to a stand-in: [path] is the path below the stand-in's prefix. */
internal class Call(val exchange: HttpExchange, val path: String) {
    val body: ByteArray by lazy { exchange.requestBody.readAllBytes() }
    val text: String get() = String(body, Charsets.UTF_8)

    /** Query parameters, plus those of a form body (`application/x-www-form-urlencoded`). */
    val params: Map<String, List<String>> by lazy {
        val form = if (header("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) text else null
        listOfNotNull(exchange.requestURI.rawQuery, form).flatMap { it.split('&') }.filter { it.isNotEmpty() }
            .map { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
            .groupBy({ it.first }, { it.second })
    }

    fun param(name: String): String? = params[name]?.firstOrNull()
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun readJson(): Any? = JSON.readValue(body, Any::class.java)

    /** The credentials of the `Authorization` header with [scheme] (e.g. `Bearer`), or null. */
    fun credentials(scheme: String): String? =
        header("Authorization")?.takeIf { it.startsWith("$scheme ", ignoreCase = true) }?.substring(scheme.length + 1)?.trim()

    /** HTTP Basic credentials as (user, password), URL-decoded as RFC 6749 §2.3.1 has clients encode them. */
    fun basic(): Pair<String, String>? = credentials("Basic")
        ?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
        ?.takeIf { ':' in it }?.let { it.substringBefore(':').decoded() to it.substringAfter(':').decoded() }

    fun respond(status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    fun json(value: Any?, status: Int = 200) = respond(status, JSON.writeValueAsBytes(value), "application/json")
    fun text(value: String, status: Int = 200) = respond(status, value.toByteArray(), "text/plain; charset=utf-8")

    /** Starts a streamed (chunked) answer, e.g. server-sent events. */
    fun stream(type: String = "text/event-stream"): OutputStream {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        return exchange.responseBody
    }

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
}

/**
 * Serves [routes] under [prefix]: keys are "METHOD /path", where a `*` path segment matches any one segment. An
 * unknown route answers 404, a route that throws answers 400 with the error's message.
 */
internal fun HttpServer.serve(prefix: String, routes: Map<String, Route>) {
    val patterns = routes.mapKeys { (key, _) -> Regex(key.split('*').joinToString("[^/]+") { Regex.escape(it) }) }
    createContext(prefix) { exchange ->
        val call = Call(exchange, exchange.requestURI.path.removePrefix(prefix))
        try {
            val request = "${exchange.requestMethod} ${call.path}"
            val route = routes[request] ?: patterns.entries.firstOrNull { it.key.matches(request) }?.value
            if (route == null) call.json(mapOf("error" to "No route for $request under $prefix"), 404) else route(call)
        } catch (e: Exception) {
            if (exchange.responseCode == -1) call.json(mapOf("error" to (e.message ?: e.toString())), 400)
        } finally {
            exchange.close()
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

internal fun Any?.asList(): List<Any?> = this as? List<Any?> ?: emptyList()

/** The words of a text: runs of letters and digits. */
internal fun words(text: String): List<String> = Regex("""[\p{L}\p{N}]+""").findAll(text).map { it.value }.toList()
