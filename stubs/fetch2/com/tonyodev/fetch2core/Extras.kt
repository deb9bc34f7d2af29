// Stand-in for the download manager library com.tonyodev.fetch2 (fetch2core): the key/value extras
// a request carries, written from this app's callers.
package com.tonyodev.fetch2core

class Extras(val map: Map<String, String>) {

    fun getString(key: String, defaultValue: String): String = map[key] ?: defaultValue
}
