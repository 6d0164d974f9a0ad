// Stand-in for com.google.android.gms.maps.GoogleMap and UiSettings (play-services-maps renders
// only through the Google Play services app, which isn't here). Nothing is drawn: it keeps the
// camera, zoom limits, padding, polygons, the location source and the listeners, and calls them as
// the map does. tap() and tapMyLocationButton() play a user's touch, which has no renderer here.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.os.Handler
import android.os.Looper

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.PolyUtil

class GoogleMap internal constructor(private val context: Context) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean
    }

    fun interface OnPolygonClickListener {
        fun onPolygonClick(polygon: Polygon)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        private const val REASON_DEVELOPER_ANIMATION = 3
    }

    private val handler = Handler(Looper.getMainLooper())
    private var minZoom = 2F
    private var maxZoom = 21F
    private var idlePending = false
    private var mapClickListener: OnMapClickListener? = null
    private var cameraMoveStartedListener: OnCameraMoveStartedListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var myLocationButtonClickListener: OnMyLocationButtonClickListener? = null
    private var polygonClickListener: OnPolygonClickListener? = null
    private var locationSource: LocationSource? = null
    private var sourceActive = false
    internal val polygons = ArrayList<Polygon>()

    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    var isBuildingsEnabled = true
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), minZoom)
        private set
    var padding = Rect()
        private set
    /** The last fix the location source gave (the blue dot's place). */
    var myLocation: Location? = null
        private set

    /** Needs a location permission, as the real map does; activates the location source. */
    var isMyLocationEnabled = false
        set(on) {
            if (on && listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
                throw SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = on
            updateLocationSource()
        }

    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoom = zoom
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The padding is only recorded here; on the real map it also shifts the controls and the
        // point the camera centres on.
        padding = Rect(left, top, right, bottom)
    }

    /** Moves at once, zoom kept within the preferences; the move-started and idle listeners follow on the main looper, once for a burst of moves. */
    fun moveCamera(update: CameraUpdate) {
        val moved = update.applyTo(cameraPosition)
        cameraPosition = CameraPosition(moved.target, moved.zoom.coerceIn(minZoom, maxZoom))
        if (!idlePending) {
            idlePending = true
            handler.post {
                idlePending = false
                cameraMoveStartedListener?.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION)
                cameraIdleListener?.onCameraIdle()
            }
        }
    }

    /** No frames to animate: the same as [moveCamera]. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addPolygon(options: PolygonOptions) = Polygon(this, options.points.toList()).also { polygons += it }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {
        myLocationButtonClickListener = listener
    }

    fun setOnPolygonClickListener(listener: OnPolygonClickListener?) {
        polygonClickListener = listener
    }

    fun setLocationSource(source: LocationSource?) {
        if (sourceActive) {
            sourceActive = false
            locationSource?.deactivate()
        }
        locationSource = source
        updateLocationSource()
    }

    private fun updateLocationSource() {
        // Without a source nothing feeds myLocation here, whereas the real map falls back to its
        // built-in location provider.
        val source = locationSource ?: return
        if (isMyLocationEnabled != sourceActive) {
            sourceActive = isMyLocationEnabled
            if (sourceActive) source.activate { myLocation = it } else source.deactivate()
        }
    }

    /** A user's tap at [point]: the topmost clickable polygon holding it gets the polygon listener, else the map gets the click. */
    fun tap(point: LatLng) {
        val polygon = polygons.lastOrNull { it.isClickable && PolyUtil.containsLocation(point, it.points, false) }
        val polygonListener = polygonClickListener
        if (polygon != null && polygonListener != null) polygonListener.onPolygonClick(polygon)
        else mapClickListener?.onMapClick(point)
    }

    /** A user's press on the my-location button: unless the listener consumes it, the camera goes to the last fix. */
    fun tapMyLocationButton() {
        if (!isMyLocationEnabled || myLocationButtonClickListener?.onMyLocationButtonClick() == true) return
        myLocation?.let { animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude))) }
    }
}

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
    var isZoomControlsEnabled = false
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
    var isZoomGesturesEnabled = true
}
