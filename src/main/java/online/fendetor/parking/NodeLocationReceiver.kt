/*
 * Callback for code that receives each new map location as a LatLng.
 */
package online.fendetor.parking

import com.google.android.gms.maps.model.LatLng

interface NodeLocationReceiver {
  fun onNewLocation(loc: LatLng)
}
