package online.fendetor.parking

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon

/**
 * Wraps ParkingAPI Place with corresponding MapView Polygon of lot's perimeter.
 */
class ParkingLot(place: ApiPlaces.Place, val polygon: Polygon) {
    var place: ApiPlaces.Place = place
    val id: Long = place.id
    /**
     * Computed once, on first access, from the polygon points at that moment.
     */
    val center by lazy {
        val points = polygon.points
        // Plain average of the vertices, e.g. points (0,0),(0,2),(2,2),(2,0) give (1,1); an empty
        // polygon divides by zero and yields NaN.
        LatLng(points.map(LatLng::latitude).sum() / points.size,
               points.map(LatLng::longitude).sum() / points.size)
    }
}
