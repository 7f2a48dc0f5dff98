/*
 * Turns a VLESS share link, or a subscription that yields one, into a pretty-printed JSON proxy
 * configuration; the subscription can be a raw link, an HTTP(S) URL that is fetched, or a base64
 * blob. buildConfigFromSubscription resolves the input through extractVlessLink, and
 * buildConfigFromLink parses the user id, host, port and query parameters. It then assembles one
 * SOCKS inbound, proxy/direct/block outbounds and the routing rules, and hands the transport and
 * security blocks to buildStreamSettings and buildTlsSettings. describeSubscription and
 * resolveServerIpv4 reuse the same extraction and parsing helpers to produce a one-line summary
 * and an IPv4 lookup. The object keeps no mutable state; the SOCKS port constant is all that is
 * shared.
 */
package app.vless

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object VlessConfigBuilder {
    /**
     * The inbound always listens on this port, and getSocksPort exposes it so callers connect to
     * the same port the generated config uses.
     */
    private const val SOCKS_PORT = 10808

    /**
     * For an http(s) input this is a blocking network call. A failed fetch, a failed decode or a
     * missing link all end in the IllegalArgumentException below, because the helpers return null
     * instead of throwing.
     */
    fun buildConfigFromSubscription(
        subscriptionInput: String,
        socksListenHost: String,
        addressOverrideIp: String?,
    ): String {
        val link = extractVlessLink(subscriptionInput)
            ?: throw IllegalArgumentException("Не удалось извлечь vless ссылку")

        // The trimmed raw input is passed as subscriptionUrl so that, when it is an http(s) URL,
        // its host gets a direct routing rule and fetching the subscription does not depend on the
        // proxy.
        return buildConfigFromLink(link, socksListenHost, addressOverrideIp, subscriptionInput.trim())
    }

    fun buildConfigFromLink(
        link: String,
        socksListenHost: String,
        addressOverrideIp: String?,
        subscriptionUrl: String,
    ): String {
        val withoutScheme = link.removePrefix("vless://")
        val atIndex = withoutScheme.indexOf('@')
        if (atIndex < 0) {
            throw IllegalArgumentException("Неверный формат vless")
        }

        val userInfo = withoutScheme.substring(0, atIndex)
        val hostAndQuery = withoutScheme.substring(atIndex + 1).substringBefore('#')
        val queryIndex = hostAndQuery.indexOf('?')
        val hostPart = if (queryIndex >= 0) hostAndQuery.substring(0, queryIndex) else hostAndQuery
        val queryPart = if (queryIndex >= 0) hostAndQuery.substring(queryIndex + 1) else ""

        val (address, portText) = parseHostPort(hostPart)
        // A missing or non-numeric port, such as "" from "host:", falls back to 443.
        val port = portText.toIntOrNull() ?: 443
        val id = userInfo.trim()

        // Pairs with no '=' or an empty key are dropped, and only values are URL-decoded, so '+'
        // in a value becomes a space. If a key repeats, toMap keeps the last value.
        val queryParams = queryPart.split("&").mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq > 0) {
                pair.substring(0, eq) to java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            } else {
                null
            }
        }.toMap()

        // The short and long parameter names are both accepted; when both are present the short
        // one wins.
        val publicKey = queryParams["pbk"] ?: queryParams["publicKey"] ?: ""
        val shortIdRaw = (queryParams["sid"] ?: queryParams["shortId"] ?: "").trim()
        // Keep only the first short id, capped at 16 hex characters
        val shortIdFirst = if (shortIdRaw.contains(",")) shortIdRaw.split(",").first().trim() else shortIdRaw
        // Examples: "ab12,cd34" becomes "ab12"; a 20-character hex id keeps its first 16
        // characters; a long value containing non-hex characters is kept unchanged.
        val shortId = if (shortIdFirst.length > 16 && shortIdFirst.matches(Regex("^[0-9a-fA-F]+$"))) {
            shortIdFirst.substring(0, 16)
        } else {
            shortIdFirst
        }
        // A missing security parameter defaults to reality. A link that says tls but carries both
        // a public key and a short id is treated as reality, because only the reality block uses
        // those two values.
        var security = queryParams["security"] ?: "reality"
        if (publicKey.isNotEmpty() && shortId.isNotEmpty() && security == "tls") {
            security = "reality"
        }
        var fingerprint = queryParams["fp"]?.trim()
            ?: queryParams["fingerprint"]?.trim()
            ?: ""
        val fpLower = fingerprint.lowercase()
        // REALITY replaces an empty or common browser fingerprint with a randomized one
        if (security == "reality") {
            // The check uses the lowercase copy, so "Chrome" is replaced too. Any other explicit
            // value, such as "safari", is kept.
            if (fingerprint.isEmpty() ||
                fpLower == "chrome" ||
                fpLower == "firefox" ||
                fpLower == "edge" ||
                fpLower == "android"
            ) {
                fingerprint = "randomized"
            }
        } else if (fingerprint.isEmpty()) {
            // Non-REALITY links with no fingerprint get "chrome"; an explicit value is passed
            // through unchanged.
            fingerprint = "chrome"
        }
        // SNI falls back to the host written in the link, never to the override IP, so the
        // TLS/REALITY handshake still names the real server.
        val serverName = queryParams["sni"] ?: queryParams["serverName"] ?: address
        val type = queryParams["type"] ?: "tcp"
        val flow = queryParams["flow"] ?: ""

        // The override changes only the address that is dialed. serverName and the direct-domain
        // rule below still use the original host.
        val outboundAddress = if (addressOverrideIp.isNullOrBlank()) address else addressOverrideIp

        val outbound = JSONObject().apply {
            put("protocol", "vless")
            put("tag", "proxy")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().put(
                    JSONObject().apply {
                        put("address", outboundAddress)
                        put("port", port)
                        put("users", JSONArray().put(
                            JSONObject().apply {
                                put("id", id)
                                put("encryption", queryParams["encryption"] ?: "none")
                                // The flow field is left out entirely when it is empty, not
                                // written as an empty string.
                                if (flow.isNotEmpty()) {
                                    put("flow", flow)
                                }
                            },
                        ))
                    },
                ))
            })
            put("streamSettings", buildStreamSettings(type, security, serverName, fingerprint, publicKey, shortId, queryParams))
        }

        val config = JSONObject().apply {
            put("log", JSONObject().apply {
                put("loglevel", "info")
                put("dnsLog", true)
            })
            put("dns", JSONObject().apply {
                // Lookups go to the two listed resolvers and ask for IPv4 records only.
                put("servers", JSONArray().put("8.8.8.8").put("1.1.1.1"))
                put("queryStrategy", "UseIPv4")
            })
            // A single SOCKS inbound on socksListenHost with UDP relaying enabled. HTTP sniffing
            // lets the destination be taken from the request instead of the raw address.
            put("inbounds", JSONArray().put(
                JSONObject().apply {
                    put("tag", "socks-in")
                    put("listen", socksListenHost)
                    put("port", SOCKS_PORT)
                    put("protocol", "socks")
                    put("settings", JSONObject().apply {
                        put("udp", true)
                    })
                    put("sniffing", JSONObject().apply {
                        put("enabled", true)
                        put("destOverride", JSONArray().put("http"))
                    })
                },
            ))
            // The outbound tags "proxy", "direct" and "block" are the names that the routing rules
            // below refer to.
            put("outbounds", JSONArray().apply {
                put(outbound)
                put(JSONObject().apply {
                    put("protocol", "freedom")
                    put("tag", "direct")
                })
                put(JSONObject().apply {
                    put("protocol", "blackhole")
                    put("tag", "block")
                })
            })
            put("routing", JSONObject().apply {
                put("domainStrategy", "AsIs")
                // Rules are listed in priority order: block UDP 443, local ranges direct,
                // resolvers direct, the subscription and server domains direct, the override IP
                // direct, then everything else through the proxy.
                put("rules", JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "field")
                        // UDP to port 443, which carries QUIC, goes to the blackhole, so such
                        // traffic cannot leave over UDP through this config.
                        put("network", "udp")
                        put("port", "443")
                        put("outboundTag", "block")
                    })
                    put(JSONObject().apply {
                        put("type", "field")
                        put("outboundTag", "direct")
                        // Private, loopback, shared-address (100.64/10) and link-local ranges
                        // bypass the proxy.
                        put("ip", JSONArray().apply {
                            put("10.0.0.0/8")
                            put("172.16.0.0/12")
                            put("192.168.0.0/16")
                            put("127.0.0.0/8")
                            put("100.64.0.0/10")
                            put("169.254.0.0/16")
                        })
                    })
                    // For each listed resolver address, plain DNS on UDP 53 and DNS-over-TLS on
                    // TCP 853 go direct. That makes two rules per address, sixteen in total.
                    listOf(
                        "1.1.1.1",
                        "1.0.0.1",
                        "8.8.8.8",
                        "8.8.4.4",
                        "9.9.9.9",
                        "149.112.112.112",
                        "223.5.5.5",
                        "223.6.6.6",
                    ).forEach { dns ->
                        put(JSONObject().apply {
                            put("type", "field")
                            put("outboundTag", "direct")
                            put("network", "udp")
                            put("port", "53")
                            put("ip", JSONArray().put("$dns/32"))
                        })
                        put(JSONObject().apply {
                            put("type", "field")
                            put("outboundTag", "direct")
                            put("network", "tcp")
                            put("port", "853")
                            put("ip", JSONArray().put("$dns/32"))
                        })
                    }
                    // Shared set that stops the same domain from getting two rules, e.g. when the
                    // subscription host and the server host are identical.
                    val directDomains = LinkedHashSet<String>()
                    getDomainFromUrl(subscriptionUrl)?.let { subDomain ->
                        addDirectDomainRule(directDomains, this, subDomain)
                    }
                    // An IPv4 server address needs no domain rule; the IP rule below covers the
                    // override case.
                    if (!isIpv4Address(address)) {
                        addDirectDomainRule(directDomains, this, address)
                    }
                    // The override only gets an IP rule when it is a dotted IPv4 address, which
                    // keeps the connection to the proxy server itself on the direct path.
                    addressOverrideIp?.trim()?.takeIf { it.isNotEmpty() && isIpv4Address(it) }?.let { ip ->
                        put(JSONObject().apply {
                            put("type", "field")
                            put("outboundTag", "direct")
                            put("ip", JSONArray().put("$ip/32"))
                        })
                    }
                    // Catch-all rule with no match conditions other than network, so every
                    // remaining TCP and UDP flow goes through the proxy.
                    put(JSONObject().apply {
                        put("type", "field")
                        put("outboundTag", "proxy")
                        put("network", "tcp,udp")
                    })
                })
            })
        }

        // Indentation of 2 spaces; the string is readable JSON, not compact.
        return config.toString(2)
    }

    fun isIpv4Address(address: String): Boolean =
        address.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))

    @JvmStatic
    fun addDirectDomainRule(
        seen: LinkedHashSet<String>,
        rules: JSONArray,
        rawDomain: String,
    ) {
        val domain = rawDomain.trim().lowercase()
        if (domain.isEmpty() || isIpv4Address(domain)) {
            return
        }
        if (!seen.add(domain)) {
            return
        }
        rules.put(
            JSONObject().apply {
                put("type", "field")
                put("outboundTag", "direct")
                put(
                    "domain",
                    JSONArray()
                        .put("full:$domain")
                        .put("domain:$domain"),
                )
            },
        )
    }

    /**
     * Builds the streamSettings block. The network and security fields always appear;
     * realitySettings or tlsSettings is added only for those two security values, so "none" gets
     * neither. The transport block is chosen by type.
     */
    fun buildStreamSettings(
        type: String,
        security: String,
        serverName: String,
        fingerprint: String,
        publicKey: String,
        shortId: String,
        params: Map<String, String>,
    ): JSONObject {
        val stream = JSONObject().apply {
            put("network", type)
            put("security", security)
            put("sockopt", JSONObject().apply {
                put("tcpNoDelay", true)
            })
        }
        if (security == "reality") {
            // The spiderX value is taken from either the spx or the spiderX parameter, and is left
            // out entirely when blank.
            val spiderX = (params["spx"] ?: params["spiderX"] ?: "").trim()
            stream.put("realitySettings", JSONObject().apply {
                put("serverName", serverName)
                put("fingerprint", fingerprint)
                put("publicKey", publicKey)
                put("shortId", shortId)
                put("show", false)
                if (spiderX.isNotEmpty()) {
                    put("spiderX", spiderX)
                }
            })
        }
        if (security == "tls") {
            // The fingerprint is added onto the object that buildTlsSettings returns, because that
            // helper knows only serverName, allowInsecure and alpn.
            stream.put("tlsSettings", buildTlsSettings(serverName, params).put("fingerprint", fingerprint))
        }
        // The "/" default is used by ws, xhttp/splithttp and httpupgrade. The tcp http header
        // below reads params["path"] directly and ignores this default.
        val path = params["path"] ?: "/"
        // Types not named here, including "tcp", get no transport-specific block from this when.
        when (type) {
            "ws" -> stream.put("wsSettings", JSONObject().apply {
                put("path", path)
                params["host"]?.let { host ->
                    if (host.isNotEmpty()) {
                        put("headers", JSONObject().put("Host", host))
                    }
                }
            })
            "grpc" -> stream.put("grpcSettings", JSONObject().apply {
                put("serviceName", params["serviceName"] ?: "")
                params["authority"]?.let { authority ->
                    if (authority.isNotEmpty()) {
                        put("authority", authority)
                    }
                }
            })
            "xhttp", "splithttp" -> stream.put("xhttpSettings", JSONObject().apply {
                put("path", path)
                params["host"]?.let { host ->
                    if (host.isNotEmpty()) {
                        put("host", host)
                    }
                }
                // xhttp mode defaults to "auto" when the link gives none.
                put("mode", params["mode"] ?: "auto")
            })
            "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject().apply {
                put("path", path)
                params["host"]?.let { host ->
                    if (host.isNotEmpty()) {
                        put("host", host)
                    }
                }
            })
        }
        if (type == "tcp") {
            val headerType = params["headerType"] ?: ""
            // Only headerType "http" (any case) adds an HTTP header block. The request path is
            // included only when the link gives a non-empty path.
            if (headerType.equals("http", ignoreCase = true)) {
                stream.put("tcpSettings", JSONObject().apply {
                    put("header", JSONObject().apply {
                        put("type", "http")
                        params["path"]?.let { requestPath ->
                            if (requestPath.isNotEmpty()) {
                                put("request", JSONObject().apply {
                                    put("path", JSONArray().put(requestPath))
                                })
                            }
                        }
                    })
                })
            }
        }
        return stream
    }

    /**
     * Insecure mode is on when allowInsecure or insecure equals "1" or "true" (any case). ALPN
     * splits on commas and whitespace: "h2, http/1.1" becomes ["h2","http/1.1"]. A blank alpn
     * leaves the key out.
     */
    fun buildTlsSettings(serverName: String, params: Map<String, String>): JSONObject {
        val insecure = params["allowInsecure"] == "1" ||
            params["allowInsecure"]?.equals("true", ignoreCase = true) == true ||
            params["insecure"] == "1" ||
            params["insecure"]?.equals("true", ignoreCase = true) == true
        val alpnList = params["alpn"]?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.split(Regex("[,\\s]+"))
            ?.mapNotNull { it.trim().takeIf { part -> part.isNotEmpty() } }
            .orEmpty()
        return JSONObject().apply {
            put("serverName", serverName)
            if (insecure) {
                put("allowInsecure", true)
            }
            if (alpnList.isNotEmpty()) {
                put(
                    "alpn",
                    JSONArray().apply {
                        alpnList.forEach { put(it) }
                    },
                )
            }
        }
    }

    /**
     * Maps '+' and '/' to their URL-safe counterparts so both alphabets decode the same way. If
     * that throws, the original text is decoded with the default alphabet, and any exception from
     * that second attempt reaches the caller.
     */
    fun base64DecodeBytes(text: String): ByteArray =
        try {
            Base64.decode(text.replace('+', '-').replace('/', '_'), Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: Exception) {
            Base64.decode(text, Base64.NO_WRAP)
        }

    /**
     * Examples: "[2001:db8::1]:8443" gives ("2001:db8::1", "8443"); "[2001:db8::1]" gives port
     * "443"; "host" gives ("host", "443"); "host:" gives ("host", ""). Because the last colon is
     * the split point, an unbracketed IPv6 literal splits at its final group.
     */
    fun parseHostPort(hostPort: String): Pair<String, String> {
        val trimmed = hostPort.trim()
        if (trimmed.startsWith("[")) {
            val bracketEnd = trimmed.indexOf(']')
            // bracketEnd > 1 requires at least one character between the brackets; "[]" falls
            // through to the colon split below.
            if (bracketEnd > 1) {
                val host = trimmed.substring(1, bracketEnd)
                val port = if (trimmed.length > bracketEnd + 1 && trimmed[bracketEnd + 1] == ':') {
                    trimmed.substring(bracketEnd + 2)
                } else {
                    "443"
                }
                return host to port
            }
        }
        val colon = trimmed.lastIndexOf(':')
        // No colon, or a colon in first position such as ":80", returns the whole string as host
        // with port 443.
        if (colon <= 0) return trimmed to "443"
        return trimmed.substring(0, colon) to trimmed.substring(colon + 1)
    }

    /**
     * Returns null for non-http(s) input, a URL the parser rejects, an empty host, or an IPv4
     * host, so callers only ever receive a lowercase hostname.
     */
    fun getDomainFromUrl(url: String): String? {
        val trimmed = url.trim()
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return null
        return try {
            val host = java.net.URL(trimmed).host?.trim()?.lowercase().orEmpty()
            if (host.isEmpty() || isIpv4Address(host)) null else host
        } catch (e: Exception) {
            null
        }
    }

    fun getSocksPort(): Int = SOCKS_PORT

    /**
     * Builds a short log line without building a config, and fetches over the network when the
     * input is an http(s) URL. A host longer than 36 characters is cut to 18 plus an ellipsis; the
     * SNI is cut to 36 with no marker. Defaults match buildConfigFromLink, e.g. net=tcp and
     * sec=reality.
     */
    fun describeSubscription(subscriptionInput: String): String {
        val link = extractVlessLink(subscriptionInput.trim())
            ?: return "(no vless in subscription)"
        val hostPort = extractServerHostPort(link)
            ?: return "(vless host:port missing)"
        val (host, port) = parseHostPort(hostPort)
        val portNum = port.toIntOrNull() ?: 443
        val params = parseQueryParams(link)
        val net = params["type"] ?: "tcp"
        val sec = params["security"] ?: "reality"
        val flow = params["flow"]?.trim().orEmpty().ifEmpty { "-" }
        val sni = (params["sni"] ?: params["serverName"]).orEmpty().trim().take(36)
        fun clip(text: String, maxLength: Int, keep: Int) =
            if (text.length > maxLength) text.take(keep) + "…" else text
        return "host=${clip(host, 36, 18)} port=$portNum net=$net sec=$sec flow=$flow " +
            "sni=${sni.ifEmpty { "-" }}"
    }

    /**
     * Prefers an "address" query parameter over the host written in the link. An IPv4 literal is
     * returned as is; a name is resolved with a blocking DNS lookup that returns the first IPv4
     * result. Null is returned when no link, no host or no IPv4 record is found, or when the
     * lookup fails.
     */
    fun resolveServerIpv4(subscriptionInput: String): String? {
        val link = extractVlessLink(subscriptionInput.trim()) ?: return null
        val params = parseQueryParams(link)
        val fromAddress = params["address"]?.trim().orEmpty()
        if (fromAddress.isNotEmpty() && isIpv4Address(fromAddress)) {
            return fromAddress
        }
        val host = if (fromAddress.isNotEmpty()) {
            fromAddress
        } else {
            val atIndex = link.removePrefix("vless://").indexOf('@')
            if (atIndex < 0) return null
            val afterAt = link.removePrefix("vless://").substring(atIndex + 1)
            val hostPort = afterAt.substringBefore('#').substringBefore('?').trim()
            if (hostPort.isEmpty()) return null
            parseHostPort(hostPort).first
        }
        if (isIpv4Address(host)) {
            return host
        }
        return try {
            java.net.InetAddress.getAllByName(host)
                .firstOrNull { it is java.net.Inet4Address }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the raw "host:port" text between '@' and the query or fragment, or null when there
     * is no '@' or the text is empty.
     */
    fun extractServerHostPort(link: String): String? {
        val withoutScheme = link.removePrefix("vless://")
        val atIndex = withoutScheme.indexOf('@')
        if (atIndex < 0) return null
        val afterAt = withoutScheme.substring(atIndex + 1)
        val hostPort = afterAt.substringBefore('#').substringBefore('?').trim()
        return hostPort.ifEmpty { null }
    }

    /**
     * Applies the same pair rules as the inline parser in buildConfigFromLink: the fragment is
     * removed, keyless or '='-less pairs are skipped, values are URL-decoded, and the last
     * duplicate wins.
     */
    fun parseQueryParams(link: String): Map<String, String> {
        val fragmentStripped = link.substringBefore('#')
        val queryStart = fragmentStripped.indexOf('?')
        if (queryStart < 0) return emptyMap()
        val queryPart = fragmentStripped.substring(queryStart + 1)
        return queryPart.split("&").mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq > 0) {
                pair.substring(0, eq) to java.net.URLDecoder.decode(
                    pair.substring(eq + 1),
                    "UTF-8",
                )
            } else {
                null
            }
        }.toMap()
    }

    fun extractVlessFromBase64(text: String): String? = try {
        val bytes = base64DecodeBytes(text.replace(Regex("\\s"), ""))
        val decoded = bytes.toString(Charsets.UTF_8)
        decoded.lines().firstOrNull { it.startsWith("vless://") }
    } catch (e: Exception) {
        null
    }

    /**
     * Unlike extractVlessFromBase64, this throws on invalid input. fetchVlessFromUrl depends on
     * its own catch to turn that into null.
     */
    fun decodeBase64Text(text: String): String {
        val bytes = base64DecodeBytes(text.replace(Regex("\\s"), ""))
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * The order matters: a raw link is returned as is, an http(s) URL is fetched, and anything
     * else is treated as base64, so plain text that is none of these ends as null.
     */
    fun extractVlessLink(text: String): String? {
        val trimmed = text.trim()
        if (trimmed.startsWith("vless://")) return trimmed
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return fetchVlessFromUrl(trimmed)
        }
        return extractVlessFromBase64(trimmed)
    }

    /**
     * Any failure gives null, whether it is a bad URL, a timeout, an HTTP error status making
     * inputStream throw, or an undecodable body. Callers cannot tell these cases apart.
     */
    fun fetchVlessFromUrl(url: String): String? = try {
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "ExampleClient/1.0 (compatible; subscription fetch)")
        connection.setRequestProperty("Accept", "text/plain, application/json, */*")
        // Connect and read timeouts are each 15 seconds, so one call can block for about 30
        // seconds at most on slow servers.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // disconnect runs in finally, so the connection is released even when reading the body
        // throws.
        val body = try { connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim() } finally { connection.disconnect() }
        val content = if (body.startsWith("vless://")) body else decodeBase64Text(body)
        content.lines().firstOrNull { it.startsWith("vless://") }
    } catch (e: Exception) {
        null
    }
}
