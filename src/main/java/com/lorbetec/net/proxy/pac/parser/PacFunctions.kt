/*
 * bindInto wraps each PAC helper as a GraalVM ProxyExecutable and gives it to a define function
 * supplied by the caller. PacScript passes its context's bindings, so scripts call the helpers as
 * globals. Host names go through InetAddress, so the DNS helpers block on lookups.
 */
package com.lorbetec.net.proxy.pac.parser

import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The standard PAC helper functions that FindProxyForURL scripts call.
 */
internal object PacFunctions {

    /**
     * Defines each helper under its PAC name, e.g. with `bindings::putMember` of a JavaScript context.
     */
    fun bindInto(define: (String, Any?) -> Unit) {
        define("isPlainHostName", function { args -> !args.text(0).contains('.') })
        define("dnsDomainIs", function { args -> args.text(0).endsWith(args.text(1), ignoreCase = true) })
        define("localHostOrDomainIs", function { args ->
            val host = args.text(0)
            val hostDomain = args.text(1)
            host.equals(hostDomain, ignoreCase = true) ||
                (!host.contains('.') && hostDomain.startsWith("$host.", ignoreCase = true))
        })
        // Both use dnsResolve, so a host with only IPv6 addresses counts as unresolvable.
        define("isResolvable", function { args -> dnsResolve(args.text(0)) != null })
        define("dnsResolve", function { args -> dnsResolve(args.text(0)) })
        define("myIpAddress", function { myIpAddress() })
        define("isInNet", function { args -> isInNet(args.text(0), args.text(1), args.text(2)) })
        define("dnsDomainLevels", function { args -> args.text(0).count { it == '.' } })
        // Arguments are (text, pattern), and the whole text must match. Other regex characters are
        // escaped, so "*.example.com" matches "a.example.com" but not "example.com".
        define("shExpMatch", function { args -> shellPatternToRegex(args.text(1)).matches(args.text(0)) })
    }

    private fun function(body: (Array<Value>) -> Any?) = ProxyExecutable { args -> body(args) }

    /** The argument as JavaScript's String() would give it. */
    private fun Array<Value>.text(index: Int): String =
        getOrNull(index)?.let { if (it.isString) it.asString() else it.toString() } ?: "undefined"

    /** The host's first IPv4 address, e.g. "127.0.0.1", or null when it does not resolve. */
    private fun dnsResolve(host: String): String? = try {
        // An IP literal resolves to itself without a lookup. Only the first IPv4 address counts.
        InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: UnknownHostException) {
        null
    }

    private fun myIpAddress(): String = try {
        InetAddress.getLocalHost().takeIf { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
    } catch (e: UnknownHostException) {
        "127.0.0.1"
    }

    /** Whether the host's address is in the IPv4 network, e.g. isInNet(host, "10.0.0.0", "255.0.0.0"). */
    private fun isInNet(host: String, pattern: String, mask: String): Boolean {
        val address = dnsResolve(host)?.let(::ipv4) ?: return false
        val network = ipv4(pattern) ?: return false
        val netmask = ipv4(mask) ?: return false
        return address and netmask == network and netmask
    }

    private fun ipv4(dotted: String): Long? {
        val parts = dotted.split('.').map { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it == null || it !in 0..255 }) return null
        return parts.fold(0L) { acc, part -> (acc shl 8) or part!!.toLong() }
    }

    /** "*" matches any text and "?" one character; everything else stands for itself. */
    private fun shellPatternToRegex(pattern: String): Regex =
        Regex(pattern.split('*').joinToString(".*") { part -> part.split('?').joinToString(".") { Regex.escape(it) } })
}
