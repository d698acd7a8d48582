/*
 * Wraps static SystemProperties calls in an instance, so classes such as AgentPaths can take it as
 * a constructor dependency. The getters read fresh values on each access.
 */
package com.renrilin.utils

import com.renrilin.utils.properties.PathProperty
import java.nio.file.Path

class SystemPropertiesService {
    val isRootInstall: Boolean get() = SystemProperties.isRootInstall()
    fun isOs(os: Os): Boolean = SystemProperties.isOs(os)
    val isDevEnv: Boolean get() = SystemProperties.isDevEnv()
    /**
     * The !! operator turns a null result into NullPointerException; getUserName and osProperty
     * behave the same way.
     */
    fun getUserHome(): String = SystemProperties.getUserHome()!!
    fun getUserName(): String = SystemProperties.getUserName()!!

    fun getProperty(pathProperty: PathProperty): Path? = pathProperty.getValue()

    fun setProperty(pathProperty: PathProperty?, path: Path) {
        SystemProperties.setProperty(pathProperty, path)
    }

    val osProperty: Os
        get() = SystemProperties.getOs()!!

    /**
     * Same value as osProperty, exposed as a function for callers such as AgentPaths.
     */
    fun getOs(): Os = this.osProperty
}
