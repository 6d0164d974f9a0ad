package online.fendetor.parking

import com.google.android.gms.maps.model.LatLng

import online.fendetor.api.ApiCallError
import online.fendetor.api.UrbiApi
import online.fendetor.post

internal class RefreshErrorHandler(val parkingMap: ParkingMap, val currLoc: LatLng, val onParked: Boolean, val zoom: Float, val onDone: (() -> Unit)?) : (ApiCallError) -> Unit {
  override fun invoke(err: ApiCallError) {
    with (parkingMap) {
        this.app.showToast(this.app.errorAsString(err))
        // retry later when the request timed out or the device is offline, around where the
        // device is by then, so a late retry does not replace the lots of a newer location
        if (err.httpCode == UrbiApi.errNoInternetConnection || !this.app.isNetworkConnected()) {
           post(10000,  { this.refreshParkinglotsList(lastLocation ?: currLoc, onParked, zoom, onDone) })
        }
    }
  }
}
