package com.sellevex.idutmaterial

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Puts the device on Wi-Fi. NetworkRepository asks the portal only on Wi-Fi or Ethernet; elsewhere
 * the home page would start its web reader.
 */
internal fun joinCampusWifi() {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
