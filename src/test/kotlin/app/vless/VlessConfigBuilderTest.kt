/*
 * Tests VlessConfigBuilder by parsing its JSON output and walking it through small helpers: the
 * first outbound, its first vnext server, and the routing rules. The tests cover three input forms
 * (a raw link, base64 text and an HTTP fetch). They also cover reality, TLS and transport stream
 * settings, the address override, and the describe, resolve and rejection entry points.
 */
package app.vless

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class VlessConfigBuilderTest {
    private val id = "11111111-2222-3333-4444-555555555555"
    /**
     * The shared fixture is a reality link with a flow, a fragment name and the non-default port
     * 8443, which lets the port assertion tell it apart from 443.
     */
    private val link = "vless://$id@example.com:8443?type=tcp&security=reality&pbk=KEY&sid=ab&flow=xtls-rprx-vision#name"

    private fun config(input: String, overrideIp: String? = null) =
        JSONObject(VlessConfigBuilder.buildConfigFromSubscription(input, "127.0.0.1", overrideIp))

    /**
     * These helpers assume the proxy outbound sits at index 0 and the target server at vnext index
     * 0.
     */
    private fun JSONObject.proxy() = getJSONArray("outbounds").getJSONObject(0)
    private fun JSONObject.server() = proxy().getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
    private fun JSONObject.rules() = getJSONObject("routing").getJSONArray("rules").let { rules ->
        (0 until rules.length()).map { rules.getJSONObject(it) }
    }
    /**
     * This keeps only rules with a domain array and takes the first entry of each, so the result
     * follows rule order.
     */
    private fun JSONObject.directDomains() = rules().filter { it.has("domain") }.map { it.getJSONArray("domain").getString(0) }
    /**
     * Every transport and security case starts from the same example.com:443 link, so only the
     * query string varies.
     */
    private fun stream(query: String) = config("vless://$id@example.com:443?$query").proxy().getJSONObject("streamSettings")

    @Test
    fun linkBuildsOutboundInboundAndRouting() {
        val config = config(link)
        val server = config.server()
        assertEquals("example.com", server.getString("address"))
        assertEquals(8443, server.getInt("port"))
        val user = server.getJSONArray("users").getJSONObject(0)
        assertEquals(id, user.getString("id"))
        assertEquals("none", user.getString("encryption"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("127.0.0.1", inbound.getString("listen"))
        assertEquals(10808, inbound.getInt("port"))
        // The only expected domain rule matches the server host exactly, using the full: prefix.
        assertEquals(listOf("full:example.com"), config.directDomains())
        // The last rule is expected to send both tcp and udp to the proxy tag.
        val last = config.rules().last()
        assertEquals("proxy", last.getString("outboundTag"))
        assertEquals("tcp,udp", last.getString("network"))
    }

    @Test
    fun base64SubscriptionUsesFirstVlessLine() {
        // "???" encodes to "Pz8/" in the standard alphabet and "Pz8_" in the URL-safe one
        val text = "trojan://???@other.example:443\n$link\nvless://$id@second.example:443\n"
        // The MIME encoder wraps its output with CRLF every 76 characters, and this text is long
        // enough to wrap, so line-broken base64 is covered as well.
        val mime = Base64.getMimeEncoder().encodeToString(text.toByteArray())
        val urlSafe = Base64.getUrlEncoder().encodeToString(text.toByteArray())
        // This guard proves the two encodings really differ in alphabet, so both decoding paths
        // are exercised.
        assertTrue(mime.contains('/') && urlSafe.contains('_'))
        for (encoded in listOf(mime, urlSafe)) {
            assertEquals("example.com", config(encoded).server().getString("address"))
        }
    }

    @Test
    fun httpSubscriptionIsFetched() {
        // Port 0 lets the OS pick a free port, which is read back through server.address.port when
        // building the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The base64 body starts with a "# servers" comment line that has to be skipped before the
        // link is found.
        val bodies = mapOf(
            "/plain" to "$link\n",
            "/base64" to Base64.getEncoder().encodeToString("# servers\n$link\n".toByteArray()),
        )
        bodies.forEach { (path, body) ->
            server.createContext(path) { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        try {
            for (path in bodies.keys) {
                val config = config("http://localhost:${server.address.port}$path")
                assertEquals("example.com", config.server().getString("address"))
                // The fetched subscription host, localhost, is expected to come before the vless
                // host in the domain rules.
                assertEquals(listOf("full:localhost", "full:example.com"), config.directDomains())
            }
        } finally {
            // Stopping inside finally releases the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun realitySettings() {
        // Only the first short id is kept and it is cut to 16 characters: "0123456789abcdef0123"
        // becomes "0123456789abcdef". Also, fp=chrome is expected to come out as "randomized", and
        // %2F is decoded.
        val reality = stream("pbk=KEY&sid=0123456789abcdef0123,ff&fp=chrome&spx=%2Fspider&sni=sni.example")
        assertEquals("reality", reality.getString("security"))
        val settings = reality.getJSONObject("realitySettings")
        assertEquals("KEY", settings.getString("publicKey"))
        assertEquals("0123456789abcdef", settings.getString("shortId"))
        assertEquals("randomized", settings.getString("fingerprint"))
        assertEquals("/spider", settings.getString("spiderX"))
        assertEquals("sni.example", settings.getString("serverName"))
        // Supplying pbk turns security=tls into reality, and no tlsSettings are emitted in that
        // case.
        val fromTls = stream("security=tls&pbk=KEY&sid=ab")
        assertEquals("reality", fromTls.getString("security"))
        assertFalse(fromTls.has("tlsSettings"))
    }

    @Test
    fun tlsSettings() {
        // alpn is split on commas into an array, and JSONArray.toString escapes the slash, giving
        // "http\/1.1".
        val tls = stream("security=tls&alpn=h2,http/1.1&allowInsecure=true&fp=firefox").getJSONObject("tlsSettings")
        assertEquals("example.com", tls.getString("serverName"))
        assertEquals("[\"h2\",\"http\\/1.1\"]", tls.getJSONArray("alpn").toString())
        assertTrue(tls.getBoolean("allowInsecure"))
        assertEquals("firefox", tls.getString("fingerprint"))
        // With security=tls alone, the defaults are a chrome fingerprint and no alpn or
        // allowInsecure keys.
        val plain = stream("security=tls").getJSONObject("tlsSettings")
        assertEquals("chrome", plain.getString("fingerprint"))
        assertFalse(plain.has("allowInsecure") || plain.has("alpn"))
    }

    @Test
    fun transportSettings() {
        // For ws, the host parameter goes under headers.Host rather than a top-level host field.
        val ws = stream("type=ws&host=cdn.example&path=%2Fws").getJSONObject("wsSettings")
        assertEquals("/ws", ws.getString("path"))
        assertEquals("cdn.example", ws.getJSONObject("headers").getString("Host"))
        val grpc = stream("type=grpc&serviceName=svc&authority=auth.example").getJSONObject("grpcSettings")
        assertEquals("svc", grpc.getString("serviceName"))
        assertEquals("auth.example", grpc.getString("authority"))
        // A bare xhttp type is expected to default to mode auto and path /.
        val xhttp = stream("type=xhttp").getJSONObject("xhttpSettings")
        assertEquals("auto", xhttp.getString("mode"))
        assertEquals("/", xhttp.getString("path"))
        assertEquals("up.example", stream("type=httpupgrade&host=up.example").getJSONObject("httpupgradeSettings").getString("host"))
        // The decoded path becomes the first element of the request's path array.
        val header = stream("type=tcp&headerType=http&path=%2Findex").getJSONObject("tcpSettings").getJSONObject("header")
        assertEquals("http", header.getString("type"))
        assertEquals("/index", header.getJSONObject("request").getJSONArray("path").getString(0))
        // Plain tcp without headerType produces no tcpSettings at all.
        assertFalse(stream("type=tcp").has("tcpSettings"))
    }

    @Test
    fun addressOverrideIp() {
        // The override replaces the server address, and a matching /32 ip rule is expected, which
        // shows up with an escaped slash in the JSON text.
        val config = config(link, "203.0.113.7")
        assertEquals("203.0.113.7", config.server().getString("address"))
        assertTrue(config.rules().any { it.has("ip") && it.getJSONArray("ip").toString() == "[\"203.0.113.7\\/32\"]" })
    }

    @Test
    fun describeSubscription() {
        // A missing sni is shown as "-" in the summary.
        assertEquals(
            "host=example.com port=8443 net=tcp sec=reality flow=xtls-rprx-vision sni=-",
            VlessConfigBuilder.describeSubscription(link),
        )
        assertEquals("(no vless in subscription)", VlessConfigBuilder.describeSubscription("no link here"))
        // A link whose host:port is empty gets a different message from input that has no link at
        // all.
        assertEquals("(vless host:port missing)", VlessConfigBuilder.describeSubscription("vless://$id@#name"))
    }

    @Test
    fun resolveServerIpv4() {
        // The .invalid name never resolves, so this passes only if the address query parameter is
        // used. Literal IPs come back unchanged, and localhost resolves to 127.0.0.1.
        assertEquals("198.51.100.4", VlessConfigBuilder.resolveServerIpv4("vless://$id@host.invalid:443?address=198.51.100.4"))
        assertEquals("198.51.100.5", VlessConfigBuilder.resolveServerIpv4("vless://$id@198.51.100.5:443"))
        assertEquals("127.0.0.1", VlessConfigBuilder.resolveServerIpv4("vless://$id@localhost:443"))
        assertNull(VlessConfigBuilder.resolveServerIpv4("no link here"))
    }

    @Test
    fun rejectedInput() {
        val noLink = assertThrows(IllegalArgumentException::class.java) { config("no link here") }
        assertEquals("Не удалось извлечь vless ссылку", noLink.message)
        // A link without an @ separator is rejected with the format message rather than the
        // extraction message.
        val noAt = assertThrows(IllegalArgumentException::class.java) { config("vless://example.com:443") }
        assertEquals("Неверный формат vless", noAt.message)
    }
}
