package stub.server

import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** An error reply: [status], with X-Forbidden-Reason [reason] when given. */
class StubHttpError(val status: Int, val reason: String? = null, message: String = "") : Exception(message)

/**
 * Everything the stand-in backend remembers, in memory. Public members are the test's view of it; all of them
 * lock this object, as the request handlers do.
 */
class StubState(private val users0: JsonObject, private val products: () -> JsonObject) {
    class User(
        val id: String,
        var email: String,
        var password: String,
        val attributes: MutableMap<String, JsonElement> = LinkedHashMap(),
        var preferences: JsonObject = JsonObject(emptyMap()),
        /** item id to the type the app sent, in the order added */
        val favourites: LinkedHashMap<String, String> = LinkedHashMap(),
        /** item id to progress, the last watched last */
        val progress: LinkedHashMap<String, Progress> = LinkedHashMap(),
        val entitlementTags: MutableSet<String> = LinkedHashSet(),
        var canDownloadVideos: Boolean = false,
        val subscriptions: MutableList<JsonObject> = ArrayList(),
        val mvpd: JsonObject? = null,
    ) {
        /** Sent as preferences.prompt, which makes the app ask for personalisation preferences. */
        var promptPreferences = false
        val authType get() = if (mvpd != null) "tve" else "standard"
    }

    class Progress(val itemId: String, val objectType: String, var seconds: Int, var percentage: Int, var finished: Boolean, var date: Long)

    class Session(val token: String, var refreshToken: String, val userId: String?, var expiresAt: Long)

    class SecondScreenCode(val code: String, val createdBy: String, val expiresAt: Long) {
        var status = "PENDING_SECOND_SCREEN_ACTION"
        var userId: String? = null
        var session: Session? = null
    }

    /** A TV-provider sign-in in progress. [kind] is "redirect" or "second-screen". */
    class TveCode(val code: String, var mvpd: String?, val kind: String, val expiresAt: Long) {
        var userId: String? = null
    }

    class Purchase(val token: String, val provider: String, val productId: String, val userId: String, val kind: String)

    class Fault(val pathContains: String, val method: String?, val status: Int, val headers: Map<String, String>, var times: Int)

    /** Lifetime of access tokens handed out from now on. */
    @Volatile var accessTokenTtlMillis = 60 * 60 * 1000L
    /** Lifetime of second-screen and TV-provider codes. */
    @Volatile var codeTtlMillis = 10 * 60 * 1000L
    /** Concurrent playbacks allowed per signed-in user (0 = no limit); one more gives 403 device-concurrency. */
    @Volatile var maxStreamsPerUser = 0
    /** Clock, so a test can move time on. */
    @Volatile var now: () -> Long = System::currentTimeMillis

    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    val secondScreenCodes = LinkedHashMap<String, SecondScreenCode>()
    val tveCodes = LinkedHashMap<String, TveCode>()
    val purchases = LinkedHashMap<String, Purchase>()
    /** E-mail addresses a password reset was asked for. */
    val passwordResets = ArrayList<String>()
    /** Bodies received on playback beacon and interrupt URLs and the analytics endpoint, oldest first. */
    val beacons = ArrayList<JsonElement>()
    val events = ArrayList<JsonElement>()
    /** user id to open playback sessions */
    val streams = LinkedHashMap<String, MutableSet<String>>()
    val faults = ArrayList<Fault>()

    private val random = SecureRandom()

    init { reset() }

    @Synchronized fun reset() {
        users.clear(); sessions.clear(); secondScreenCodes.clear(); tveCodes.clear(); purchases.clear()
        passwordResets.clear(); beacons.clear(); events.clear(); streams.clear(); faults.clear()
        users0["users"]?.jsonArray?.forEach { e ->
            val u = e.jsonObject
            val user = User(u.str("id")!!, u.str("email")!!, u.str("password")!!)
            u["attributes"].obj()?.let { user.attributes.putAll(it) }
            user.entitlementTags += u.strings("grantedEntitlementTags")
            user.canDownloadVideos = u["canDownloadVideos"]?.toString() == "true"
            users[user.id] = user
        }
    }

    // ---- test controls ----

    @Synchronized fun user(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    @Synchronized fun latestSecondScreenCode(): String? = secondScreenCodes.keys.lastOrNull()

    /** Marks [code] as used by the account [email] from another client; the app's next poll completes. */
    @Synchronized fun completeSecondScreenCode(code: String, email: String): Boolean {
        val entry = secondScreenCodes[code.uppercase()] ?: return false
        val user = user(email) ?: return false
        if (entry.status != "PENDING_SECOND_SCREEN_ACTION" || now() > entry.expiresAt) return false
        entry.status = "FLOW_COMPLETED"
        entry.userId = user.id
        return true
    }

    @Synchronized fun cancelSecondScreenCode(code: String): Boolean =
        secondScreenCodes[code.uppercase()]?.let { it.status = "CANCELED"; true } ?: false

    @Synchronized fun latestTveCode(): String? = tveCodes.keys.lastOrNull()

    /** Signs [code] in at the TV-provider portal as [username] of [mvpd] (default: the code's provider). */
    @Synchronized fun authorizeTveCode(code: String, username: String, mvpd: String? = null): Boolean {
        val entry = tveCodes[code.uppercase()] ?: return false
        val provider = mvpd ?: entry.mvpd ?: return false
        val mvpdJson = mvpds().firstOrNull { it.str("id") == provider } ?: return false
        entry.mvpd = provider
        val id = "tve-$provider-$username"
        val user = users.getOrPut(id) { User(id, "", "", mvpd = JsonObject(mvpdJson.filterKeys { it in setOf("id", "name", "logoUrl") })) }
        val account = users0["tveAccounts"]?.jsonArray?.map { it.jsonObject }
            ?.firstOrNull { it.str("mvpd") == provider && it.str("username") == username }
        user.entitlementTags += account?.strings("grantedEntitlementTags") ?: emptyList()
        entry.userId = user.id
        return true
    }

    /** Checks a TV-provider account of tveAccounts in users.json. */
    @Synchronized fun tveAccountValid(mvpd: String, username: String, password: String): Boolean =
        users0["tveAccounts"]?.jsonArray?.map { it.jsonObject }
            ?.any { it.str("mvpd") == mvpd && it.str("username") == username && it.str("password") == password } ?: false

    /** The next [times] requests whose path contains [pathContains] (and method, if given) get [status] and [headers]. */
    @Synchronized fun failNext(pathContains: String, status: Int, headers: Map<String, String> = emptyMap(), times: Int = 1, method: String? = null) {
        faults += Fault(pathContains, method, status, headers, times)
    }

    /** Makes every access token handed out so far expired. */
    @Synchronized fun expireTokens() { sessions.values.forEach { it.expiresAt = 0 } }

    // ---- used by the handlers ----

    internal var mvpds: () -> List<JsonObject> = { emptyList() }

    @Synchronized internal fun takeFault(method: String, path: String): Fault? =
        faults.firstOrNull { path.contains(it.pathContains) && (it.method == null || it.method.equals(method, true)) }
            ?.also { if (--it.times <= 0) faults.remove(it) }

    private fun randomCode(length: Int): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    internal fun newSession(userId: String?): Session {
        val s = Session("at-" + UUID.randomUUID(), if (userId == null) "" else "rt-" + UUID.randomUUID(), userId, now() + accessTokenTtlMillis)
        sessions[s.token] = s
        return s
    }

    internal fun authResponse(s: Session): JsonObject {
        val user = s.userId?.let { users[it] }
        return obj(
            "token" to s.token,
            "refreshToken" to s.refreshToken,
            "expiration" to utc(s.expiresAt),
            "principal" to obj("userId" to (s.userId ?: ""), "mvpd" to (user?.mvpd ?: JsonNull)),
            "preferences" to obj("prompt" to (user?.promptPreferences ?: false)),
        )
    }

    /** The session of "Bearer <token>": null without a header; 403 authentication if unknown or expired. */
    internal fun session(authorization: String?): Session? {
        val token = authorization?.trim()?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        val s = sessions[token] ?: throw StubHttpError(403, "authentication", "unknown token")
        if (now() >= s.expiresAt) throw StubHttpError(403, "authentication", "token expired")
        return s
    }

    /** The signed-in user of the header: 401 without one, 403 authentication for anonymous or bad tokens. */
    internal fun requireUser(authorization: String?): User {
        val s = session(authorization) ?: throw StubHttpError(401, null, "no Authorization header")
        return s.userId?.let { users[it] } ?: throw StubHttpError(403, "authentication", "not signed in")
    }

    internal fun login(email: String, password: String): Session? =
        user(email)?.takeIf { it.password == password }?.let { newSession(it.id) }

    internal fun register(email: String, password: String, attributes: Map<String, JsonElement>): Session {
        if (user(email) != null) throw StubHttpError(409, null, "e-mail already registered")
        val user = User("user-" + UUID.randomUUID().toString().take(8), email, password)
        user.attributes.putAll(attributes)
        users[user.id] = user
        return newSession(user.id)
    }

    internal fun refresh(refreshToken: String): Session {
        val old = sessions.values.firstOrNull { it.refreshToken.isNotEmpty() && it.refreshToken == refreshToken }
            ?: throw StubHttpError(403, "authentication", "unknown refresh token")
        // The old access token stays valid until it expires, so calls already under way do not fail.
        old.refreshToken = ""
        return newSession(old.userId)
    }

    internal fun logout(authorization: String?) {
        val token = authorization?.trim()?.removePrefix("Bearer")?.trim() ?: return
        sessions.remove(token)
    }

    internal fun deleteUser(user: User) {
        if (purchases.values.any { it.userId == user.id && it.kind == "subscription" }) {
            throw StubHttpError(412, null, "cancel the store subscription first")
        }
        users.remove(user.id)
        sessions.values.removeIf { it.userId == user.id }
        streams.remove(user.id)
    }

    internal fun newSecondScreenCode(createdBy: Session): SecondScreenCode {
        var code: String
        do code = randomCode(6) while (secondScreenCodes.containsKey(code))
        return SecondScreenCode(code, createdBy.token, now() + codeTtlMillis).also { secondScreenCodes[code] = it }
    }

    internal fun secondScreenStatus(code: String): SecondScreenCode {
        val entry = secondScreenCodes[code.uppercase()] ?: throw StubHttpError(404, null, "unknown code")
        if (entry.status == "PENDING_SECOND_SCREEN_ACTION" && now() > entry.expiresAt) entry.status = "EXPIRED"
        if (entry.status == "FLOW_COMPLETED" && entry.session == null) entry.session = newSession(entry.userId)
        return entry
    }

    internal fun newTveCode(mvpd: String?, kind: String): TveCode {
        var code: String
        do code = randomCode(8) while (tveCodes.containsKey(code))
        return TveCode(code, mvpd, kind, now() + codeTtlMillis).also { tveCodes[code] = it }
    }

    internal fun profile(user: User, session: Session): JsonObject {
        val entitlements = obj(
            "subscriptions" to user.subscriptions,
            "canDownloadVideos" to user.canDownloadVideos,
            "grantedEntitlementTags" to user.entitlementTags.toList(),
        )
        val attributes = LinkedHashMap<String, JsonElement>(user.attributes)
        if (user.email.isNotEmpty()) attributes["email"] = json(user.email)
        return obj(
            "userId" to user.id,
            "profile" to obj(
                "attributes" to JsonObject(attributes),
                "preferences" to user.preferences,
                "device" to obj("location" to obj("countryCode" to "US", "regionCode" to "", "metroCode" to "")),
            ),
            "authentication" to obj("type" to user.authType, "expiration" to utc(session.expiresAt)),
            "entitlements" to entitlements,
            "subscriptions" to user.subscriptions,
        )
    }

    /** Finished as the app counts it: at or past the item's [end] marker. */
    internal fun recordProgress(user: User, itemId: String, objectType: String, seconds: Int, duration: Int, end: Int) {
        val p = user.progress.remove(itemId) ?: Progress(itemId, objectType, 0, 0, false, now())
        p.seconds = seconds.coerceAtLeast(0)
        p.percentage = if (duration > 0) (p.seconds * 100 / duration).coerceIn(0, 100) else 0
        p.finished = duration > 0 && p.seconds >= end
        p.date = now()
        user.progress[itemId] = p
    }

    internal fun progressJson(p: Progress): JsonObject = obj(
        "date" to utc(p.date),
        "progress" to obj("percentage" to p.percentage, "seconds" to p.seconds, "finished" to p.finished),
    )

    /**
     * Checks a store receipt against products.json and grants what it buys. Google bodies are
     * {"purchaseType", "receipt": {"productId", "purchaseToken", ...}}; Amazon bodies {"amazonUserId", "receiptId"}
     * with the bought SKU as "sku" (or "productId"/"termSku"). 412 if the receipt names no known product or no
     * token; 409 if the token was already used by another account.
     */
    internal fun validate(user: User, provider: String, body: JsonObject) {
        val receipt = body["receipt"].obj() ?: body
        val productId = receipt.str("productId") ?: receipt.strings("productIds").firstOrNull()
            ?: receipt.str("sku") ?: receipt.str("termSku")
        val token = receipt.str("purchaseToken") ?: receipt.str("receiptId") ?: body.str("receiptId")
        if (productId.isNullOrEmpty() || token.isNullOrEmpty()) throw StubHttpError(412, null, "receipt without product or token")
        val def = products()["packageDefinition"].obj() ?: throw StubHttpError(412)
        fun storeId(o: JsonObject) = if (provider == "amazon") o["amazon"].obj()?.let { it.str("termSku") ?: it.str("productSku") } else o["google"].obj()?.str("productIdentifier")
        var granted: JsonObject? = null
        var kind = "product"
        var groupId = ""
        for (group in def["subscriptionGroups"]?.jsonArray ?: emptyList()) for (tier in group.jsonObject["tiers"]?.jsonArray ?: emptyList()) {
            for (plan in tier.jsonObject["plans"]?.jsonArray ?: emptyList()) {
                if (storeId(plan.jsonObject) == productId) { granted = plan.jsonObject; kind = "subscription"; groupId = group.jsonObject.str("id") ?: "" }
            }
        }
        if (granted == null) granted = def["oneTimePurchases"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { storeId(it) == productId }
        if (granted == null) throw StubHttpError(412, null, "unknown product $productId")
        val existing = purchases[token]
        if (existing != null && existing.userId != user.id) throw StubHttpError(409, null, "purchase belongs to another account")
        purchases[token] = Purchase(token, provider, productId, user.id, kind)
        user.entitlementTags += granted.strings("grantedEntitlementTags")
        if (kind == "subscription") {
            user.canDownloadVideos = true
            if (user.subscriptions.none { it.str("id") == granted.str("id") }) {
                val details = obj("productId" to productId)
                user.subscriptions += obj(
                    "id" to granted.str("id"), "label" to granted.str("name"),
                    "purchaseMethod" to if (provider == "amazon") "IAP_AMAZON" else "IAP_GOOGLE",
                    "subscriptionGroupId" to groupId,
                    (if (provider == "amazon") "amazonProductDetails" else "googleProductDetails") to details,
                )
            }
        }
    }

    /** Opens a playback session for [user]; 403 device-concurrency over [maxStreamsPerUser]. */
    internal fun openStream(user: User?): String {
        val id = UUID.randomUUID().toString().take(8)
        if (user != null) {
            val open = streams.getOrPut(user.id) { LinkedHashSet() }
            if (maxStreamsPerUser > 0 && open.size >= maxStreamsPerUser) throw StubHttpError(403, "device-concurrency", "too many streams")
            open += id
        }
        return id
    }

    internal fun closeStream(user: User?, id: String?) { if (user != null && id != null) streams[user.id]?.remove(id) }

    /** State for GET /_test/state. */
    @Synchronized fun dump(): JsonObject = obj(
        "users" to users.values.map { u ->
            obj("id" to u.id, "email" to u.email, "favourites" to u.favourites, "preferences" to u.preferences,
                "progress" to u.progress.values.map { obj("itemId" to it.itemId, "seconds" to it.seconds, "percentage" to it.percentage, "finished" to it.finished) },
                "entitlementTags" to u.entitlementTags.toList(), "subscriptions" to u.subscriptions, "mvpd" to u.mvpd)
        },
        "sessions" to sessions.values.map { obj("token" to it.token, "userId" to it.userId, "expiresAt" to it.expiresAt) },
        "secondScreenCodes" to secondScreenCodes.values.map { obj("code" to it.code, "status" to it.status, "userId" to it.userId) },
        "tveCodes" to tveCodes.values.map { obj("code" to it.code, "mvpd" to it.mvpd, "kind" to it.kind, "userId" to it.userId) },
        "purchases" to purchases.values.map { obj("token" to it.token, "provider" to it.provider, "productId" to it.productId, "userId" to it.userId, "kind" to it.kind) },
        "passwordResets" to passwordResets,
        "beacons" to beacons.size,
        "events" to events.size,
        "streams" to streams.mapValues { it.value.toList() },
    )
}
