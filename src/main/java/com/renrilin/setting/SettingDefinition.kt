/*
 * Defines typed settings whose stored text each subclass converts with Kotlin's standard
 * conversions.
 */
package com.renrilin.setting

/** A named setting with its default; stored values are text and [parse] turns them into the setting's type. */
abstract class SettingDefinition<T>(val name: String, val defaultValue: T) {
    abstract fun parse(value: String): T
}

class StringSetting(name: String, defaultValue: String?) : SettingDefinition<String?>(name, defaultValue) {
    override fun parse(value: String): String? = value
}

class BooleanSetting(name: String, defaultValue: Boolean?) : SettingDefinition<Boolean?>(name, defaultValue) {
    /**
     * toBoolean is true only for "true" in any letter case; any other text, for example "yes",
     * gives false and never an error.
     */
    override fun parse(value: String): Boolean? = value.toBoolean()
}

class LongSetting(name: String, defaultValue: Long?) : SettingDefinition<Long?>(name, defaultValue) {
    /**
     * toLong throws NumberFormatException for text such as "12a" or for a number outside the Long
     * range.
     */
    override fun parse(value: String): Long? = value.toLong()
}

/** Never null: its caller (the upgrade check's retry interval) uses the value as is. */
class IntSetting(name: String, defaultValue: Int) : SettingDefinition<Int>(name, defaultValue) {
    override fun parse(value: String): Int = value.toInt()
}
