/*
 * Creates a new Logger on each call, named by class or by a given name, and keeps one shared
 * CustomLogger.
 */
package com.renrilin.logging

/**
 * Hands out the agent's loggers, named after their class; a prefix goes in front of each message.
 */
object LoggerFactory {
    @JvmStatic
    @JvmOverloads
    fun getLogger(type: Class<*>, prefix: String = ""): Logger = Logger(type.name, prefix)

    @JvmStatic
    fun getLogger(name: String): Logger = Logger(name, "")

    /**
     * The reified form lets Kotlin callers name the class as a type argument.
     */
    inline fun <reified T> getLogger(): Logger = getLogger(T::class.java)

    private val customLogger = CustomLogger()

    /** The loggers for special output, such as thread dumps. */
    @JvmStatic
    fun getCustomLogger(): CustomLogger = customLogger
}
