/*
 * The constructor builds a context on the shared engine, binds the PAC helpers as globals,
 * evaluates the script once and keeps its FindProxyForURL function. If any step throws, the
 * context is closed before the exception leaves. findProxyForUrl and close are synchronized, so
 * the context is used by one thread at a time.
 */
package com.lorbetec.net.proxy.pac.parser

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value

/**
 * A PAC file's script, run once in a JavaScript context of its own that holds the PAC helper functions.
 * The script gets no access to the host, files or threads.
 *
 * @throws org.graalvm.polyglot.PolyglotException when the script fails to run
 * @throws IllegalArgumentException when it defines no FindProxyForURL function
 */
class PacScript(engine: Engine, val source: String) : AutoCloseable {
    private val context: Context = Context.newBuilder("js").engine(engine).build()
    private val findProxyForUrl: Value

    init {
        try {
            val bindings = context.getBindings("js")
            PacFunctions.bindInto(bindings::putMember)
            // buildLiteral avoids build's checked IOException. The name proxy.pac labels the
            // script in error messages.
            context.eval(Source.newBuilder("js", source, "proxy.pac").buildLiteral())
            findProxyForUrl = bindings.getMember("FindProxyForURL")
            // require throws IllegalArgumentException, and the catch below closes the context for
            // it too.
            require(findProxyForUrl != null && findProxyForUrl.canExecute()) { "The PAC script has no FindProxyForURL function" }
        } catch (e: Exception) {
            context.close()
            throw e
        }
    }

    /**
     * @return the script's answer for the URL and its host, or null when it answers anything but a string
     */
    @Synchronized
    fun findProxyForUrl(url: String, host: String): String? {
        val answer = findProxyForUrl.execute(url, host)
        // A non-string answer, e.g. undefined or a number, gives null.
        return if (answer.isString) answer.asString() else null
    }

    @Synchronized
    override fun close() {
        context.close()
    }
}
