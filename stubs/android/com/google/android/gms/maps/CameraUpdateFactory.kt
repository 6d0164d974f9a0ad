// Stand-in for com.google.android.gms.maps.CameraUpdateFactory and CameraUpdate (play-services-maps
// needs the Google Play services app, which isn't here). Only the updates the app asks for.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val applyTo: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun zoomIn() = CameraUpdate { CameraPosition(it.target, it.zoom + 1) }

    fun zoomOut() = CameraUpdate { CameraPosition(it.target, it.zoom - 1) }

    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }

    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }
}
