// Stand-in for the download manager library com.tonyodev.fetch2 (fetch2core): the callback types
// this app uses, written from its callers.
package com.tonyodev.fetch2core

/** Receives a result on the main thread. */
fun interface Func<in R> {
    fun call(result: R)
}

/** Receives a result that may be missing (null) on the main thread. */
fun interface Func2<in R> {
    fun call(result: R?)
}
