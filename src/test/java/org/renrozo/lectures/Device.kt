package org.renrozo.lectures

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What a phone gives the app and Robolectric doesn't: the manifest's startup provider (WorkManager),
 * a connected network, and the settings a device has stored. Used by the start driver and tests.
 */
object Device {
    /** Runs androidx.startup's WorkManager initializer, as the system's InitializationProvider would. */
    fun startProviders(context: Context) {
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
    }

    /** Makes the active network Wi-Fi (unmetered) or mobile (metered). */
    fun network(context: Context, wifi: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(
            if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR,
        )
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Stored preferences, as left by an earlier run of the app on the device. */
    fun storedPrefs(context: Context, file: String, vararg values: Pair<String, String>) {
        val edit = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        for ((k, v) in values) edit.putString(k, v)
        edit.commit()
    }
}
