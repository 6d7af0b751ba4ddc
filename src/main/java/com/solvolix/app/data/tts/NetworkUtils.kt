/*
 * Reports whether the device has a usable network by reading the default network's capabilities; a
 * missing system service, active network or capabilities object gives false.
 */
package com.solvolix.app.data.tts

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 当前是否有可用网络（默认网络具备联网能力，或走 Wi-Fi/蜂窝/以太网）。
 */
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    // The internet capability alone is enough, and so is a Wi-Fi, cellular or Ethernet transport
    // even when that capability is absent.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}
