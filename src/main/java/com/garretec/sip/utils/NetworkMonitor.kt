/*
 * Reports what kind of network the device's default connection uses, both on demand and as a
 * stream. Both paths reduce network capabilities to one string through kindOf. The stream listens
 * to default-network callbacks and drops repeated values, so collectors see only changes of kind.
 */
package com.garretec.sip.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The default network's kind: "wifi", "cellular", "ethernet" or "other", and "offline" when no
 * network is connected.
 */
class NetworkMonitor(app: Application) {
    private val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * No active network, or no capabilities for it, gives "offline".
     */
    fun currentNetworkType(): String =
        kindOf(connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) })

    /**
     * Emits each change of the default network; the kind at collection is currentNetworkType()'s,
     * which SipManager has already applied.
     */
    val networkType: Flow<String> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable carries no capabilities, so it asks the manager again; that answer
                // can still be "offline" if none are reported yet.
                trySend(currentNetworkType())
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // This fires when the default network's capabilities change, such as its
                // transports.
                trySend(kindOf(capabilities))
            }

            override fun onLost(network: Network) {
                // When a new default network comes up, onAvailable reports it.
                trySend("offline")
            }
        }
        // The default-network callback follows only the network the system routes this app's
        // traffic over, not every network.
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Each collection registers its own callback, and that callback is removed when the
        // collector cancels.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /**
     * Order decides ties: capabilities with both Wi-Fi and cellular transports give "wifi". A
     * transport not listed here, such as Bluetooth, gives "other".
     */
    private fun kindOf(capabilities: NetworkCapabilities?): String = when {
        capabilities == null -> "offline"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
}
