/*
 * Keeps the last compiled PacScript and reuses it while the same script text is passed. A new text
 * builds a new PacScript on the shared engine and closes the old one. The method is synchronized
 * because the cached script is shared state.
 */
package com.lorbetec.net.proxy.pac

import com.lorbetec.net.proxy.pac.parser.PacScript
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator
import com.renrilin.net.proxy.pac.ProxyAutoConfigException
import jakarta.inject.Singleton
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.PolyglotException
import java.net.URI

/**
 * Runs PAC scripts on GraalVM's JavaScript. The last script stays loaded, so a PAC file that does not change
 * is run only once.
 */
@Singleton
class ProxyAutoConfigEvaluatorImpl : ProxyAutoConfigEvaluator {
    /**
     * Built on first use. The option suppresses the warning GraalVM prints when it can only
     * interpret.
     */
    private val engine: Engine by lazy {
        Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
    }
    private var script: PacScript? = null

    @Synchronized
    @Throws(ProxyAutoConfigException::class)
    override fun findProxyForUrl(pacScript: String, uri: URI): String {
        try {
            // Scripts are compared by full text. The old script is closed only after the new one
            // has been built, so a failing new script leaves the old one loaded.
            val loaded = script?.takeIf { it.source == pacScript }
                ?: PacScript(engine, pacScript).also {
                    script?.close()
                    script = it
                }
            return loaded.findProxyForUrl(uri.toString(), uri.host ?: "")
                ?: throw ProxyAutoConfigException("FindProxyForURL did not answer a string for $uri")
        } catch (e: PolyglotException) {
            throw ProxyAutoConfigException("The PAC script failed: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            throw ProxyAutoConfigException(e.message ?: "Unusable PAC script", e)
        }
    }
}
