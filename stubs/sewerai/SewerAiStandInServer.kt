// Stand-in for the SewerAI cloud API (an outside server): a small HTTP server on loopback that serves the
// endpoints SewerAiService declares and keeps their state in memory (keys, accounts, projects, inspections,
// uploaded bytes per upload and part, payouts).
package sewerai

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SewerAiStandInServer(private val apiKeys: Set<String>, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val users = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    val accounts = mutableListOf<JsonObject>()
    val projects = mutableListOf<JsonObject>()
    val inspections = linkedMapOf<String, JsonObject>()
    /** inspection sid -> file name -> bytes received */
    val uploads = ConcurrentHashMap<String, MutableMap<String, ByteArray>>()
    /** upload id -> part number -> bytes */
    private val parts = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()
    val payouts = ConcurrentHashMap<String, List<Double>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
    fun addUser(name: String, password: String) { users[name] = password }

    /** An account that the key's user owns, made on [created], with its projects (sid to name). */
    fun addAccount(sid: String, name: String, created: String, projects: Map<String, String>) {
        fun named(name: String, sid: String) = JsonObject().apply { addProperty("name", name); addProperty("sid", sid) }
        accounts += JsonObject().apply {
            addProperty("sid", sid); addProperty("name", name); addProperty("permission", "owner"); addProperty("created", created)
        }
        for ((projectSid, projectName) in projects) this.projects += JsonObject().apply {
            add("account", named(name, sid)); addProperty("created", created)
            add("created_by", JsonObject().apply { addProperty("email", "a@b.c"); addProperty("sid", "u1") })
            addProperty("goal_state", "open"); addProperty("inspection_type", 0)
            add("lacp_project_spec", named("L", "l1")); add("macp_project_spec", named("M", "m1"))
            add("pacp_project_spec", named("P", "p1")); addProperty("name", projectName); addProperty("permission", "owner")
            addProperty("sid", projectSid); addProperty("status", "active")
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes()
        if (path == "/api/v1/login") {
            val creds = JsonParser.parseString(String(body)).asJsonObject
            val user = creds["username"]?.asString
            if (user == null || users[user] != creds["password"]?.asString) {
                return reply(ex, 401, JsonObject().apply { addProperty("error", "invalid credentials") })
            }
            val token = UUID.randomUUID().toString()
            tokens += token
            return reply(ex, 200, JsonObject().apply { addProperty("token", token); addProperty("userId", user) })
        }
        val key = ex.requestHeaders.getFirst("X-API-Key")
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key !in apiKeys && (bearer == null || bearer !in tokens)) {
            return reply(ex, 401, JsonObject().apply {
                addProperty("statusCode", 401); addProperty("error", "Unauthorized")
                addProperty("code", "INVALID_API_KEY"); addProperty("message", "API key not recognised")
            })
        }
        val segments = path.trim('/').split('/')
        val method = ex.requestMethod
        when {
            path == "/api/v1/projects" -> reply(ex, 200, JsonArray().apply {
                projects.forEach { p -> add(JsonObject().apply { add("id", p["sid"]); add("name", p["name"]); add("status", p["status"]) }) }
            })
            path == "/api/v1/upload" -> {
                uploads.getOrPut(bearer ?: key!!) { ConcurrentHashMap() }["multipart"] = body
                reply(ex, 200, null)
            }
            path == "/projects" -> reply(ex, 200, page(projects, query))
            path == "/accounts" -> reply(ex, 200, page(accounts, query))
            path == "/users/myself" -> reply(ex, 200, JsonObject().apply {
                addProperty("created", "2024-01-01T00:00:00Z"); addProperty("email", "")
                addProperty("first_name", ""); addProperty("last_name", ""); addProperty("is_active", true)
                addProperty("sid", key ?: bearer); addProperty("username", key ?: bearer)
            })
            path == "/inspections" && method == "POST" -> {
                val request = JsonParser.parseString(String(body)).asJsonObject
                val project = projects.firstOrNull { it["sid"]?.asString == request["project_sid"]?.asString }
                    ?: return reply(ex, 404, JsonObject().apply { addProperty("detail", "project not found") })
                val sid = UUID.randomUUID().toString()
                val inspection = request.deepCopy().apply {
                    addProperty("sid", sid)
                    addProperty("status", "created")
                    add("project_name", project["name"])
                    project["account"]?.asJsonObject?.let { add("account_sid", it["sid"]); add("account_name", it["name"]) }
                }
                synchronized(inspections) { inspections[sid] = inspection }
                reply(ex, 201, inspection)
            }
            path == "/inspections" -> reply(ex, 200, synchronized(inspections) { page(inspections.values.toList(), query) })
            segments.size >= 2 && segments[0] == "inspections" -> {
                val sid = segments[1]
                val inspection = synchronized(inspections) { inspections[sid] }
                    ?: return reply(ex, 404, JsonObject().apply { addProperty("detail", "inspection not found") })
                when (segments.drop(2).joinToString("/")) {
                    "" -> {
                        val header = JsonParser.parseString(String(body)).asJsonObject["header"]
                        inspection.add("header", header)
                        reply(ex, 200, inspection)
                    }
                    "upload" -> {
                        uploads.getOrPut(sid) { ConcurrentHashMap() }[query["filename"] ?: "video"] = body
                        reply(ex, 200, null)
                    }
                    "upload/multipart/start" -> {
                        val uploadId = UUID.randomUUID().toString()
                        parts[uploadId] = ConcurrentHashMap()
                        reply(ex, 200, JsonObject().apply { addProperty("uploadId", uploadId) })
                    }
                    "upload/multipart" -> {
                        val received = parts[query["upload_id"]] ?: return reply(ex, 404, null)
                        received[query["part_number"]?.toIntOrNull() ?: return reply(ex, 400, null)] = body
                        reply(ex, 200, null)
                    }
                    "upload/multipart/finish" -> {
                        val received = parts.remove(query["upload_id"]) ?: return reply(ex, 404, null)
                        val whole = received.toSortedMap().values.fold(ByteArray(0)) { acc, b -> acc + b }
                        uploads.getOrPut(sid) { ConcurrentHashMap() }[query["filename"] ?: "video"] = whole
                        reply(ex, 200, null)
                    }
                    "payout" -> {
                        val values = JsonParser.parseString(String(body)).asJsonObject["payouts"].asJsonArray.map { it.asDouble }
                        payouts[sid] = values
                        reply(ex, 200, JsonObject().apply { addProperty("sid", sid); add("payouts", JsonArray().apply { values.forEach(::add) }) })
                    }
                    else -> reply(ex, 404, null)
                }
            }
            else -> reply(ex, 404, null)
        }
    }

    private fun page(items: List<JsonObject>, query: Map<String, String>): JsonObject {
        val limit = query["limit"]?.toIntOrNull() ?: 30
        val offset = query["offset"]?.toIntOrNull() ?: 0
        return JsonObject().apply {
            addProperty("count", items.size)
            addProperty("limit", limit)
            addProperty("offset", offset)
            add("results", JsonArray().apply { items.drop(offset).take(limit).forEach(::add) })
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: com.google.gson.JsonElement?) {
        val bytes = json?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
