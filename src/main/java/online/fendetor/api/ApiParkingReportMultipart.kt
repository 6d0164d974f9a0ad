/*
 * Uploads a report photo's bytes under the given file name to the reportId that ApiParkingReport
 * returned. Unlike the other calls, it builds no JSON body here.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

/** Calls [UrbiApi.apiSendParkingReportPhoto]: sends the JPEG photo of a report */
class ApiParkingReportMultipart(js: JSONObject) : JsonPreferences(js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, reportId: Int, data: ByteArray, filename: String) =
            ApiParkingReportMultipart(api.apiSendParkingReportPhoto(reportId, data, filename))
    }
}
