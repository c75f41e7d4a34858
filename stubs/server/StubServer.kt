/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that serves
 * every endpoint the app calls under one base URL (Config.BASE_URL), on this machine only.
 * Devices, staff, access reasons and destinations come from data.json beside this file. Tokens are
 * HS256 JWTs it signs itself with a key made at start. What it receives (access logs with their
 * JSON part and file parts, location reports) is kept in memory and printed to standard output.
 * Run: see README.md; the tests start it in-process.
 */
package za.co.pelvazo.selfhosted.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubServer(port: Int = 0, dataFile: File = File("stubs/server/data.json")) {
    /** An access log as received: its JSON part, and each file part's name with its size. */
    class AccessLog(val id: Int, val json: JsonObject, val files: Map<String, Int>) {
        var open = true
        override fun toString() = "log $id ${if (open) "open" else "closed"}: $json files=$files"
    }

    private class Reply(val status: Int, val body: Any) : Exception()

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private var nextId = 1

    val url get() = "http://127.0.0.1:${http.address.port}/"
    /** Each request as "METHOD /path?query". */
    val requests = CopyOnWriteArrayList<String>()
    val vehicleLogs = CopyOnWriteArrayList<AccessLog>()
    val vehicleCheckouts = CopyOnWriteArrayList<AccessLog>()
    val peopleLogs = CopyOnWriteArrayList<AccessLog>()
    val peopleCheckouts = CopyOnWriteArrayList<AccessLog>()
    val locations = CopyOnWriteArrayList<JsonObject>()

    init {
        http.createContext("/") { exchange ->
            val (status, body) = try {
                200 to route(exchange)
            } catch (reply: Reply) {
                reply.status to reply.body
            } catch (e: Exception) {
                400 to mapOf("message" to "Bad request: ${e.message}")
            }
            println("${exchange.requestMethod} ${exchange.requestURI} -> $status")
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    /** A device token as device-login gives it, valid for lifetimeSeconds (negative: expired). */
    fun deviceToken(imei: String, lifetimeSeconds: Long = 3600) =
        token("device", find("devices") { it.str("imei") == imei }!!, listOf("id", "site_id", "name", "imei"), lifetimeSeconds)

    /** A staff token as staff-login gives it. */
    fun staffToken(username: String, lifetimeSeconds: Long = 3600) =
        token("staff", find("staff") { it.str("username") == username }!!, listOf("id", "site_id", "name"), lifetimeSeconds)

    private fun route(exchange: HttpExchange): Any {
        requests.add("${exchange.requestMethod} ${exchange.requestURI}")
        val path = exchange.requestURI.path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        return when {
            post && path == listOf("api", "auth", "device-login") -> {
                val body = jsonBody(exchange)
                val device = find("devices") { it.str("imei") == body.str("imei") && it.str("password") == body.str("password") }
                    ?: throw Reply(401, mapOf("message" to "Invalid IMEI or password"))
                mapOf("token" to deviceToken(device.str("imei")!!))
            }
            post && path == listOf("api", "auth", "device-auto-login") -> {
                val body = jsonBody(exchange)
                val imei = body.str("imei")
                val passKey = md5("${body.str("device_type")}-$imei-${body.str("number")}-${body.str("app_version")}")
                find("devices") { it.str("imei") == imei }?.takeIf { body.str("pass_key") == passKey }
                    ?: throw Reply(401, mapOf("message" to "Unknown device or pass key"))
                mapOf("token" to deviceToken(imei!!))
            }
            post && path == listOf("api", "auth", "staff-login") -> {
                val body = jsonBody(exchange)
                val staff = find("staff") {
                    it.str("username") == body.str("username") && it.str("pin") == body.str("pin") &&
                        it.str("site_id") == body.str("site_id")
                } ?: throw Reply(401, mapOf("message" to "Invalid username or PIN for this site"))
                mapOf("token" to staffToken(staff.str("username")!!))
            }
            path.size == 5 && path.take(2) == listOf("api", "device") && path[3] == "by-site" -> {
                claims(exchange, "device")
                val list = when (path[2]) {
                    "access-reasons" -> "reasons"
                    "access-destinations" -> "destinations"
                    else -> throw Reply(404, mapOf("message" to "Not found"))
                }
                ok(data[list].asJsonArray.filter { it.asJsonObject.str("site_id") == path[4] })
            }
            post && path == listOf("api", "device", "vehicle-access-logs") ->
                ok(keep(exchange, "vac_log", vehicleLogs).id)
            post && path == listOf("api", "device", "vehicle-access-logs", "checkout") ->
                ok(checkout(exchange, "vac_log_out", vehicleLogs, vehicleCheckouts, "registration").id)
            post && path == listOf("api", "device", "people-access-logs") ->
                ok(mapOf("id" to keep(exchange, "pac_log", peopleLogs).id))
            post && path == listOf("api", "device", "people-access-logs", "checkout") ->
                ok(mapOf("id" to checkout(exchange, "pac_log_out", peopleLogs, peopleCheckouts, "id_number").id))
            path.size == 6 && path.take(4) == listOf("api", "v1", "vehicle-access", "open-gate") -> {
                claims(exchange, "staff")
                val log = vehicleLogs.find { it.id.toString() == path[4] }
                    ?: throw Reply(404, mapOf("message" to "No vehicle access log ${path[4]}"))
                println("open gate for $log")
                mapOf("success" to true, "message" to "Gate opened")
            }
            post && path == listOf("api", "device", "device-locations") -> {
                claims(exchange, "device")
                val report = jsonBody(exchange)
                locations.add(report)
                println("location $report")
                mapOf("success" to true)
            }
            else -> throw Reply(404, mapOf("message" to "Not found"))
        }
    }

    private fun ok(data: Any) = mapOf("success" to true, "message" to "", "data" to data)

    private fun find(list: String, match: (JsonObject) -> Boolean) =
        data[list].asJsonArray.map { it.asJsonObject }.find(match)

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun jsonBody(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(text: String) = base64(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(text.toByteArray()))

    private fun token(kind: String, record: JsonObject, fields: List<String>, lifetimeSeconds: Long): String {
        val body = JsonObject()
        body.addProperty("exp", System.currentTimeMillis() / 1000 + lifetimeSeconds)
        body.add(kind, JsonObject().also { o -> fields.forEach { o.add(it, record[it]) } })
        val unsigned = base64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64(body.toString().toByteArray())
        return unsigned + "." + sign(unsigned)
    }

    /** The token's claims of this kind; 401 for a missing, bad or expired token. */
    private fun claims(exchange: HttpExchange, kind: String): JsonObject {
        val parts = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").split('.')
        val body = parts.takeIf { it.size == 3 && sign(it[0] + "." + it[1]) == it[2] }
            ?.let { JsonParser.parseString(String(Base64.getUrlDecoder().decode(it[1]))).asJsonObject }
        if (body == null || body["exp"].asLong * 1000 < System.currentTimeMillis() || !body.has(kind)) {
            throw Reply(401, mapOf("message" to "Unauthorized"))
        }
        return body[kind].asJsonObject
    }

    /** Parses the multipart body: the JSON part named jsonPart, and each file part's size. */
    private fun keep(exchange: HttpExchange, jsonPart: String, logs: MutableList<AccessLog>): AccessLog {
        claims(exchange, "device")
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        // ISO-8859-1 keeps each byte as one char, so file sizes stay true.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        var json: JsonObject? = null
        val files = LinkedHashMap<String, Int>()
        for (part in body.split("--$boundary").drop(1).dropLast(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name == jsonPart) {
                json = JsonParser.parseString(String(content.toByteArray(Charsets.ISO_8859_1))).asJsonObject
            } else if (name != null) {
                files[name] = content.length
            }
        }
        val log = AccessLog(synchronized(this) { nextId++ }, json ?: throw Reply(400, mapOf("message" to "Missing $jsonPart")), files)
        logs.add(log)
        println("$jsonPart $log")
        return log
    }

    /** Keeps a check-out and closes the open check-in with the same value of field, or 404. */
    private fun checkout(
        exchange: HttpExchange, jsonPart: String, checkIns: List<AccessLog>, checkouts: MutableList<AccessLog>, field: String
    ): AccessLog {
        val log = keep(exchange, jsonPart, checkouts)
        val checkIn = checkIns.find { it.open && it.json.str(field) == log.json.str(field) }
        if (checkIn == null) {
            checkouts.remove(log)
            throw Reply(404, mapOf("message" to "No open check-in for ${log.json.str(field)}"))
        }
        checkIn.open = false
        return log
    }
}

/** Starts the server on the port given (8080 if none) and prints its address. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in server at ${server.url} (set Config.BASE_URL to it)")
}
