// Stand-ins for the com.google.android.gms.maps.model classes the app uses (play-services-maps
// renders only through the Google Play services app, which isn't here, so it leaves the build).
// Only the called members. LatLng keeps public fields and LatLng(double, double), which the real
// android-maps-utils (SphericalUtil, PolyUtil) reads.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Unlike the real LatLng, latitude isn't clamped to ±90 nor longitude wrapped to ±180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() {
            // A box across the antimeridian has its east edge west of its west edge.
            val east = if (northeast.longitude < southwest.longitude) northeast.longitude + 360 else northeast.longitude
            val lng = (southwest.longitude + east) / 2
            return LatLng((southwest.latitude + northeast.latitude) / 2, if (lng > 180) lng - 360 else lng)
        }
}

class CameraPosition(val target: LatLng, val zoom: Float)

class PolygonOptions {
    internal val points = ArrayList<LatLng>()

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
}

/** A polygon kept by its [GoogleMap] until [remove]; colours and clickability as the real defaults. */
class Polygon internal constructor(private val map: GoogleMap, val points: List<LatLng>) {
    var fillColor = 0
    var strokeColor = 0xFF000000.toInt()
    var isClickable = false
    var tag: Any? = null

    fun remove() {
        map.polygons.remove(this)
    }
}
