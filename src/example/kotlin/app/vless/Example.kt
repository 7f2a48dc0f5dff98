/*
 * Command-line driver: builds a config from the first argument with an optional address-override
 * IP, then prints the summary, server IPv4, SOCKS port and config.
 */
package app.vless

import kotlin.system.exitProcess

// Usage: Example <vless:// link | base64 subscription text | http(s) URL> [address override IP]
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: Example <subscription> [address override IP]")
        exitProcess(2)
    }
    val input = args[0]
    // Builder rejections print their message and exit with status 1, while a missing argument
    // exits with status 2.
    val config = try {
        VlessConfigBuilder.buildConfigFromSubscription(input, "127.0.0.1", args.getOrNull(1))
    } catch (e: IllegalArgumentException) {
        System.err.println(e.message)
        exitProcess(1)
    }
    println(VlessConfigBuilder.describeSubscription(input))
    println("server IPv4: ${VlessConfigBuilder.resolveServerIpv4(input)}")
    println("SOCKS port: ${VlessConfigBuilder.getSocksPort()}")
    println(config)
}
