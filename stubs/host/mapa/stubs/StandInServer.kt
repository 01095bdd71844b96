// Stand-in for the ISP's two servers (the IS with its map server under /googlemapa, and the login
// server): one HTTP server on the loopback address, answers computed from stubs/data.json. Only
// the addresses the app calls; see stubs/README.md.
package mapa.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class Address(
    val id: Int, val lat: Double, val lng: Double,
    val street: String, val number: String, val city: String, val zip: String,
    internal val data: Map<String, Any?>
) {
    val text get() = "$street $number, $city"

    /** Metres to lat/lng (haversine). */
    fun metresTo(lat: Double, lng: Double): Double {
        val r = Math::toRadians
        val h = sin(r(lat - this.lat) / 2).pow(2) + cos(r(this.lat)) * cos(r(lat)) * sin(r(lng - this.lng) / 2).pow(2)
        return 2 * 6371000 * asin(sqrt(h))
    }
}

class Account(val id: Int, val nick: String, val pass: String, val email: String, val funkce: Int)

/** The stand-in's data, read once from the file named by the property "mapa.data" (default stubs/data.json). */
object StandInData {
    private val root: Map<String, Any?> by lazy {
        val text = File(System.getProperty("mapa.data") ?: "stubs/data.json").readText()
        @Suppress("UNCHECKED_CAST")
        Moshi.Builder().build().adapter(Any::class.java).fromJson(text) as Map<String, Any?>
    }
    val addresses: List<Address> by lazy {
        root.list("addresses").map {
            Address(it.int("id"), it.dbl("lat"), it.dbl("lng"), it.str("street"), it.str("number"), it.str("city"), it.str("zip"), it)
        }
    }
    val accounts: List<Account> by lazy {
        root.list("accounts").map { Account(it.int("id"), it.str("nick"), it.str("pass"), it.str("email"), it.int("funkce")) }
    }
    internal val links get() = root.list("links")
    internal val areas get() = root.list("areas")

    fun address(id: Int) = addresses.firstOrNull { it.id == id }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.list(key: String) = (this[key] as? List<Map<String, Any?>>) ?: emptyList()
private fun Map<String, Any?>.str(key: String) = this[key]?.let { num(it) } ?: ""
private fun Map<String, Any?>.int(key: String) = (this[key] as? Number)?.toInt() ?: 0
private fun Map<String, Any?>.dbl(key: String) = (this[key] as? Number)?.toDouble() ?: 0.0
private fun Map<String, Any?>.bool(key: String) = this[key] == true

/** Moshi reads every number as a Double: whole ones are written without ".0". */
private fun num(v: Any): String =
    if (v is Double && v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

class StandInServer private constructor(private val servers: List<HttpServer>, private val pool: ExecutorService) {
    val port: Int get() = servers[0].address.port
    val base: String get() = "http://127.0.0.1:$port"
    val loginBase: String get() = "http://localhost:$port"

    /** session id -> account nick */
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    companion object {
        /** Binds 127.0.0.1 on a free port, and the same port on every other loopback address "localhost" names. */
        fun start(): StandInServer {
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            val addrs = (listOf(InetAddress.getByName("127.0.0.1")) +
                    InetAddress.getAllByName("localhost").filter { it.isLoopbackAddress }).distinct()
            val first = HttpServer.create(InetSocketAddress(addrs[0], 0), 0)
            val servers = listOf(first) + addrs.drop(1).mapNotNull {
                try { HttpServer.create(InetSocketAddress(it, first.address.port), 0) } catch (e: BindException) { null }
            }
            val s = StandInServer(servers, pool)
            servers.forEach {
                it.executor = pool
                it.createContext("/") { ex -> s.handle(ex) }
                it.start()
            }
            return s
        }
    }

    /** Points the app (UrlBuilder) at this server. */
    fun useIt(): StandInServer {
        System.setProperty("mapa.base", base)
        System.setProperty("mapa.login.base", loginBase)
        return this
    }

    /** Forgets every session, so a stored one becomes unknown and requests are sent to the login. */
    fun expireSessions() = sessions.clear()

    fun stop() {
        servers.forEach { it.stop(0) }
        pool.shutdownNow()
    }

    private class Answer(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private fun text(s: String, type: String = "text/plain", status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Answer(status, "$type; charset=UTF-8", s.toByteArray(), headers)

    private fun html(s: String, status: Int = 200, headers: Map<String, String> = emptyMap()) = text(s, "text/html", status, headers)
    private fun jsonAnswer(v: Any) = text(json.toJson(v), "application/json")
    private val notFound get() = html("<html><body><h1>404 Nenalezeno</h1></body></html>", 404)

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBeforeLast(':')
            if (host == "localhost") login(ex) else isServer(ex)
        } catch (e: Exception) {
            text("chyba: ${e.message}", status = 500)
        }
        answer.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (answer.body.isNotEmpty() || answer.status == 200) ex.responseHeaders.add("Content-Type", answer.type)
        ex.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        if (answer.body.isNotEmpty()) ex.responseBody.use { it.write(answer.body) }
        ex.close()
    }

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ---------------------------------------------------------------- login server

    private fun login(ex: HttpExchange): Answer {
        if (ex.requestURI.path != "/") return notFound
        if (ex.requestMethod != "POST") return html(loginPage(null, query(ex.requestURI.rawQuery)["ref"] ?: ""))
        val form = query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val nick = form["i_login"]?.trim() ?: ""
        val pass = form["i_pass"] ?: ""
        val account = StandInData.accounts.firstOrNull { it.nick == nick && it.pass == pass }
        return when {
            nick.isEmpty() || pass.isEmpty() -> html(loginPage("Zadejte jméno i heslo", form["ref"] ?: ""))
            account == null -> html(loginPage("Neplatné jméno nebo heslo", form["ref"] ?: ""))
            else -> {
                val id = (1..26).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")
                sessions[id] = account.nick
                html(page("<div class=\"alert\">Přihlášení proběhlo v pořádku</div>"),
                        headers = mapOf("Set-Cookie" to "PHPSESSID=$id; Path=/"))
            }
        }
    }

    private fun loginPage(alert: String?, ref: String) = page(
            (alert?.let { "<div class=\"alert\">${esc(it)}</div>" } ?: "") +
                    "<form method=\"post\" action=\"/\"><input type=\"hidden\" name=\"ref\" value=\"${esc(ref)}\">" +
                    "<label>Jméno <input type=\"text\" name=\"i_login\"></label> " +
                    "<label>Heslo <input type=\"password\" name=\"i_pass\"></label> " +
                    "<input type=\"submit\" name=\"i_login_akce\" value=\"Přihlásit\"></form>")

    private fun page(content: String) = "<!DOCTYPE html><html lang=\"cs\"><head><meta charset=\"UTF-8\"><title>Přihlášení</title></head>" +
            "<body><div id=\"content\">$content</div></body></html>"

    // ---------------------------------------------------------------- IS and map server

    private fun isServer(ex: HttpExchange): Answer {
        val cookie = (ex.requestHeaders["Cookie"] ?: emptyList()).flatMap { it.split(";") }
                .map { it.trim() }.firstOrNull { it.startsWith("PHPSESSID=") }?.removePrefix("PHPSESSID=")
        val account = cookie?.let { sessions[it] }?.let { nick -> StandInData.accounts.first { it.nick == nick } }
        if (account == null) {
            val ref = URLEncoder.encode(base + ex.requestURI.toString(), "UTF-8")
            return Answer(302, "", ByteArray(0), mapOf("Location" to "$loginBase/?ref=$ref"))
        }
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        return when {
            path == "/googlemapa/user_info.php" -> jsonAnswer(mapOf("id_uzivatele" to account.id, "nick" to account.nick,
                    "email" to account.email, "funkce" to account.funkce))
            path == "/googlemapa/data.php" -> text(placeText(q), "text/html")
            path == "/googlemapa/background.php" -> background(q)
            path == "/googlemapa/izareas.php" -> jsonAnswer(StandInData.areas.map { a ->
                mapOf("id" to a.int("id"), "id_spravce" to a.int("id_spravce"), "state" to a.str("state"),
                        "coordinates" to polygon(a).joinToString(",") { "${it.second}_${it.first}" })
            })
            path == "/googlemapa/click_zajemci.php" -> jsonAnswer(zajemci(q))
            path == "/googlemapa/dbsearch.php" -> jsonAnswer(
                    (if (q["element"] == "address") q["value"]?.toIntOrNull()?.let { StandInData.address(it) } else null)
                            ?.let { mapOf("id" to it.id, "lat" to it.lat, "lng" to it.lng) } ?: emptyMap<String, Any>())
            path == "/googlemapa/ping.php" -> text(ping(ex))
            path.trimEnd('/') == "/uzivatele" -> html(userSearch(q["hledat"] ?: ""))
            path.trimEnd('/') == "/zarizeni" -> html(deviceSearch(q["hledat"] ?: ""))
            path.startsWith("/spoje/") -> linkPage(path.removePrefix("/spoje/").trimEnd('/').toIntOrNull()) ?: notFound
            else -> notFound
        }
    }

    /** The links that touch an address, each with the address at its other end. */
    private fun linksOf(a: Address) = StandInData.links.mapNotNull { l ->
        when (a.id) {
            l.int("from") -> l to StandInData.address(l.int("to"))
            l.int("to") -> l to StandInData.address(l.int("from"))
            else -> null
        }
    }

    /** data.php: the address nearest to lat/lng within 60 m, in the text Place.parse reads; "" when none. */
    private fun placeText(q: Map<String, String>): String {
        val lat = q["lat"]?.toDoubleOrNull() ?: return ""
        val lng = q["lng"]?.toDoubleOrNull() ?: return ""
        val a = StandInData.addresses.map { it to it.metresTo(lat, lng) }
                .filter { it.second <= 60.0 }.minByOrNull { it.second }?.first ?: return ""
        val d = a.data
        val tabs = mutableListOf<Pair<String, String>>()
        val row = { label: String, value: String -> "<tr><td>$label</td><td>${esc(value)}</td></tr>" }
        tabs += "Adresa" to "<table>" + row("Id v RalneVo:", a.id.toString()) + row("Adresa:", "${a.street} ${a.number}") +
                row("", "${a.zip} ${a.city}") + row("Poznámka:", d.str("note")) +
                row("IZ (kabelová):", if (d.bool("iz_cable")) "Ano" else "Ne") + "</table>" +
                "<table><tr><th>Poloha</th><td>${a.lat}, ${a.lng}</td></tr></table>" +
                "<table>" + row("Důležitost:", d.str("importance")) + row("Nadmořská výška:", "${d.str("sea_level")} m") +
                row("Nájem:", d.str("rent")) + row("Drahota:", d.str("price")) + row("Průtok:", d.str("throughput")) +
                row("Majetek:", d.str("assets_value")) + "</table>"
        val td = { s: String -> "<td>${esc(s)}</td>" }
        val th = { names: List<String> -> names.joinToString("", "<tr>", "</tr>") { "<th>$it</th>" } }
        d.list("users").takeIf { it.isNotEmpty() }?.let { users ->
            tabs += "Uživatelé" to "<table>" + th(listOf("", "Nick", "Jméno", "Funkce", "Patro", "Byt", "Připojení", "Správce")) +
                    users.joinToString("") { u ->
                        "<tr><td bgcolor=\"${u.str("colour")}\"></td><td><a href=\"/uzivatele/${u.int("id")}\">${esc(u.str("nick"))}</a></td>" +
                                td(u.str("name")) + td(u.str("role")) + td(u.str("floor")) + td(u.str("flat")) + td(u.str("connected")) +
                                "<td><a href=\"/uzivatele/${u.int("admin_id")}\">${esc(u.str("admin"))}</a></td></tr>"
                    } + "</table>"
        }
        d.list("devices").takeIf { it.isNotEmpty() }?.let { devices ->
            tabs += "Počítače" to "<table><tr>" + listOf("", "IP", "Typ", "DNS", "Uživatel", "Naposledy", "Naposledy s neznámou IP")
                    .joinToString("") { td(it) } + "</tr>" +
                    devices.joinToString("") { v ->
                        "<tr><td>${if (v.bool("children")) "<span>*</span>" else ""}</td>" +
                                "<td><a href=\"/zarizeni/${v.int("id")}\">${esc(v.str("ip"))}</a></td>" + td(v.str("type")) + td(v.str("dns")) +
                                td(v.str("user")) + td(v.str("last_seen")) + td(v.str("last_seen_unknown_ip")) + "</tr>"
                    } + "</table>"
        }
        linksOf(a).takeIf { it.isNotEmpty() }?.let { links ->
            tabs += "Spoje" to "<table>" + th(listOf("ID", "Technologie", "Délka", "Páteř", "Druhá strana")) +
                    links.joinToString("") { (l, other) ->
                        "<tr>" + td(l.str("id")) + td(l.str("tech")) + td(l.str("length")) + td(if (l.bool("backbone")) "ano" else "ne") +
                                td(other?.text ?: "") + "</tr>"
                    } + "</table>"
        }
        d.list("assets").takeIf { it.isNotEmpty() }?.let { assets ->
            tabs += "Majetek" to "<table><tr><td></td><td>Číslo</td><td>Název</td><td>Uživatel</td></tr>" +
                    assets.joinToString("") { m ->
                        "<tr><td bgcolor=\"${m.str("colour")}\"></td><td><a href=\"/majetek/${m.str("number")}\">${esc(m.str("number"))}</a></td>" +
                                td(m.str("name")) + td(m.str("user")) + "</tr>"
                    } + "</table>"
        }
        val wantsApplicants = q["zajemci"] == "true" || q["zajemciFree"] == "true"
        d.list("applicants").takeIf { it.isNotEmpty() && wantsApplicants }?.let { applicants ->
            tabs += "Zájemci" to "<table>" + th(listOf("", "Nick", "Jméno", "Adresa", "Telefon", "Stáří", "Přebral")) +
                    applicants.joinToString("") { p ->
                        "<tr><td bgcolor=\"${p.str("colour")}\"></td>" + td(p.str("nick")) + td(p.str("name")) + td(p.str("address")) +
                                td(p.str("phone")) + td(p.str("age")) + td(p.str("user")) + "</tr>"
                    } + "</table>"
        }
        return "${a.id}|${a.lat}|${a.lng}\r\n" +
                tabs.joinToString("") { (name, body) -> "#InfoWindowTabName\r\n$name\r\n<div class=\"tab\">$body</div>\r\n" }
    }

    /** background.php: a plain picture of round(w) x round(h) (no layers are drawn). */
    private fun background(q: Map<String, String>): Answer {
        val w = q["w"]?.toDoubleOrNull()?.takeIf { it.isFinite() }?.roundToLong() ?: 0
        val h = q["h"]?.toDoubleOrNull()?.takeIf { it.isFinite() }?.roundToLong() ?: 0
        if (w !in 1..8192 || h !in 1..8192) return text("chyba: neplatná velikost")
        return Answer(200, "image/png", png(w.toInt(), h.toInt()))
    }

    /** An RGB PNG with a light fill and a 2 px grey border, written by hand (no AWT). */
    private fun png(w: Int, h: Int): ByteArray {
        fun row(border: Boolean) = ByteArray(1 + 3 * w).also { r ->
            for (x in 0 until w) {
                val c = if (border || x < 2 || x >= w - 2) 0x808080 else 0xF2EFE9
                r[1 + 3 * x] = (c shr 16).toByte(); r[2 + 3 * x] = (c shr 8).toByte(); r[3 + 3 * x] = c.toByte()
            }
        }
        val edge = row(true)
        val inner = row(false)
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z -> for (y in 0 until h) z.write(if (y < 2 || y >= h - 2) edge else inner) }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val tb = type.toByteArray() + body
            data.write(tb)
            data.writeInt(CRC32().apply { update(tb) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** An area's polygon as (lat, lng) pairs. */
    private fun polygon(area: Map<String, Any?>) = (area["polygon"] as? List<*> ?: emptyList<Any>())
            .map { p -> (p as List<*>).let { (it[0] as Number).toDouble() to (it[1] as Number).toDouble() } }

    /** click_zajemci.php: the admins of the areas whose polygon holds the point. */
    private fun zajemci(q: Map<String, String>): List<Map<String, String>> {
        val lat = q["lat"]?.toDoubleOrNull() ?: return emptyList()
        val lng = q["lng"]?.toDoubleOrNull() ?: return emptyList()
        return StandInData.areas.filter { area ->
            val pts = polygon(area)
            var inside = false
            for (i in pts.indices) {
                val (y1, x1) = pts[i]
                val (y2, x2) = pts[(i + pts.size - 1) % pts.size]
                if ((y1 > lat) != (y2 > lat) && lng < (x2 - x1) * (lat - y1) / (y2 - y1) + x1) inside = !inside
            }
            inside
        }.flatMap { (it["admins"] as? List<*> ?: emptyList<Any>()).map { n -> mapOf("nick" to n.toString()) } }.distinct()
    }

    /** ping.php: one line "n ip msms" per posted ip whose device is up. */
    private fun ping(ex: HttpExchange): String {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val ips = if (type.startsWith("multipart/form-data")) {
            val boundary = type.substringAfter("boundary=").substringBefore(";").trim('"', ' ')
            body.split("--$boundary").mapNotNull { part ->
                val split = part.indexOf("\r\n\r\n")
                if (split < 0 || !part.substring(0, split).contains("name=\"ips[]\"")) null
                else part.substring(split + 4).removeSuffix("\r\n")
            }
        } else query(body).let { f -> listOfNotNull(f["ips[]"]) }
        val devices = StandInData.addresses.flatMap { it.data.list("devices") }
        return ips.mapIndexedNotNull { i, ip ->
            devices.firstOrNull { it.str("ip") == ip }?.get("ping_ms")?.let { "${i + 1} $ip ${num(it)}ms" }
        }.joinToString("\n")
    }

    private fun resultTable(header: List<String>, rows: List<Pair<List<String>, Address>>) =
            "<html><head><meta charset=\"UTF-8\"></head><body><table id=\"vysledky\"><tr>" + header.joinToString("") { "<th>$it</th>" } + "</tr>" +
                    rows.joinToString("") { (cells, a) ->
                        "<tr>" + cells.joinToString("") { "<td>${esc(it)}</td>" } +
                                "<td><a href=\"/adresy/${a.id}/\">${esc(a.text)}</a></td></tr>"
                    } + "</table></body></html>"

    /** /uzivatele/?hledat=: the users whose nick or name contains the text. */
    private fun userSearch(q: String) = resultTable(listOf("ID", "Nick", "Jméno", "Adresa"), StandInData.addresses.flatMap { a ->
        a.data.list("users").filter { it.str("nick").contains(q, true) || it.str("name").contains(q, true) }
                .map { listOf(it.str("id"), it.str("nick"), it.str("name")) to a }
    })

    /** /zarizeni/?hledat=: the devices whose ip or dns contains the text. */
    private fun deviceSearch(q: String) = resultTable(listOf("IP", "DNS", "Uživatel", "Adresa"), StandInData.addresses.flatMap { a ->
        a.data.list("devices").filter { it.str("ip").contains(q, true) || it.str("dns").contains(q, true) }
                .map { listOf(it.str("ip"), it.str("dns"), it.str("user")) to a }
    })

    /** /spoje/<id>: the link's two ends. */
    private fun linkPage(id: Int?): Answer? {
        val l = StandInData.links.firstOrNull { it.int("id") == id } ?: return null
        val end = { label: String, a: Address? ->
            "<tr><th>$label</th><td>${a?.let { "<a href=\"/adresy/${it.id}/\">${esc(it.text)}</a>" } ?: ""}</td></tr>"
        }
        return html("<html><head><meta charset=\"UTF-8\"></head><body><table id=\"spoj\">" +
                "<tr><th>ID</th><td>${l.int("id")}</td></tr><tr><th>Technologie</th><td>${esc(l.str("tech"))}</td></tr>" +
                end("Z", StandInData.address(l.int("from"))) + end("Do", StandInData.address(l.int("to"))) +
                "<tr><th>Délka</th><td>${l.str("length")} m</td></tr></table></body></html>")
    }
}
