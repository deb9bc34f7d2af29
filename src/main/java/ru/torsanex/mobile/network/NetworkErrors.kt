/*
 * Kinds of failure the API handler reports to a screen.
 */
package ru.torsanex.mobile.network

enum class NetworkErrors {
    TIMEOUT, NETWORK, UNKNOWN, NOT_AUTHORIZED
}
