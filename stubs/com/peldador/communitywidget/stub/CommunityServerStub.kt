/*
 * Every request under /api/mobile/ is logged in calls and routed by its last path segment to
 * handle, which runs while holding the stub's own monitor, the same lock registerLinkCode takes,
 * so the token and user maps change one request at a time. exchange_link_code.php and refresh.php
 * need no bearer and each gives a new token pair; refresh also drops the old access token. Every
 * other endpoint answers 401 unless the bearer names a session that has not expired. A user's
 * state is made at first sign-in with the base characters and kept across later sessions. Each
 * reward can be claimed again one day after its last claim and adds one case; opening a case
 * spends it only when an unowned character or effect is left to win.
 */
package com.peldador.communitywidget.stub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the community server that ApiClient calls, which can't be had here: a small
 * working replacement on the JDK's HTTP server, on a loopback port, with the endpoints ApiClient
 * names. Link codes are registered by the starter and exchanged once for tokens; access tokens
 * expire after [accessTtlMillis]. Characters, effects and rarities come from the app's catalog.
 * Point the app at it with the system property communitywidget.apiBase = [baseUrl].
 */
class CommunityServerStub(
    private val accessTtlMillis: Long = 3_600_000,
    catalogFile: File = File("src/main/assets/guest_case_catalog.json"),
) {
    private class Session(val user: String, val access: String, val refresh: String, val expiresAt: Long)

    private class User(val characters: MutableList<String>) {
        val cases = mutableMapOf("classic" to 0, "legendary" to 0, "effects" to 0)
        val effects = mutableListOf<String>()
        val favorites = mutableSetOf<String>()
        val colors = mutableMapOf<String, JSONObject>()
        val lastClaimAt = mutableMapOf<String, Long>()
    }

    private val catalog = JSONObject(catalogFile.readText())
    private val rarities = LinkedHashMap<String, String>()
    private val excluded = mutableSetOf<String>()
    private val effects = catalog.getJSONArray("effects").let { a -> List(a.length()) { a.getString(it) } }
    private val baseCharacters = catalog.getJSONArray("guest_base_characters").let { a -> List(a.length()) { a.getString(it) } }
    private val linkCodes = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Session>()
    private val users = mutableMapOf<String, User>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The endpoint names called so far, in order. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        val chars = catalog.getJSONArray("characters")
        for (i in 0 until chars.length()) {
            val c = chars.getJSONObject(i)
            rarities[c.getString("slug")] = c.getString("rarity")
            if (c.optBoolean("excluded")) excluded += c.getString("slug")
        }
        server.createContext("/api/mobile/") { exchange ->
            val endpoint = exchange.requestURI.path.substringAfterLast('/')
            calls += endpoint
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (status, reply) = synchronized(this) { handle(endpoint, JSONObject(body), bearer) }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Lets [code] (16 hex digits) be exchanged once for tokens of [username]. */
    @Synchronized
    fun registerLinkCode(code: String, username: String) {
        linkCodes[code.lowercase()] = username
    }

    private fun handle(endpoint: String, req: JSONObject, bearer: String?): Pair<Int, JSONObject> {
        when (endpoint) {
            "exchange_link_code.php" -> {
                val user = linkCodes.remove(req.optString("code")) ?: return 400 to fail("Invalid or used code")
                return 200 to ok(newSession(user))
            }
            "refresh.php" -> {
                val old = sessions.values.find { it.refresh == req.optString("refresh_token") }
                    ?: return 401 to fail("Invalid refresh token")
                sessions.remove(old.access)
                return 200 to ok(newSession(old.user))
            }
        }
        val session = sessions[bearer]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: return 401 to fail("Unauthorized")
        val user = users.getValue(session.user)
        return when (endpoint) {
            "revoke.php" -> {
                sessions.remove(session.access)
                200 to ok(JSONObject())
            }
            "get_available_rewards.php" ->
                200 to ok(JSONObject().put("rewards", JSONArray(REWARDS.keys.map { rewardCard(user, it) })))
            "claim_reward.php" -> claim(user, req.optString("reward_type"))
            "get_case_inventory.php" -> 200 to ok(JSONObject().put("totals", JSONObject(user.cases as Map<*, *>)))
            "open_case.php" -> openCase(user, req.optString("case_type"))
            "get_character_rarities.php" -> 200 to ok(JSONObject().put("rarities", JSONObject(rarities as Map<*, *>)))
            "toggle_favorite_character.php" -> {
                val character = req.optString("character")
                val favorite = character !in user.favorites
                if (favorite) user.favorites += character else user.favorites -= character
                200 to ok(JSONObject().put("character", character).put("favorite", favorite))
            }
            "update_color_settings.php" -> {
                val character = req.optString("character")
                if (character.isEmpty() || req.optInt("hue", -1) !in 0..360 ||
                    req.optInt("contrast", -1) !in 100..150 || req.optInt("saturation", -1) !in 0..200
                ) return 400 to fail("Invalid color values")
                val saved = JSONObject().put("character", character).put("hue", req.getInt("hue"))
                    .put("contrast", req.getInt("contrast")).put("saturation", req.getInt("saturation"))
                user.colors[character] = saved
                200 to ok(saved)
            }
            else -> 404 to fail("Unknown endpoint")
        }
    }

    private fun newSession(username: String): JSONObject {
        users.getOrPut(username) { User(baseCharacters.toMutableList()) }
        val session = Session(username, token(), token(), System.currentTimeMillis() + accessTtlMillis)
        sessions[session.access] = session
        return JSONObject().put("twitch_username", username)
            .put("access_token", session.access).put("refresh_token", session.refresh)
    }

    private fun cooldownLeftMillis(user: User, rewardType: String): Long {
        val last = user.lastClaimAt[rewardType] ?: return 0
        return (last + COOLDOWN_MILLIS - System.currentTimeMillis()).coerceAtLeast(0)
    }

    private fun rewardCard(user: User, type: String): JSONObject {
        val waitMillis = cooldownLeftMillis(user, type)
        val days = ((waitMillis + DAY_MILLIS - 1) / DAY_MILLIS).toInt()
        return JSONObject().put("type", type)
            .put("name", if (type == "case_x1") "x1 Case" else "x1 Effects case")
            .put("available", days == 0).put("claimable", days == 0)
            .put("status", if (days == 0) "claimable" else "cooldown")
            .put("description", if (days == 0) "Free drop" else "$days day" + (if (days > 1) "s" else "") + " remaining")
            .put("days_remaining", if (days == 0) JSONObject.NULL else days)
    }

    private fun claim(user: User, rewardType: String): Pair<Int, JSONObject> {
        val caseType = REWARDS[rewardType] ?: return 400 to fail("Unknown reward")
        if (cooldownLeftMillis(user, rewardType) > 0) return 400 to fail("Reward not available")
        user.lastClaimAt[rewardType] = System.currentTimeMillis()
        user.cases[caseType] = user.cases.getValue(caseType) + 1
        return 200 to ok(JSONObject().put("amount", 1).put("case_type", caseType))
    }

    private fun openCase(user: User, caseType: String): Pair<Int, JSONObject> {
        val left = user.cases[caseType] ?: return 400 to fail("Invalid case type")
        if (left <= 0) return 400 to fail("No cases left to open")
        val pool = when (caseType) {
            "effects" -> effects - user.effects.toSet()
            else -> rarities.keys.filter {
                it !in excluded && it !in user.characters && (caseType == "classic" || rarities[it] == "legendary")
            }
        }
        val data = JSONObject().put("caseType", caseType).put("alreadyAllOwned", pool.isEmpty())
        if (pool.isNotEmpty()) {
            val slug = pool.random()
            user.cases[caseType] = left - 1
            if (caseType == "effects") user.effects += slug else user.characters += slug
            data.put("winner", JSONObject().put("slug", slug).put("rarity", rarities[slug] ?: "effect"))
        }
        return 200 to ok(data.put("totals", JSONObject(user.cases as Map<*, *>)))
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun ok(data: JSONObject) = JSONObject().put("success", true).put("data", data)

    private fun fail(error: String) = JSONObject().put("success", false).put("error", error)

    private companion object {
        const val DAY_MILLIS = 86_400_000L
        const val COOLDOWN_MILLIS = DAY_MILLIS
        val REWARDS = mapOf("case_x1" to "classic", "case_effects_x1" to "effects")
    }
}
