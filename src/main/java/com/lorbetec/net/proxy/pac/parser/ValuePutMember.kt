/*
 * Adapts GraalVM's Value.putMember into a bound two-argument Kotlin function, so it can be passed
 * wherever a Function2 setter is expected.
 */
package com.lorbetec.net.proxy.pac.parser

import kotlin.jvm.internal.FunctionReferenceImpl
import org.graalvm.polyglot.Value

private class ValuePutMember(boundReceiver: Any?) :
    FunctionReferenceImpl(
        2,
        boundReceiver, Value::class.java, "putMember", "putMember(Ljava/lang/String;Ljava/lang/Object;)V", 0
    ),
    Function2<String, Any?, Any?> {
    override fun invoke(identifier: String, value: Any?) {
        (receiver as Value).putMember(identifier, value)
    }
}
