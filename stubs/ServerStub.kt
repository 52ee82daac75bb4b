// Stand-in for the app's own server, which is not in this repository: accounts and tokens,
// each user's locations, photo uploads and /uploads/ serving them back, all JSON under /api/.
// State lives in memory and photos in a temporary folder. Start by hand (see README):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.zenlatra.stubs.ServerStubKt -Dexec.args=8080
package com.zenlatra.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zenlatra.api.AuthResponse
import com.zenlatra.api.LocationResponse
import com.zenlatra.api.LoginRequest
import com.zenlatra.api.RegisterRequest
import com.zenlatra.api.SyncDeleteRequest
import com.zenlatra.api.SyncDeleteResponse
import com.zenlatra.api.SyncLocation
import com.zenlatra.api.User
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.UUID

class ServerStub(port: Int = 0) {

    private class HttpError(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val users = mutableMapOf<String, User>()
    private val passwords = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    /** Location id -> (owner's username, location). */
    private val locations = linkedMapOf<String, Pair<String, SyncLocation>>()
    private val photoDir: File = Files.createTempDirectory("uploads").toFile()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl get() = "http://localhost:${server.address.port}/api/"

    init {
        server.createContext("/api/") { exchange -> respond(exchange) { route(exchange) } }
        server.createContext("/uploads/") { exchange ->
            respond(exchange) {
                val file = File(photoDir, exchange.requestURI.path.substringAfterLast('/'))
                if (!file.isFile) throw HttpError(404, "Няма такава снимка")
                file.readBytes()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The locations stored for a user, as the list call answers them. */
    @Synchronized
    fun locationsOf(username: String) = locations.values.filter { it.first == username }.map { it.second }

    @Synchronized
    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        val method = exchange.requestMethod
        when (path) {
            "auth/register" -> return register(read(exchange, RegisterRequest::class.java))
            "auth/login" -> return login(read(exchange, LoginRequest::class.java))
        }
        val username = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { tokens[it] } ?: throw HttpError(401, "Нужен е вход")
        return when {
            path == "locations" && method == "GET" -> locationsOf(username)
            path == "locations" && method == "POST" -> createLocation(exchange, username)
            path == "locations/sync-delete" && method == "POST" -> {
                val ids = read(exchange, SyncDeleteRequest::class.java).locationIds
                val deleted = ids.count { locations[it]?.first == username && locations.remove(it) != null }
                SyncDeleteResponse("Изтрити $deleted от ${ids.size} локации", deleted)
            }
            path.startsWith("locations/") -> {
                val id = path.removePrefix("locations/")
                val location = locations[id]?.takeIf { it.first == username }?.second
                    ?: throw HttpError(404, "Локацията не е намерена")
                when (method) {
                    "PUT" -> {
                        val privacy = read(exchange, Map::class.java)["privacy"] as String
                        locations[id] = username to location.copy(privacy = privacy)
                        LocationResponse(id, location.photoPath)
                    }
                    else -> {
                        locations.remove(id)
                        mapOf("message" to "Локацията е изтрита")
                    }
                }
            }
            else -> throw HttpError(404, "Няма такъв адрес")
        }
    }

    private fun register(request: RegisterRequest): AuthResponse {
        if (listOf(request.username, request.email, request.password, request.displayName).any { it.isNullOrBlank() }) {
            throw HttpError(400, "Попълни всички полета")
        }
        if (request.username in users) throw HttpError(409, "Потребителското име е заето")
        users[request.username] = User(UUID.randomUUID().toString(), request.username, request.email, request.displayName, "user")
        passwords[request.username] = request.password
        return login(LoginRequest(request.username, request.password))
    }

    private fun login(request: LoginRequest): AuthResponse {
        val user = users[request.username]
        if (user == null || passwords[request.username] != request.password) {
            throw HttpError(401, "Грешно потребителско име или парола")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.username
        return AuthResponse(token, user)
    }

    private fun createLocation(exchange: HttpExchange, username: String): LocationResponse {
        val parts = multipart(exchange)
        fun field(name: String) = parts.getValue(name).toString(Charsets.UTF_8)
        val id = UUID.randomUUID().toString()
        File(photoDir, "$id.jpg").writeBytes(parts.getValue("photo"))
        val photoUrl = "/uploads/$id.jpg"
        locations[id] = username to SyncLocation(
            id, photoUrl, field("latitude").toDouble(), field("longitude").toDouble(),
            System.currentTimeMillis(), field("note"), field("privacy")
        )
        return LocationResponse(id, photoUrl)
    }

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        // ISO-8859-1 maps every byte to one char, so the photo's bytes come back unchanged.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split(boundary).drop(1).dropLast(1).associate { part ->
            val (head, content) = part.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
            val name = Regex(" name=\"([^\"]*)\"").find(head)!!.groupValues[1]
            name to content.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T =
        gson.fromJson(exchange.requestBody.reader(Charsets.UTF_8), type)

    /** Answers bytes as an image, text errors as plain text and everything else as JSON. */
    private fun respond(exchange: HttpExchange, handler: () -> Any) {
        val (status, type, bytes) = try {
            when (val result = handler()) {
                is ByteArray -> Triple(200, "image/jpeg", result)
                else -> Triple(200, "application/json", gson.toJson(result).toByteArray())
            }
        } catch (e: HttpError) {
            Triple(e.status, "text/plain; charset=utf-8", e.message!!.toByteArray())
        } catch (e: Exception) {
            Triple(400, "text/plain; charset=utf-8", "Невалидна заявка: ${e.message}".toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val stub = ServerStub(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Server stand-in at ${stub.baseUrl}")
}
