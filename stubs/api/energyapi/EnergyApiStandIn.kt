/*
 * Stand-in for the energy web API, which can't be had here: a small HTTP server on this machine
 * that answers the calls AuthenticateService and InstallationService declare, from a JSON data file
 * (users by email, devices by id; see sample-data.json). Each call is checked as the API checks it:
 * mps must be the hex SHA-1 of the hex SHA-512 of "password{login}" followed by requestDate. A
 * refused call or an unknown device gets an HTTP error whose body is ApiError's JSON. Measures are
 * made from a device's hourly profile (the Wh, or W/m², of each hour of a day) for every hour
 * between startDate and endDate, up to the last midnight, when the meters last sent their figures;
 * step "d" sums them per day.
 */
package energyapi

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EnergyApiStandIn(private val dataFile: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** What the app's base-URL setting points at. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}$ROOT"

    init {
        server.createContext(ROOT) { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class ApiException(val status: Int, message: String) : Exception(message)

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = exchange.requestURI.path.removePrefix(ROOT).trimEnd('/').split("/")
        val (status, body) = try {
            200 to answer(path, query)
        } catch (e: ApiException) {
            e.status to JsonObject().apply {
                addProperty("httpStatus", e.status)
                addProperty("message", e.message)
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(path: List<String>, query: Map<String, String>): JsonElement {
        // Read at each call, so that a run may change the data while the stand-in runs
        val data = Gson().fromJson(dataFile.readText(), JsonObject::class.java)
        val user = authenticate(data, query)
        when (path.joinToString("/")) {
            "users" -> return user["user"]
            "users/preferences" -> return user["preferences"]
            "devices" -> return JsonObject().apply { add("list", user["devices"]) }
        }
        if (path[0] != "devices") throw ApiException(404, "Unknown resource")
        val device = data["devices"].asJsonObject[path[1]]?.asJsonObject
        if (device == null || user["devices"].asJsonArray.none { it.asString == path[1] }) {
            throw ApiException(404, "Unknown device ${path[1]}")
        }
        return when (path.drop(2).joinToString("/")) {
            "" -> device["device"]
            "energyuse" -> device["energyUse"]
            "ratio/last7days" -> device["ratioLast7Days"]
            "production", "radiation" -> measures(device[path[2]].asJsonArray, query)
            else -> throw ApiException(404, "Unknown resource")
        } ?: throw ApiException(404, "No ${path.drop(2).joinToString("/")} for device ${path[1]}")
    }

    private fun authenticate(data: JsonObject, query: Map<String, String>): JsonObject {
        val login = query["login"].orEmpty()
        val user = data["users"].asJsonObject[login]?.asJsonObject
        val password = user?.get("password")?.asString
        if (password == null || query["mps"] != hex("SHA-1", hex("SHA-512", "$password{$login}") + query["requestDate"])) {
            throw ApiException(401, "Wrong email or password")
        }
        return user
    }

    private fun hex(algorithm: String, text: String) =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun measures(profile: JsonArray, query: Map<String, String>): JsonObject {
        val format = SimpleDateFormat(DATE_PATTERN, Locale.ROOT)
        val start = format.parse(query["startDate"])
        val end = minOf(format.parse(query["endDate"]), midnight(Date()))
        // The first whole hour from startDate on
        val hour = Calendar.getInstance().apply {
            time = start
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (time.before(start)) add(Calendar.HOUR_OF_DAY, 1)
        }
        val hourly = LinkedHashMap<Date, Double>()
        while (profile.size() > 0 && !hour.time.after(end)) {
            hourly[hour.time] = profile[hour.get(Calendar.HOUR_OF_DAY)].asDouble
            hour.add(Calendar.HOUR_OF_DAY, 1)
        }
        val records = when (query["step"]) {
            "h" -> hourly
            "d" -> hourly.entries.groupBy({ midnight(it.key) }, { it.value }).mapValues { it.value.sum() }
            else -> throw ApiException(400, "Unknown step ${query["step"]}")
        }
        return JsonObject().apply {
            add("records", JsonArray().apply {
                records.forEach { (date, measure) ->
                    add(JsonObject().apply {
                        addProperty("measureDate", format.format(date))
                        addProperty("measure", measure)
                    })
                }
            })
        }
    }

    private fun midnight(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    companion object {
        const val ROOT = "/solar/webservices/"
        const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
    }
}

/** Runs the stand-in: [data file, default the sample] [port, default 8080]. */
fun main(args: Array<String>) {
    val standIn = EnergyApiStandIn(File(args.getOrElse(0) { "stubs/api/sample-data.json" }), args.getOrElse(1) { "8080" }.toInt())
    println("Energy web API stand-in at ${standIn.start().baseUrl}")
}
