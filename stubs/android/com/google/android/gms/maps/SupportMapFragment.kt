// Stand-in for com.google.android.gms.maps.SupportMapFragment, OnMapReadyCallback and
// LocationSource (play-services-maps renders only through the Google Play services app, which
// isn't here). The fragment's view is a plain background; getMapAsync answers with its GoogleMap.
package com.google.android.gms.maps

import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

interface LocationSource {
    fun interface OnLocationChangedListener {
        fun onLocationChanged(location: Location)
    }

    fun activate(listener: OnLocationChangedListener)

    fun deactivate()
}

open class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(0xFFE8E6DF.toInt()) }

    /** Like the real one, answers later on the main looper, and always with the same map. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            val context = context ?: return@post
            callback.onMapReady(map ?: GoogleMap(context.applicationContext).also { map = it })
        }
    }
}
