/*
 * Serves every request on a pool of four daemon threads. Injected faults are checked first,
 * outside the lock; all other routing runs while holding the state lock, so handlers never touch
 * state at the same time. A StubHttpError becomes a JSON error with its status, and its reason is
 * also sent as X-Forbidden-Reason; any other exception becomes a 500. Call reads the request body
 * at most once and lazily, and takes form fields from a JSON object's string values or from a
 * URL-encoded body. The playback reply carries a stream id in its beacon and interrupt URLs, and a
 * later interrupt post closes that stream.
 */
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.github.g0dkar.qrcode.QRCode
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Stand-in for the app's backend: a small HTTP server on the loopback address (127.0.0.1).
 *
 * The app's base URL template is [baseUrlTemplate] (http://127.0.0.1:PORT/{{app.orgHash}}/{{app.apiHash}}): the
 * bootstrap call goes to /<org>/bootstrap and answers pathHash "v1", so every later call is /<org>/v1/<endpoint>
 * (any org and api segment is accepted). Media, the sign-in pages and the test hooks live at the root:
 * /media/..., /activate, /tve/..., /share/<id>, /legal/terms and /_test/....
 *
 * Start: `StubServer(port).start()` (port 0 = any free port; read [port] after start), stop: [stop]. In-process
 * tests reach the state through [state]; out-of-process ones through /_test (see [testRoute]).
 */
class StubServer(private val requestedPort: Int = 0, val data: StubData = StubData()) {
    val catalog = StubCatalog(data.json("catalog.json"))
    val state = StubState(data.json("users.json")) { data.json("products.json") }
    private var server: HttpServer? = null

    init {
        state.mvpds = { data.json("mvpds.json", host = hostUrl)["mvpds"]!!.jsonArray.map { it.jsonObject } }
    }

    val port: Int get() = server?.address?.port ?: requestedPort
    val hostUrl: String get() = "http://$loopback:$port"
    /** The template the app's ServiceVariation takes as its base URL. */
    val baseUrlTemplate: String get() = "$hostUrl/{{app.orgHash}}/{{app.apiHash}}"
    /** The API base after bootstrap for [org]. */
    fun apiBase(org: String = "org"): String = "$hostUrl/$org/$PATH_HASH"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }
        server = null
    }

    // ---- plumbing ----

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private class Call(val ex: HttpExchange, val host: String, val base: String, val path: List<String>) {
        val method: String = ex.requestMethod.uppercase()
        val query: Map<String, List<String>> = (ex.requestURI.rawQuery ?: "").let(::parseForm)
        val bodyText: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        val body: JsonElement? by lazy { bodyText.takeIf { it.isNotBlank() }?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } }
        val bodyObj: JsonObject get() = body as? JsonObject ?: JsonObject(emptyMap())
        /** Form fields of an HTML form post, or the string fields of a JSON body. */
        val form: Map<String, String> by lazy {
            (body as? JsonObject)?.mapNotNull { (k, v) -> v.str()?.let { k to it } }?.toMap()
                ?: parseForm(bodyText).mapValues { it.value.first() }
        }
        fun q(name: String) = query[name]?.firstOrNull()
        fun qInt(name: String, default: Int) = q(name)?.toIntOrNull() ?: default
        val auth: String? get() = ex.requestHeaders.getFirst("Authorization")
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "$loopback:$port")
            val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val fault = state.takeFault(ex.requestMethod, ex.requestURI.path)
            if (fault != null) {
                Reply(fault.status, obj("error" to obj("status" to fault.status, "message" to "injected")).bytes(), headers = fault.headers)
            } else synchronized(state) {
                val root = segs.firstOrNull()
                when {
                    root in ROOT_ROUTES -> rootRoute(Call(ex, host, host, segs))
                    segs.size == 2 && segs[1] == "bootstrap" -> json(obj("pathHash" to PATH_HASH))
                    segs.size >= 3 -> apiRoute(Call(ex, host, "$host/${segs[0]}/${segs[1]}", segs.drop(2)))
                    else -> throw StubHttpError(404)
                }
            }
        } catch (e: StubHttpError) {
            Reply(
                e.status,
                obj("error" to obj("status" to e.status, "code" to (e.reason ?: ""), "message" to (e.message ?: ""))).bytes(),
                headers = e.reason?.let { mapOf("X-Forbidden-Reason" to it) } ?: emptyMap(),
            )
        } catch (e: Exception) {
            Reply(500, obj("error" to obj("status" to 500, "message" to e.toString())).bytes())
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (reply.body.isNotEmpty()) ex.responseHeaders.add("Content-Type", reply.type)
            val empty = reply.body.isEmpty() || ex.requestMethod.equals("HEAD", true)
            ex.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
            if (!empty) ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }

    private fun JsonElement.bytes() = toString().toByteArray()
    private fun json(body: JsonElement, status: Int = 200) = Reply(status, body.bytes())
    private fun noContent() = Reply(204)
    private fun html(body: String, status: Int = 200) = Reply(status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stub</title></head><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")
    private fun redirect(to: String) = Reply(302, headers = mapOf("Location" to to))
    private fun notFound(): Nothing = throw StubHttpError(404, null, "not found")

    // ---- API (under /<org>/<api>/) ----

    private fun apiRoute(c: Call): Reply {
        val p = c.path
        val route = "${c.method} ${p.joinToString("/")}"
        return when {
            route == "GET i18n/locales" -> json(data.json("locales.json"))
            c.method == "GET" && p.size == 3 && p[0] == "i18n" && p[1] == "translations" ->
                json(data.json("translations.json", c.base, c.host).entries.firstOrNull { it.key.equals(p[2], ignoreCase = true) }?.value ?: notFound())
            route == "GET config" -> json(data.json("config.json", c.base, c.host))
            route == "GET menu" -> json(data.json("menu.json", c.base, c.host))
            c.method == "GET" && p.size == 2 && p[0] == "page" -> data.json("pages.json", c.base, c.host).let { pages ->
                json(obj("page" to (pages["pages"].obj()?.get(p[1]) ?: notFound()), "templates" to pages["templates"]))
            }
            p[0] == "catalog" || (p[0] == "search" && p.size == 1) -> catalogRoute(c)
            p[0] == "playback" || p[0] == "download" -> playbackRoute(c)
            route == "POST events" -> { c.body?.let { state.events += it }; noContent() }
            route == "POST hello" -> json(state.authResponse(state.newSession(null)))
            p[0] == "auth" -> authRoute(c)
            p[0] == "user" -> userRoute(c)
            p[0] == "purchase" && p.size == 4 && p[1] == "in-app" -> purchaseRoute(c, p[2], p[3])
            else -> notFound()
        }
    }

    private fun progressOf(c: Call, id: String): JsonObject? {
        val s = runCatching { state.session(c.auth) }.getOrNull() ?: return null
        return s.userId?.let { state.users[it] }?.progress?.get(id)?.let { state.progressJson(it) }
    }

    private fun present(c: Call, item: JsonObject) = catalog.present(item, c.base, c.host, progressOf(c, item.str("id")!!))

    private fun page(c: Call, all: List<JsonObject>, collection: JsonObject?, meta: JsonObject = obj("type" to "UNKNOWN")): Reply {
        val (items, pageInfo) = paged(all, c.qInt("page", 1), c.qInt("pageSize", 20))
        return json(obj(
            "_meta" to meta,
            "collection" to (collection?.let { present(c, it) } ?: JsonObject(emptyMap())),
            "data" to items.map { present(c, it) },
            "pageInfo" to pageInfo,
        ))
    }

    private fun catalogRoute(c: Call): Reply {
        val p = c.path
        if (c.method != "GET") notFound()
        return when {
            p[0] == "search" -> page(c, catalog.search(c.q("q") ?: ""), null)
            p.size == 3 && p[1] == "item" -> json(obj("data" to present(c, catalog.find(p[2]) ?: notFound())))
            p.size == 3 && p[1] == "collection" -> {
                val item = catalog.find(p[2]) ?: notFound()
                page(c, catalog.children(p[2]) ?: emptyList(), item)
            }
            p.size == 4 && p[1] == "collection" && p[3] == "next" -> {
                val item = catalog.find(p[2]) ?: notFound()
                val (type, rest) = catalog.following(p[2])
                val meta = obj("type" to type, "autoplayFirst" to (type == "BINGE"), "countdownSeconds" to 10,
                    "overlay" to obj("images" to obj("thumbnail" to "${c.host}/media/image/${p[2]}/640x360.png", "background" to "")))
                page(c, rest, item, meta)
            }
            p.size == 2 && p[1] == "channels" -> page(c, catalog.channels(), null)
            p.size == 4 && p[1] == "channels" && p[3] == "schedule" -> {
                val now = state.now()
                val from = parseTime(c.q("from")) ?: (now - 12 * 3600_000L)
                val until = parseTime(c.q("until")) ?: (now + 24 * 3600_000L)
                page(c, catalog.schedule(p[2], from, until) ?: notFound(), catalog.find(p[2]))
            }
            else -> notFound()
        }
    }

    /** Epoch seconds or millis, or a UTC date / date-time. */
    private fun parseTime(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        s.toLongOrNull()?.let { return if (it > 100_000_000_000L) it else it * 1000 }
        return runCatching { java.time.Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching { java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { java.time.LocalDate.parse(s.take(10)).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
    }

    /** The first number under a progress-like key of a beacon body. */
    private fun positionOf(e: JsonElement?): Int? = when (e) {
        is JsonObject -> POSITION_KEYS.firstNotNullOfOrNull { k -> (e[k] as? JsonPrimitive)?.doubleOrNull?.toInt() }
            ?: e.values.firstNotNullOfOrNull { positionOf(it) }
        is JsonArray -> e.reversed().firstNotNullOfOrNull { positionOf(it) }
        else -> null
    }

    private fun playbackRoute(c: Call): Reply {
        val p = c.path
        val item = catalog.find(p.getOrNull(1) ?: notFound())?.takeIf { catalog.isPlayable(it) } ?: notFound()
        val id = item.str("id")!!
        val session = state.session(c.auth)
        val user = session?.userId?.let { state.users[it] }
        if (p.size == 3 && c.method == "POST") {
            val streamId = c.q("ps")
            when (p[2]) {
                "resume" -> {}
                "beacon", "interrupt" -> {
                    c.body?.let { state.beacons += it }
                    val position = positionOf(c.body) ?: c.q("position")?.toIntOrNull()
                    if (user != null && position != null) {
                        state.recordProgress(user, id, item.str("type")?.lowercase() ?: "item", position, catalog.duration(item), catalog.end(item))
                    }
                    if (p[2] == "interrupt") state.closeStream(user, streamId)
                }
                else -> notFound()
            }
            return noContent()
        }
        if (p.size != 2 || c.method != "GET") notFound()
        item.str("forbiddenReason")?.let { throw StubHttpError(403, it, "restricted") }
        val tags = item["video"].obj()?.strings("entitlementTags") ?: emptyList()
        if (tags.isNotEmpty() && (user == null || tags.none { it in user.entitlementTags })) throw StubHttpError(403, "entitlement", "entitlement required")
        val live = item.str("subtype") == "LIVE_CHANNEL"
        val duration = catalog.duration(item)
        val progress = user?.progress?.get(id)?.let { state.progressJson(it) } ?: obj("date" to "", "progress" to obj("percentage" to 0, "seconds" to 0, "finished" to false))
        val info = obj(
            "videoStreams" to listOf(obj("url" to "${c.host}/media/video.mp4", "streamType" to "HTTP", "containerType" to "MP4",
                "resolution" to "SD", "label" to "SD", "live" to live)),
            "audioTracks" to emptyList<Any>(),
            "subtitles" to listOf(obj("url" to "${c.host}/media/subtitles/$id.vtt", "type" to "WEBVTT", "languageCode" to "en", "label" to "English")),
            "advertisements" to emptyList<Any>(),
        )
        val markers = obj("end" to if (live) 0 else catalog.end(item), "fullyWatched" to if (live) null else duration * 95 / 100, "cues" to emptyList<Any>())
        // the progress event that the app binds to its player and queues for the event batch while it plays offline
        val events = obj("content.playback.progress" to obj("event" to "content.playback.progress", "itemId" to id,
            "position" to "{{player.position}}", "duration" to "{{player.duration}}"))
        if (p[0] == "download") {
            if (user == null) throw StubHttpError(403, "authentication", "sign in to download")
            if (item["downloadable"]?.toString() != "true") notFound()
            if (!user.canDownloadVideos) throw StubHttpError(403, "entitlement", "downloads not included")
            val expires = state.now() + 7 * 24 * 3600_000L
            // downloads are also offered as DASH, the offline SDK's format
            val dash = obj("url" to "${c.host}/media/video.mpd", "streamType" to "DASH", "containerType" to "UNKNOWN",
                "resolution" to "SD", "label" to "SD", "live" to false)
            val downloadInfo = JsonObject(info + ("videoStreams" to JsonArray(info["videoStreams"]!!.jsonArray + dash)))
            return json(obj("validity" to obj("expiresAt" to utc(expires), "expiresAtEpoch" to expires / 1000),
                "downloadInfo" to downloadInfo, "markers" to markers, "events" to events))
        }
        val streamId = state.openStream(user)
        val url = "${c.base}/playback/$id"
        return json(obj(
            "playbackInfo" to info,
            "refs" to obj("self" to url, "next" to (catalog.next(id)?.let { "${c.base}/catalog/item/${it.str("id")}" } ?: ""),
                "beacon" to "$url/beacon?ps=$streamId", "interrupt" to "$url/interrupt?ps=$streamId", "resume" to "$url/resume?ps=$streamId"),
            "watched" to progress,
            "markers" to markers,
            "events" to events,
        ))
    }

    private fun form(name: String, meta: JsonObject, status: Int = 200) =
        json(obj("_meta" to meta, "display" to (data.json("forms.json")[name] ?: JsonArray(emptyList()))), status)

    private fun invalid(name: String, message: String, errors: Map<String, String>, status: Int = 200) =
        form(name, obj("type" to "input", "message" to message, "error" to obj("validation" to errors.mapValues { listOf(it.value) })), status)

    /** Missing required fields and failed regexps of the form's inputs. */
    private fun validation(name: String, values: Map<String, String>): Map<String, String> {
        val errors = LinkedHashMap<String, String>()
        for (field in data.json("forms.json")[name]?.jsonArray ?: emptyList()) {
            val f = field.jsonObject
            if (f.str("type") != "input") continue
            val key = f.str("key") ?: continue
            val value = values[key] ?: ""
            if (value.isEmpty()) { if (f["required"]?.toString() == "true") errors[key] = "${f.str("label")} is required"; continue }
            f["validations"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { v -> v.str("regexp")?.let { !Regex(it).containsMatchIn(value) } ?: false }
                ?.let { errors[key] = it.str("message") ?: "invalid" }
        }
        return errors
    }

    private fun authRoute(c: Call): Reply {
        val p = c.path
        val route = "${c.method} ${p.joinToString("/")}"
        val success = { s: StubState.Session, message: String -> form("none", obj("type" to "success", "message" to message, "auth" to state.authResponse(s))) }
        return when {
            c.method == "GET" && p.size == 2 && p[1] in setOf("login", "register", "forgotpassword") -> form(p[1], obj("type" to "input"))
            route == "POST auth/login" -> {
                val errors = validation("login", c.form)
                if (errors.isNotEmpty()) return invalid("login", "", errors)
                val s = state.login(c.form["email"]!!, c.form["password"]!!)
                    ?: return invalid("login", "Wrong e-mail or password", mapOf("password" to "Wrong e-mail or password"))
                success(s, "")
            }
            route == "POST auth/register" -> {
                val errors = validation("register", c.form)
                if (errors.isNotEmpty()) return invalid("register", "", errors)
                val attributes = c.bodyObj.filterKeys { it != "email" && it != "password" }.ifEmpty {
                    c.form.filterKeys { it != "email" && it != "password" }.mapValues { json(it.value) }
                }
                val s = try {
                    state.register(c.form["email"]!!, c.form["password"]!!, attributes)
                } catch (e: StubHttpError) {
                    return invalid("register", "This e-mail is already registered", mapOf("email" to "This e-mail is already registered"), e.status)
                }
                success(s, "")
            }
            route == "POST auth/forgotpassword" -> {
                val errors = validation("forgotpassword", c.form)
                if (errors.isNotEmpty()) return invalid("forgotpassword", "", errors)
                state.passwordResets += c.form["email"]!!
                form("none", obj("type" to "notification", "message" to "If an account exists for this e-mail, we sent a link to reset the password."))
            }
            route == "POST auth/logout" -> { state.logout(c.auth); noContent() }
            route == "POST auth/refresh" -> {
                val token = c.form["refreshToken"] ?: c.form["refresh_token"] ?: c.form["token"] ?: throw StubHttpError(403, "authentication", "no refresh token")
                success(state.refresh(token), "")
            }
            route == "POST auth/code" -> {
                val s = state.session(c.auth) ?: throw StubHttpError(401, null, "no Authorization header")
                val code = state.newSecondScreenCode(s)
                json(obj(
                    "codeEntry" to obj("code" to code.code, "expiresAt" to utc(code.expiresAt)),
                    "validation" to obj("pollingIntervalSeconds" to 5, "statusUrl" to "${c.base}/auth/code/${code.code}"),
                    "secondScreen" to obj("qrCodeUrl" to "${c.host}/media/qr.png?data=" + URLEncoder.encode("${c.host}/activate?code=${code.code}", "UTF-8"), "directUrl" to "${c.host}/activate?code=${code.code}", "url" to "${c.host}/activate"),
                ))
            }
            c.method == "GET" && p.size == 3 && p[1] == "code" -> {
                val code = state.secondScreenStatus(p[2])
                json(obj(
                    "codeEntry" to obj("code" to code.code, "expiresAt" to utc(code.expiresAt)),
                    "primaryDeviceInfo" to JsonObject(emptyMap()),
                    "status" to code.status,
                    "result" to (code.session?.let { obj("authDetails" to state.authResponse(it)) } ?: JsonNull),
                ))
            }
            route == "GET auth/tve/mvpds" -> json(obj("mvpds" to state.mvpds()))
            route == "POST auth/tve/authenticate" -> tveAuthenticate(c)
            else -> notFound()
        }
    }

    /**
     * TV-provider sign-in. A body with a provider ("mvpd"/"mvpdId"/"providerId") and no code starts the web flow
     * (meta "redirect": targetUrl is /tve/portal, which redirects to /tve/done?one_status=success); no provider
     * and no code starts the second-screen flow (meta "second-screen": the portal is /tve/activate). With an
     * "authorizationCode" it answers meta "success" with "auth" once the portal signed the code in, and the
     * code's first meta again while pending.
     */
    private fun tveAuthenticate(c: Call): Reply {
        val f = c.form
        val mvpd = f["mvpd"] ?: f["mvpdId"] ?: f["providerId"] ?: f["id"]
        val code = f["authorizationCode"] ?: f["code"]
        if (mvpd != null && state.mvpds().none { it.str("id") == mvpd }) notFound()
        val entry = if (code != null) state.tveCodes[code.uppercase()] ?: notFound() else state.newTveCode(mvpd, if (mvpd != null) "redirect" else "second-screen")
        val user = entry.userId?.let { state.users[it] }
        val meta = when {
            user != null -> {
                val auth = state.authResponse(state.newSession(user.id))
                return json(obj("_meta" to obj("type" to "success", "auth" to auth)))
            }
            state.now() > entry.expiresAt -> throw StubHttpError(403, "authentication", "code expired")
            entry.kind == "redirect" -> obj("type" to "redirect", "redirect" to obj(
                "targetUrl" to "${c.host}/tve/portal?mvpd=${entry.mvpd}&code=${entry.code}", "authorizationCode" to entry.code))
            else -> obj("type" to "second-screen", "secondScreen" to obj("portalUrl" to "${c.host}/tve/activate", "authorizationCode" to entry.code))
        }
        return json(obj("_meta" to meta))
    }

    private fun userRoute(c: Call): Reply {
        val user = state.requireUser(c.auth)
        val session = state.session(c.auth)!!
        val route = "${c.method} ${c.path.joinToString("/")}"
        val itemOf = { c.bodyObj.str("id") ?: c.bodyObj.str("itemId") ?: throw StubHttpError(400, null, "no id") }
        return when (route) {
            "GET user/profile" -> json(state.profile(user, session))
            "DELETE user/profile" -> { state.deleteUser(user); noContent() }
            "GET user/profile/preferences" -> json(user.preferences)
            "PATCH user/profile/preferences" -> {
                val merged = LinkedHashMap<String, JsonElement>(user.preferences)
                c.bodyObj.forEach { (k, v) -> if (v is JsonNull) merged.remove(k) else merged[k] = v }
                user.preferences = JsonObject(merged)
                noContent()
            }
            "GET user/favorites/all" -> json(obj("data" to user.favourites.map { (id, type) -> obj("objectId" to id, "objectType" to type) }))
            "POST user/favorites" -> {
                val id = itemOf()
                catalog.find(id) ?: notFound()
                user.favourites[id] = c.bodyObj.str("type") ?: c.bodyObj.str("itemType") ?: "item"
                noContent()
            }
            "DELETE user/favorites" -> { user.favourites.remove(itemOf()); noContent() }
            "GET user/favorites" -> page(c, user.favourites.keys.reversed().mapNotNull { catalog.find(it) }, null)
            "GET user/watch-history/all" -> json(obj("data" to user.progress.values.reversed().map { obj("objectId" to it.itemId, "objectType" to it.objectType, "watched" to state.progressJson(it)) }))
            "GET user/watch-history" -> page(c, user.progress.values.reversed().mapNotNull { catalog.find(it.itemId) }, null)
            else -> notFound()
        }
    }

    private fun purchaseRoute(c: Call, provider: String, action: String): Reply {
        if (provider !in setOf("google", "amazon")) notFound()
        return when ("${c.method} $action") {
            "GET products" -> {
                state.session(c.auth) ?: throw StubHttpError(401, null, "no Authorization header")
                val granting = c.query["granting"].orEmpty().flatMap { it.split(',') }.filter { it.isNotBlank() }
                val def = data.json("products.json")["packageDefinition"]!!.jsonObject
                if (granting.isEmpty()) return json(obj("packageDefinition" to def))
                fun grants(o: JsonElement) = o.jsonObject.strings("grantedEntitlementTags").any { it in granting }
                val groups = def["subscriptionGroups"]!!.jsonArray.map { g ->
                    g.jsonObject.with("tiers" to JsonArray(g.jsonObject["tiers"]!!.jsonArray.map { t ->
                        t.jsonObject.with("plans" to JsonArray(t.jsonObject["plans"]!!.jsonArray.filter(::grants)))
                    }.filter { it["plans"]!!.jsonArray.isNotEmpty() }))
                }.filter { it["tiers"]!!.jsonArray.isNotEmpty() }
                json(obj("packageDefinition" to obj("subscriptionGroups" to groups,
                    "oneTimePurchases" to def["oneTimePurchases"]!!.jsonArray.filter(::grants))))
            }
            "POST validate" -> { state.validate(state.requireUser(c.auth), provider, c.bodyObj); noContent() }
            "POST restore" -> {
                val user = state.requireUser(c.auth)
                c.bodyObj["purchases"]?.jsonArray?.forEach { state.validate(user, provider, it.jsonObject) }
                noContent()
            }
            else -> notFound()
        }
    }

    // ---- root: media, sign-in pages, test hooks ----

    private fun rootRoute(c: Call): Reply {
        val p = c.path
        return when (p[0]) {
            "media" -> when {
                p.size == 2 && p[1] == "video.mp4" -> Reply(200, StubMedia.video, "video/mp4")
                p.size == 2 && p[1] == "qr.png" -> Reply(200, QRCode(c.q("data") ?: notFound()).render().getBytes(), "image/png")
                p.size == 2 && p[1] == "video.mpd" -> Reply(200, StubMedia.manifest.toByteArray(), "application/dash+xml")
                p.size == 3 && p[1] == "subtitles" -> Reply(200, StubMedia.subtitles(p[2].removeSuffix(".vtt")).toByteArray(), "text/vtt")
                p.size == 4 && p[1] == "image" -> {
                    val (w, h) = p[3].removeSuffix(".png").split('x').map { it.toIntOrNull()?.coerceIn(1, 2000) ?: notFound() }
                    Reply(200, StubMedia.png(w, h, p[2].hashCode()), "image/png")
                }
                else -> notFound()
            }
            "activate" -> activatePage(c)
            "tve" -> tvePage(c)
            "share" -> html("<h1>${esc(catalog.find(p.getOrNull(1) ?: "")?.str("title") ?: notFound())}</h1>")
            "legal" -> html("<h1>Terms and conditions</h1><p>These are the stand-in terms.</p>")
            "_test" -> testRoute(c)
            else -> notFound()
        }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The second-screen page: enter the code shown on the TV and an account's e-mail and password. */
    private fun activatePage(c: Call): Reply {
        val code = c.form["code"] ?: c.q("code") ?: ""
        var message = ""
        if (c.method == "POST") {
            val email = c.form["email"] ?: ""
            val user = state.user(email)
            message = when {
                user == null || user.password != c.form["password"] -> "Wrong e-mail or password."
                state.completeSecondScreenCode(code, email) -> return html("<p id=\"result\">Done: the TV is signed in.</p>")
                else -> "Unknown or expired code."
            }
        }
        return html("<h1>Sign in your TV</h1><p id=\"message\">${esc(message)}</p><form method=\"post\" action=\"/activate\">" +
            "<input name=\"code\" value=\"${esc(code)}\" placeholder=\"Code\"><input name=\"email\" type=\"email\" placeholder=\"E-mail\">" +
            "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button type=\"submit\">Sign in</button></form>",
            if (message.isEmpty()) 200 else 400)
    }

    /**
     * The TV-provider portal. /tve/portal?mvpd=&code= (web flow) and /tve/activate (second screen, code typed in)
     * show a form; a good tveAccounts sign-in marks the code and redirects to /tve/done?one_status=success&code=.
     */
    private fun tvePage(c: Call): Reply {
        val page = c.path.getOrNull(1) ?: notFound()
        if (page == "done") return html("<p id=\"result\">Signed in with your TV provider. You can return to the app.</p>")
        if (page == "account") return html("<h1>Your TV provider account</h1>")
        if (page != "portal" && page != "activate") notFound()
        val code = c.form["code"] ?: c.q("code") ?: ""
        val mvpd = c.form["mvpd"] ?: c.q("mvpd") ?: state.tveCodes[code.uppercase()]?.mvpd ?: ""
        var message = ""
        if (c.method == "POST") {
            val username = c.form["username"] ?: ""
            message = when {
                !state.tveAccountValid(mvpd, username, c.form["password"] ?: "") -> "Wrong user name or password."
                state.tveCodes[code.uppercase()]?.takeIf { state.now() <= it.expiresAt } == null -> "Unknown or expired code."
                state.authorizeTveCode(code, username, mvpd) -> return redirect("${c.host}/tve/done?one_status=success&code=${code.uppercase()}")
                else -> "Unknown provider."
            }
        }
        val providers = state.mvpds().joinToString("") { m ->
            val id = esc(m.str("id") ?: ""); "<option value=\"$id\"${if (id == mvpd) " selected" else ""}>${esc(m.str("name") ?: id)}</option>"
        }
        return html("<h1>Sign in with your TV provider</h1><p id=\"message\">${esc(message)}</p><form method=\"post\" action=\"/tve/$page\">" +
            "<select name=\"mvpd\">$providers</select><input name=\"code\" value=\"${esc(code)}\" placeholder=\"Code\">" +
            "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\" placeholder=\"Password\">" +
            "<button type=\"submit\">Sign in</button></form>", if (message.isEmpty()) 200 else 400)
    }

    /**
     * Test hooks over HTTP: GET /_test/state (users, favourites, progress, codes, purchases...),
     * POST /_test/reset, POST /_test/second-screen/<code>?email= (mark the code used by that account),
     * POST /_test/tve/<code>?username=&mvpd=, POST /_test/expire-tokens, POST /_test/streams?max=,
     * POST /_test/fault?path=&status=&reason=&times=&method= (next matching requests fail; reason is sent as
     * X-Forbidden-Reason, or reason=access-restricted sends x-access-restricted: true).
     */
    private fun testRoute(c: Call): Reply {
        val p = c.path
        val ok = { b: Boolean -> if (b) noContent() else notFound() }
        return when ("${c.method} ${p.drop(1).firstOrNull()}") {
            "GET state" -> json(state.dump())
            "POST reset" -> { state.reset(); noContent() }
            "POST second-screen" -> ok(state.completeSecondScreenCode(p.getOrNull(2) ?: notFound(), c.q("email") ?: c.form["email"] ?: notFound()))
            "POST tve" -> ok(state.authorizeTveCode(p.getOrNull(2) ?: notFound(), c.q("username") ?: "viewer", c.q("mvpd")))
            "POST expire-tokens" -> { state.expireTokens(); noContent() }
            "POST streams" -> { state.maxStreamsPerUser = c.qInt("max", 0); noContent() }
            "POST fault" -> {
                val reason = c.q("reason")
                val headers = when (reason) { null -> emptyMap(); "access-restricted" -> mapOf("x-access-restricted" to "true"); else -> mapOf("X-Forbidden-Reason" to reason) }
                state.failNext(c.q("path") ?: notFound(), c.qInt("status", 500), headers, c.qInt("times", 1), c.q("method"))
                noContent()
            }
            else -> notFound()
        }
    }

    companion object {
        const val PATH_HASH = "v1"
        private val loopback: String = InetAddress.getLoopbackAddress().let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress }
        private val ROOT_ROUTES = setOf("media", "activate", "tve", "share", "legal", "_test")
        private val POSITION_KEYS = listOf("progress", "position", "positionSeconds", "seconds", "offset", "currentTime", "playheadPosition")

        private fun parseForm(s: String): Map<String, List<String>> =
            s.split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }.groupBy({ it.first }, { it.second })

        /** `main [port [dataDir]]`: serves until the process ends (port 0 = any free port, printed on start). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.getOrNull(0)?.toInt() ?: 0, StubData(args.getOrNull(1)?.let(::File))).start()
            println("stub server on ${server.hostUrl} (base URL template ${server.baseUrlTemplate})")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
