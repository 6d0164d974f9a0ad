package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull
import org.json.JSONObject

/** Calls [UrbiApi.apiSendParkingReport]: reports misuse of a place; plate and note may be left out */
class ApiParkingReport(js: JSONObject) : JsonPreferences(js) {
    companion object {
        /**
         * placeId is always sent. A null plate or note is left out of the request rather than sent
         * as null.
         */
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, placeId: Long, plate: String?, note: String?) =
            ApiParkingReport(api.apiSendParkingReport(jsonObjectOfNonNull(
                "place_id" to placeId,
                "lpn" to plate,
                "note" to note)))
    }

    val parkingReportResp = ParkingReportResp(js)

    /** reportId is the id a photo is then sent to ([ApiParkingReportMultipart]) */
    class ParkingReportResp(js: JSONObject) : JsonPreferences(js) {
        val reportId by JsInt("report_id")
    }
}
