package com.quaravex.nitro.interfaces

/**
 * Told the new value of an observed Property. Contravariant, so one observer of Any? can watch a
 * Property of any type.
 */
fun interface Observing<in T> {
    fun onUpdate(value: T)
}
