/*
 * Hosts a Google map inside the activity's layout and ties it to device location and GNSS signal
 * quality, leaving subclasses to react through overridable hooks. The constructor inflates the
 * view and asks for the map asynchronously. onMapReady then configures the map, restores the saved
 * camera position, installs LocSrc as the location source and registers the satellite callback.
 * Each camera stop writes the position back to the preference that the next onMapReady reads. The
 * average signal of satellites used in the fix decides whether the GPS snackbar is shown, and
 * UiMode objects track the nodes they add so close can remove them again.
 */
package online.fendetor

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import online.fendetor.node.ApiLifecycle
import online.fendetor.node.Node
import online.fendetor.parking.NodeParkingReport
import online.fendetor.parking.NodeParkingTicketPayment
import online.fendetor.utils.ViewHeightAnimator

import org.json.JSONObject

@SuppressLint("MissingPermission")
abstract class MapShow(
	val activity: RootActivity,
	parentView: ViewGroup
) : ApiLifecycle(), OnMapReadyCallback, GoogleMap.OnMapClickListener,
	GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, LocationListener {

	protected val root = activity.layoutInflater.inflate(R.layout.map_view, parentView, false)!!

	private var satelliteListener: GnssStatus.Callback? = null

	private val mapFrag = activity.supportFragmentManager
		.findFragmentById(R.id.map) as SupportMapFragment

	/**
	 * Assigned only in enableGpsListeners, at the end of onMapReady; LegacySatelliteListener reads
	 * it, so it must not run before that.
	 */
	private lateinit var mLocationManager: LocationManager

	/**
	 * Last location accepted by LocSrc, or one fetched when the my-location button is clicked
	 * while it is still null; only MapShow writes it.
	 */
	internal var lastLocation: LatLng? = null
		private set
	val app: App = activity.app
	protected abstract var uiMode: UiMode
	val uiModeDefault = object : UiMode() {}
	/**
	 * Reads gMap, so it throws until onMapReady has assigned it.
	 */
	open val currentZoomLevel: Float get() = gMap.cameraPosition.zoom
	/**
	 * Set in onMapReady; updatePadding and enableMyLocation check isInitialized, while the other
	 * members assume it is set.
	 */
	protected lateinit var gMap: GoogleMap

	init {
		activity.activateContentView(root, parentView, 0)
		// onMapReady is called back later, so nothing that needs gMap can run in this constructor.
		mapFrag.getMapAsync(this)
	}

	override fun onMapReady(gm: GoogleMap) {
		gm.setMinZoomPreference(MIN_ZOOM)
		gm.setMaxZoomPreference(MAX_ZOOM)
		gm.isBuildingsEnabled = false
		gm.uiSettings.apply {
			isMapToolbarEnabled = false
			isZoomControlsEnabled = true
			isRotateGesturesEnabled = false
			isTiltGesturesEnabled = false
			isCompassEnabled = true
			isZoomGesturesEnabled = true
		}
		gm.mapType = GoogleMap.MAP_TYPE_NORMAL

		gm.animateCamera(CameraUpdateFactory.zoomIn())
		gm.animateCamera(CameraUpdateFactory.zoomOut())

		// Assigned before onLocationEnabled, which calls enableMyLocation and setLocationSource on
		// it.
		gMap = gm
		gm.apply {
			setOnCameraIdleListener(this@MapShow)
			setOnMapClickListener(this@MapShow)
			setOnCameraMoveStartedListener(this@MapShow)
		}

		onLocationEnabled()
		// Any exception from the view lookups is swallowed, leaving the default button layout and
		// null zoom button references, so onCameraMoveEnded skips their visibility update.
		try {
			setupLocationButtonAboveZoomLayout()
		} catch (_: Exception) {
		}

		computeBounds().let {bounds ->
			val (cp, z) = app.database.getPref("map_camera_pos")?.let {
				val json = JSONObject(it)
				json.getJSONObject("target").toLatLng() to
						json.getFloat("zoom")
			} ?: bounds.center to INIT_ZOOM
			gm.moveCamera(CameraUpdateFactory.newLatLngZoom(cp, z))

			onInitialCameraPosition(cp, z)

			// Returning false keeps the map's default move to the current location; the one-shot
			// getLocation only fills lastLocation when no update has arrived yet.
			gm.setOnMyLocationButtonClickListener {
				activity.maybeShowLocationSnackbar(false)
				activity.maybeShowGpsSnackbar()
				if (lastLocation == null) activity.getLocation {
					lastLocation = LatLng(it.latitude, it.longitude)
				}
				false
			}

			activity.maybeShowLocationSnackbar(false)
			activity.maybeShowGpsSnackbar()
			enableMyLocation()
			enableGpsListeners()
		}
	}


	private inner class LegacySatelliteListener: GpsStatus.Listener {
		override fun onGpsStatusChanged(event: Int) {
			// Averages SNR over satellites used in the fix; below 5 the GPS snackbar is shown,
			// otherwise it is hidden and the location source is reinstalled with flyThere. With no
			// satellites in the fix the average is 0, so the snackbar shows.
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS && app.hasLocationPermission) {
				val gpsStatus = mLocationManager.getGpsStatus(null)
				val satellites = gpsStatus?.satellites?.iterator()?.asSequence()
					?.toList()
				var usedInFix = 0
				var snrSum = 0F
				if (satellites != null)
				{
					for (sat in satellites) {
						if (sat.usedInFix()) {
							usedInFix++
							snrSum += sat.snr
						}
					}
				}
				val avgSnr = if (usedInFix > 0) snrSum / usedInFix else 0F
				if (avgSnr < 5.0) activity.showGpsSnackbar()
				else {
					activity.hideGpsSnackbar()
					onLocationEnabled(true)
				}
			}
		}
	}


	private fun registerSatelliteListener() {
		satelliteListener = object : GnssStatus.Callback() {
			override fun onFirstFix(ttffMillis: Int) {
				super.onFirstFix(ttffMillis)
				App.log("AvgSignalGps: onFirstFix")
			}

			// Same rule as the legacy listener but using getCn0DbHz; for example two used
			// satellites at 4 and 8 dB-Hz average 6, which hides the snackbar and calls
			// onLocationEnabled(true), installing a fresh LocSrc each time.
			override fun onSatelliteStatusChanged(status: GnssStatus?) {
				super.onSatelliteStatusChanged(status)
				if (status != null) {
					var usedInFix = 0
					var snrSum = 0F
					for (i in 0 until status.satelliteCount) {
						if (status.usedInFix(i)) {
							usedInFix++
							snrSum += status.getCn0DbHz(i)
						}
					}
					val avgSnr = if (usedInFix > 0) snrSum / usedInFix else .0F
					App.log("AvgSignalGps: " + avgSnr)
					if (avgSnr < 5.0) {
						activity.showGpsSnackbar()
					} else {
						activity.hideGpsSnackbar()
						onLocationEnabled(true)
					}
				} else {
					App.log("AvgSignalGps: status null")
				}
			}
		}
		satelliteListener?.let {
			mLocationManager.registerGnssStatusCallback(it)
		}

		// Fixes arrive at this object's empty onLocationChanged; the request uses a minimum
		// interval of 20000 ms and no minimum distance.
		mLocationManager.requestLocationUpdates(
			LocationManager.GPS_PROVIDER,
			20000L,
			0.0F,
			this
		)
	}

	private fun enableGpsListeners() {
		mLocationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		if (app.hasLocationPermission) {
			// GnssStatus.Callback needs API level 24 (N).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				App.log("AvgSignalGps: creating satellite listener")
				registerSatelliteListener()
				if (!app.isGpsServiceRunning()) {
					activity.showGpsSnackbar()
				}
			} else {
				legacySatelliteListener = LegacySatelliteListener()
			}
		}
	}
	private var legacySatelliteListener: LegacySatelliteListener? = null

	private var zoomPlusBtn: View? = null
	private var zoomMinusBtn: View? = null

	/**
	 * Re-anchors the my-location button above the zoom controls by clearing its top alignment, and
	 * keeps the zoom layout's first child as plus and second as minus for onCameraMoveEnded.
	 */
	private fun setupLocationButtonAboveZoomLayout() {
		val locButtonParent = root.findViewById<View>(Integer.parseInt("1")).parent as View
		val locButton = locButtonParent.findViewById<View>(Integer.parseInt("2"))
		val zoomLayout = root.findViewById<View>(ZOOM_CONTROL_LAYOUT_ID)
		val layoutParams = locButton.layoutParams as RelativeLayout.LayoutParams
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
		layoutParams.addRule(RelativeLayout.ABOVE, zoomLayout.id)
		layoutParams.setMargins(0, 0, 30, 30)
		(zoomLayout as ViewGroup).let {
			zoomPlusBtn = it.getChildAt(0)
			zoomMinusBtn = it.getChildAt(1)
		}
	}



	private fun hideKeyboard() = app.hideKeyboard(root)

	override fun onMapClick(point: LatLng) {
		hideKeyboard()
	}

	override fun onCameraMoveStarted(reason: Int) {
		hideKeyboard()
	}

	/**
	 * Final so subclasses hook onCameraMoveEnded instead, which receives the camera position at
	 * idle.
	 */
	final override fun onCameraIdle() {
		onCameraMoveEnded(gMap.cameraPosition)
	}

	/**
	 * A NaN zoom is not saved. Zoom buttons are hidden at the limits, so at zoom 23 the plus
	 * button disappears. An override that skips super stops both the saving and the button
	 * updates.
	 */
	protected open fun onCameraMoveEnded(camPos: CameraPosition) {
		camPos.zoom.let {
			if (!it.isNaN()) app.database.setPref("map_camera_pos",
				jsonObjectOf(
					"target" to camPos.target.toJson(),
					"zoom" to it
				).toString()
			)
		}
		zoomPlusBtn?.setVisible(camPos.zoom != MAX_ZOOM)
		zoomMinusBtn?.setVisible(camPos.zoom != MIN_ZOOM)
	}

	/**
	 * onMapReady passes false; only the satellite callbacks pass true, making the new LocSrc
	 * animate to the first fix while no location has been accepted yet.
	 */
	fun onLocationEnabled(flyThere: Boolean = false) {
		enableMyLocation()
		gMap.setLocationSource(LocSrc(flyThere))
	}


	private inner class LocSrc(val flyThere: Boolean): LocationSource {
		private var locationSource: Cancellable? = null

		/**
		 * Cancels any earlier subscription first so repeated activation does not leave two update
		 * streams. When getLocationUpdates returns null the location snackbar may be shown and
		 * nothing is stored.
		 */
		override fun activate(listener: LocationSource.OnLocationChangedListener) {
			App.log("LocPerm: activate")
			locationSource?.cancel()
			locationSource = activity.getLocationUpdates {
				App.log("LocPerm: locSource: $it")
				val loc = it.toLatLng()
				if (lastLocation == null && flyThere) gMap.animateCamera(
					CameraUpdateFactory.newLatLng(loc)
				)
				// Only moves larger than MIN_DIST_FOR_LOCATION_UPDATE, as measured by distanceTo,
				// replace lastLocation and reach onLocationUpdated; every fix is still passed to
				// the map's my-location layer.
				val d = lastLocation?.distanceTo(loc)
				if (d == null || d > MIN_DIST_FOR_LOCATION_UPDATE) {
					lastLocation = loc
					onLocationUpdated(loc)
				}
				listener.onLocationChanged(it)

			} ?: run {
				activity.maybeShowLocationSnackbar(false)
				null
			}
		}

		override fun deactivate() {
			locationSource?.cancel()
			locationSource = null
		}
	}

	protected open fun onLocationUpdated(loc: LatLng) {
	}


	fun cancel() {
		cancelJob()
	}

	protected open fun onInitialCameraPosition(camPos: LatLng, zoom: Float) {
	}

	/**
	 * Ignored until the map is ready; left and right padding are always zero.
	 */
	fun updatePadding(top: Int, bottom: Int) {
		if (::gMap.isInitialized) gMap.setPadding(0, top, 0, bottom)
	}

	/**
	 * The SecurityException thrown when location permission is missing is ignored, so the map just
	 * shows no location layer.
	 */
	private fun enableMyLocation(on: Boolean = true) {
		try {
			if (::gMap.isInitialized) gMap.isMyLocationEnabled = on
		} catch (_: SecurityException) {}
	}

	private fun computeBounds(): LatLngBounds {
		return LatLngBounds(
			LatLng(48.09, 17.08),
			LatLng(48.14, 17.14)
		)
	}

	/**
	 * As an inner class, each mode belongs to one MapShow and reaches its activity's adapters
	 * directly.
	 */
	abstract inner class UiMode: ApiLifecycle() {

		open fun activate() {}

		private val nodesTop = arrayListOf<Node>()
		private val nodesBottom = arrayListOf<Node>()

		open val bottomAdapterMode: ViewHeightAnimator.Mode =
			ViewHeightAnimator.Mode.Wrapped

		protected fun addTop(node: Node) {
			nodesTop.add(node)
			activity.adapterTop.nodes.add(node)
		}

		protected fun addBottom(node: Node) {
			nodesBottom.add(node)
			activity.adapterBottom.nodes.add(node)
		}


		/**
		 * Removes exactly the nodes this mode added, and calls removeSelf on modeNode only when it
		 * is a parking report or ticket payment node.
		 */
		open fun close() {
			cancelJob()
			nodesTop.forEach {
				activity.adapterTop.nodes.remove(it)
			}
			nodesBottom.forEach {
				activity.adapterBottom.nodes.remove(it)
			}
			if (modeNode is NodeParkingReport || modeNode is NodeParkingTicketPayment) {
				App.log("NodeMisuseAdd: removing")
				modeNode?.removeSelf()
			}
		}

		open fun onCloseNodeCall() {
		}

		/**
		 * Same adapter removal as close but without cancelling jobs or touching modeNode; the
		 * mode's own lists are kept.
		 */
		open fun removeData() {
			nodesTop.forEach {
				activity.adapterTop.nodes.remove(it)
			}
			nodesBottom.forEach {
				activity.adapterBottom.nodes.remove(it)
			}
		}

		/**
		 * Replaces any earlier node; close later checks its type to decide whether to remove it.
		 */
		open fun addNode(n: Node) {
			App.log("NodeMisuseAdd: adding")
			modeNode = n
		}

		private var modeNode: Node? = null
		open fun getNode(): Node? {
			return modeNode
		}

		open val canShowSearchNode = true

		open fun onNewLocation(loc: LatLng) {
		}

		open val needMaxSizeBottomAdapter = false
		open val needOpaqueBottomAdapter = false
	}

	open fun resetUiMode() {
		// Assigns only when the mode differs, so the abstract uiMode setter is not called again
		// for the default.
		if (uiMode != uiModeDefault) uiMode = uiModeDefault
	}

	companion object {
		private const val MOCK_LOCATION_BY_MAP_CENTER = true
		private const val MOCK_LOCATION_OFFSET = 450

		private const val MOCK_LOCATION_HEADING = -5

		private const val INIT_ZOOM = 13.5F
		private const val MIN_ZOOM = 6.8F
		private const val MAX_ZOOM = 23F
		private const val MIN_DIST_FOR_LOCATION_UPDATE = 3.0

		private const val ZOOM_CONTROL_LAYOUT_ID = 0x1

		private val MOCK_LOCATION: LatLng? = null

		private fun LatLng.toJson() = jsonObjectOf(
			"lat" to latitude,
			"lon" to longitude
		)

		private fun JSONObject.toLatLng() = LatLng(
			getDouble("lat"),
			getDouble("lon")
		)
	}

	/**
	 * Receives the GPS updates requested in registerSatelliteListener; location handling happens
	 * in LocSrc instead.
	 */
	override fun onLocationChanged(location: Location) {
	}

	@Suppress("OVERRIDE_DEPRECATION")
	override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
	}

}
