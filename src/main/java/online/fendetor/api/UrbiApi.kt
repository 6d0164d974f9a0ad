/*
 * Sends the app's HTTP requests to the two server addresses held by a ServerDef and returns each
 * response body as a JSONObject. Most public methods only pick an HTTP method, a server and a path
 * and pass them through apiCall to apiSendAndReceive. That method uses HttpURLConnection, adds the
 * API key and, if asked, the session header, and turns non-2xx codes, I/O failures and a missing
 * network into ApiCallError. The one photo upload goes through apiMultipartRetrofit instead, which
 * writes the bytes to a cache file and posts them with Retrofit and OkHttp. The session string is
 * cached under a lock, loaded from app.session when first needed, replaced by saveSession and
 * cleared by invalidateServerSession; every request blocks the calling thread.
 */
package online.fendetor.api

import android.util.Base64
import com.google.android.gms.maps.model.LatLng
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import online.fendetor.App
import online.fendetor.R
import online.fendetor.getMessageOrClassName
import online.fendetor.getStringOrNull
import online.fendetor.jsonObjectOf
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Multipart

/**
 * app supplies the network check, error strings, cacheDir, the stored session and the startup
 * fields. buildVariant supplies the coreAPI and parkingAPI addresses, each with its own url and
 * apiKey.
 */
class UrbiApi(
    private val app: App,
    private val buildVariant: ServerDef
) {

    /**
     * Guards lastServerSession, which request threads read and login code writes.
     */
    private val lock = Any()
    /**
     * Holds the cached session; null means it was never loaded or has been invalidated.
     */
    private var lastServerSession: String? = null

    /**
     * Later requests use this value without reading app.session, until invalidateServerSession
     * clears it.
     */
    fun saveSession(session: String) {
        synchronized(lock) {
            lastServerSession = session
        }
    }

    /**
     * Returns the cached value if there is one; otherwise it reads app.session and caches it. A
     * null from app is stored as null, so the next call reads app.session again.
     */
    private fun getServerSession(): String? =
        synchronized(lock) {
            lastServerSession ?: app.session.also {
                lastServerSession = it
            }
        }

    /**
     * The next session-using request goes back to app.session, for example after the server
     * rejects the cached token.
     */
    fun invalidateServerSession() {
        synchronized(lock) {
            lastServerSession = null
        }
    }

    /**
     * A new OkHttpClient and Retrofit instance are built on every call, and only the connect
     * timeout is set from requestTimeout. apiPath is joined to apiBasePath without the server url
     * here, because Retrofit resolves it against baseUrl.
     */
    @Throws(IOException::class)
    private fun apiMultipartRetrofit(
        apiType: ServerAddress,
        apiPath: String,
        data: ByteArray,
        filename: String,
        useSession: Boolean,
        apiBasePath: String,
        needHttpCode: Boolean = false
    ): JSONObject {

        // Path relative to the Retrofit base URL
        val urlString = apiBasePath + apiPath

        // The check runs before any cache file is written, so an offline call leaves no file
        // behind. The failure carries code 600, the same code a timeout gets below.
        if (!app.isNetworkConnected())
            throw ApiCallError(app.getString(R.string.err_no_internet_connection), 0, errNoInternetConnection)

        // The interceptor runs when the request is sent, so the session is read at send time. A
        // missing session aborts the upload before anything goes out.
        val interceptor = Interceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
            requestBuilder.header("X-API-Key", apiType.apiKey)

            if (useSession) {
                val session = getServerSession() ?: throw ApiCallError("Can't get session")
                requestBuilder.header("X-Session", session)
            }
            // Rebuilds with the original method and body so the multipart POST body set by
            // Retrofit is kept under the new headers.
            requestBuilder.method(original.method(), original.body())
            chain.proceed(requestBuilder.build())
        }

        try {
            // The file lives in cacheDir under the caller's filename. createNewFile does nothing
            // if the file exists, and FileOutputStream truncates it, so an earlier file of the
            // same name is overwritten with data.
            val f = File(app.cacheDir, filename)
            f.createNewFile()
            val fos = FileOutputStream(f)
            fos.write(data)
            fos.flush()
            fos.close()

            // The content type is image/jpeg whatever the bytes are, and the form field is named
            // "upload".
            val fileBody = RequestBody.create(MediaType.parse("image/jpeg"), f)
            val imageFile = MultipartBody.Part.createFormData("upload", f.name, fileBody)

            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.connectTimeout(requestTimeout.toLong(), TimeUnit.MILLISECONDS)
            clientBuilder.addInterceptor(interceptor)
            val client = clientBuilder.build()

            val retrofit = Retrofit.Builder()
                .baseUrl(apiType.url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()

            val service = retrofit.create(MultipartServicePost::class.java)
            // execute() blocks until the response arrives. The combined path, e.g. "/v1/" +
            // "report/12/jpg", is put unescaped into the {url} template, so its slashes stay path
            // separators.
            val response = service.postImage(imageFile, urlString).execute()
            val httpResponseCode = response.code()

            // On success the body is parsed as JSON. With needHttpCode, "__httpCode" is added,
            // e.g. 201 gives {"__httpCode":201,...}.
            return if (response.isSuccessful) {
                if (needHttpCode)
                    getRetroHttpResponseAsJson(response).put("__httpCode", httpResponseCode)
                else
                    (getRetroHttpResponseAsJson(response))
            } else if (httpResponseCode >= 500) {
                // Unlike apiSendAndReceive, this 5xx error carries no httpCode.
                throw ApiCallError(app.getString(R.string.err_server_unavailable))
            } else {
                // Other failure codes use the parsed error body if it has text. Otherwise they
                // fall back to "HTTP error <code>" with the code as httpCode.
                val apiError = createApiErrorRetrofit(response)
                if (apiError != null) throw apiError
                else throw ApiCallError("HTTP error $httpResponseCode", 0, httpResponseCode, null)
            }
        } catch (e: IOException) {
            App.log("async apiMultipartCatch: " + e)
            // A timeout is reported like a missing network, with code 600. Other I/O failures keep
            // their message, or the class name when there is none.
            if (e is SocketTimeoutException)
                throw ApiCallError(app.getString(R.string.err_no_internet_connection), 0, errNoInternetConnection)
            else throw ((e as? ApiCallError) ?: ApiCallError(e.getMessageOrClassName(), 0, 0, e))
        }
    }

    /**
     * Builds the full URL as server url + base path + path, e.g. url + "/v1/" + "profile/". Each
     * attempt opens a new connection, and a retry in recursive mode is a fresh call with the same
     * arguments.
     */
    @Throws(IOException::class, ApiCallError::class)
    private fun apiSendAndReceive(
        method: String,
        apiType: ServerAddress,
        apiPath: String,
        js: JSONObject?,
        useSession: Boolean,
        apiBasePath: String,
        needHttpCode: Boolean,
        isRecursive: Boolean,
        recursiveCall: ((responseCode: Int) -> Unit)? = null
    ): JSONObject {

        val urlString = apiType.url + apiBasePath + apiPath

        App.log("API URL: $urlString")

        val url = URL(urlString)

        // Only a connected network leads to a request; the else branch handles the offline case.
        if(app.isNetworkConnected()) {
            try {
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = method
                    connectTimeout = requestTimeout
                    readTimeout = requestTimeout

                    // The session header is set before any body is written, because request
                    // properties can't change once output starts. A missing session aborts the
                    // call.
                    if (useSession) {
                        val session = getServerSession() ?: throw ApiCallError("Can't get session")
                        addRequestProperty("X-Session", session)
                    }

                    addRequestProperty(HEADER_CONTENT_TYPE, "application/json")
                    addRequestProperty("X-API-Key", apiType.apiKey)

                    // A body is sent only when js is given. A GET with null js sends none, while
                    // DELETE calls such as logout send their JSON.
                    if (js != null) {
                        doOutput = true
                        getOutputStream().use { outputStream ->
                            val bufToSend = js.toString().toByteArray(Charsets.UTF_8)
                            outputStream.write(bufToSend)
                        }
                    }

                    // getResponseCode sends the request and waits, limited by connectTimeout and
                    // readTimeout.
                    val responseCode = getResponseCode()

                    // Integer division accepts 200 through 299, e.g. 204 / 100 == 2.
                    if (responseCode / 100 == 2) {
                        if (needHttpCode)
                            // An empty or non-JSON 2xx body becomes {}, so with needHttpCode the
                            // result can hold only {"__httpCode":204}.
                            return getHttpResponseAsJson(this).put("__httpCode", responseCode)
                        else
                            return getHttpResponseAsJson(this)
                    } else {
                        // With isRecursive set, any non-2xx response calls recursiveCall with the
                        // code and then, retryDelay later, sends the same request again (repeating
                        // at once would overflow the stack while failures last). The repeated call
                        // does not pass recursiveCall on, so only the first failure reaches the
                        // callback.
                        if (isRecursive) {
                            App.log("Recursive Call")
                            recursiveCall?.invoke(responseCode)
                            Thread.sleep(retryDelay)
                            return apiSendAndReceive(
                                method = method,
                                apiType = apiType,
                                apiPath = apiPath,
                                js = js,
                                useSession = useSession,
                                apiBasePath = apiBasePath,
                                needHttpCode = needHttpCode,
                                isRecursive = isRecursive
                            )
                        } else if (responseCode >= 500) {
                            // 5xx responses skip the error body and carry the HTTP code, e.g. 503.
                            throw ApiCallError(
                                app.getString(R.string.err_server_unavailable),
                                httpCode = responseCode
                            )
                        } else if (responseCode >= 400) {
                            // A 4xx error body with text becomes the thrown error. An empty or
                            // absent body falls through, e.g. 404 with nothing gives "HTTP error
                            // 404" with httpCode 404. 3xx codes always take that generic path.
                            val apiError = createApiError(this)
                            if (apiError != null) throw apiError
                        }
                        throw ApiCallError("HTTP error $responseCode", 0, responseCode, null)
                    }
                }
            } catch(e: IOException) {
                // In recursive mode, timeouts and (retryDelay later) other I/O failures are
                // retried with the same arguments instead of being thrown. Only non-recursive calls turn them into
                // ApiCallError.
                App.log("async apiSendAndReceiveCatch: $e")
                if (e is SocketTimeoutException) {
                    if (!isRecursive)
                        throw ApiCallError(app.getString(R.string.err_no_internet_connection), 0, errNoInternetConnection)
                    App.log("Recursive Call")
                    return apiSendAndReceive(
                        method = method,
                        apiType = apiType,
                        apiPath = apiPath,
                        js = js,
                        useSession = useSession,
                        apiBasePath = apiBasePath,
                        needHttpCode = needHttpCode,
                        isRecursive = isRecursive
                    )
                } else {
                    if (!isRecursive)
                        throw ((e as? ApiCallError) ?: ApiCallError(e.getMessageOrClassName(), 0, 0, e))
                    App.log("Recursive Call")
                    Thread.sleep(retryDelay)
                    return apiSendAndReceive(
                        method = method,
                        apiType = apiType,
                        apiPath = apiPath,
                        js = js,
                        useSession = useSession,
                        apiBasePath = apiBasePath,
                        needHttpCode = needHttpCode,
                        isRecursive = isRecursive
                    )
                }
            }
        }else{
            // With no network, a non-recursive call fails at once with code 600. A recursive call
            // tries again retryDelay later.
            if (!isRecursive) throw ApiCallError(app.getString(R.string.err_no_internet_connection), 0, errNoInternetConnection)
            Thread.sleep(retryDelay)
            return apiSendAndReceive(
                method = method,
                apiType = apiType,
                apiPath = apiPath,
                js = js,
                useSession = useSession,
                apiBasePath = apiBasePath,
                needHttpCode = needHttpCode,
                isRecursive = isRecursive
            )
        }
    }

    /**
     * Returning ResponseBody leaves parsing to getRetroHttpResponseAsJson rather than the Gson
     * converter. encoded = true keeps slashes in the substituted path.
     */
    interface MultipartServicePost {
        @Multipart
        @retrofit2.http.POST("{url}")
        fun postImage(
            @retrofit2.http.Part image: MultipartBody.Part,
            @retrofit2.http.Path(value = "url", encoded = true) endpoint: String
        ): retrofit2.Call<ResponseBody>
    }

    interface MultipartServiceGet {
        @Multipart
        @retrofit2.http.GET("{url}")
        fun getImage(
            @retrofit2.http.Part image: MultipartBody.Part,
            @retrofit2.http.Path(value = "url", encoded = true) endpoint: String
        ): retrofit2.Call<ResponseBody>
    }

    /**
     * A missing or empty error body gives null. A body that is not JSON is wrapped under "other",
     * so its raw text becomes the message. A missing "code" defaults to 0 through optInt.
     */
    private fun createApiError(con: HttpURLConnection): ApiCallError? {
        // errorStream is null when the connection has no error body, which leads to the null
        // return. contentLength only sizes the read buffer.
        con.errorStream?.use { s ->
            val responseMessage = readStreamToString(s, con.contentLength)
            App.log("response_msg: $responseMessage")
            val js = when {
                responseMessage.isEmpty() -> null
                else -> try {
                    JSONObject(responseMessage)
                } catch (e: JSONException) {
                    jsonObjectOf("other" to responseMessage)
                }
            }
            // Only "other" gives a message, so a JSON body such as {"code":17} yields "API error"
            // with errorCode 17. Raw text such as "Not found" yields that text with errorCode 0.
            return js?.let {
                ApiCallError(
                    msg = it.getStringOrNull("other") ?: "API error",
                    errorCode = it.optInt("code"),
                    httpCode = con.responseCode
                )
            }
        }
        return null
    }

    /**
     * Returns null when the response has no error body or an empty one. When a body has text, it
     * gets the same JSON-or-raw-text handling as createApiError.
     */
    private fun createApiErrorRetrofit(resp: Response<ResponseBody>): ApiCallError? {
        // string() reads the whole error body, and use closes it afterwards.
        resp.errorBody()?.use { s ->
            val responseMessage = s.string()
            val js = when {
                responseMessage.isEmpty() -> null
                else -> try {
                    JSONObject(responseMessage)
                } catch (e: JSONException) {
                    jsonObjectOf("other" to responseMessage)
                }
            }
            return js?.let {
                ApiCallError(
                    msg = it.getStringOrNull("other") ?: "API error",
                    errorCode = it.optInt("code"),
                    httpCode = resp.code()
                )
            }
        }
        return null
    }

    /**
     * Fixes the base path to "/v1/". By default it sends the session, adds no "__httpCode" and
     * does not retry, e.g. apiCall(GET, addr, "profile/") requests url + "/v1/profile/".
     */
    @Throws(IOException::class, ApiCallError::class)
    fun apiCall(
        method: String,
        apiType: ServerAddress,
        apiPath: String,
        js: JSONObject? = null,
        useSession: Boolean = true,
        needHttpCode: Boolean = false,
        isRecursive: Boolean = false,
        recursiveCall: ((responseCode: Int) -> Unit)? = null
    ): JSONObject {
        return apiSendAndReceive(
            method = method,
            apiType = apiType,
            apiPath = apiPath,
            js = js,
            useSession = useSession,
            apiBasePath = "/v1/",
            needHttpCode = needHttpCode,
            isRecursive = isRecursive,
            recursiveCall = recursiveCall
        )
    }

    // Old Tickets API
    @Throws(IOException::class)
    fun apiGetTicketsOld(orgId: Int): JSONObject {
        // needHttpCode lets the caller see which 2xx code the server returned, not just the parsed
        // body.
        return apiCall(
            method = GET,
            apiType = buildVariant.coreAPI,
            apiPath = "ticket/${orgId}/",
            needHttpCode = true
        )
    }

    // Old Search API
    @Throws(IOException::class)
    fun apiSearchOld(js: JSONObject): JSONObject {
        return apiCall(
            method = POST,
            apiType = buildVariant.coreAPI,
            apiPath = "search/",
            js = js,
            needHttpCode = true
        )
    }

    // Authorization
    @Throws(IOException::class)
    fun apiLogin(js: JSONObject): JSONObject {
        // The login body goes through as given. Whether it holds a hash from encryptPassword is up
        // to the caller.
        return apiCall(
            method = PUT,
            apiType = buildVariant.coreAPI,
            apiPath = "login/",
            js = js,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun api2fa(js: JSONObject): JSONObject {
        return apiCall(
            method = PUT,
            apiType = buildVariant.coreAPI,
            apiPath = "2fa/code/",
            js = js,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun apiPhoneSmsConfirmation(js: JSONObject): JSONObject {
        return apiCall(
            method = PUT,
            apiType = buildVariant.coreAPI,
            apiPath = "user/confirmation/phone/",
            js = js,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun apiLogout(js: JSONObject): JSONObject {
        return apiCall(
            method = DELETE,
            apiType = buildVariant.coreAPI,
            apiPath = "login/",
            js = js,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun apiDeleteUser(): JSONObject {
        // DELETE with no body; the session header identifies the user.
        return apiCall(
            method = DELETE,
            apiType = buildVariant.coreAPI,
            apiPath = "user/devel",
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun getParkingLots(loc: LatLng, distanceMeters: Int = 5000): JSONObject {
        // Coordinates are scaled by 100000 and rounded, longitude first. For lon 37.61789, lat
        // 55.75123 and the default radius the path is "place/3761789/5575123/5000". Negative
        // coordinates put a minus sign in the path.
        return apiCall(
            method = GET,
            apiType = buildVariant.parkingAPI,
            apiPath = "place/${(loc.longitude * 100000).roundToInt()}/${(loc.latitude * 100000).roundToInt()}/${distanceMeters}",
            isRecursive = false
        )
    }

    @Throws(IOException::class)
    fun getParkingBoxes(placeId: Long): JSONObject {
        return apiCall(
            method = GET,
            apiType = buildVariant.parkingAPI,
            apiPath = "place/$placeId",
            isRecursive = false
        )
    }

    //  Startup
    @Throws(IOException::class)
    fun apiStartup(useSession: Boolean): JSONObject {
        // useSession = false allows startup before any session exists. The body comes from
        // getStartupJSON.
        return apiCall(
            method = POST,
            apiType = buildVariant.coreAPI,
            apiPath = "startup/",
            js = getStartupJSON(),
            useSession = useSession,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun apiPushTokenRegister(js: JSONObject): JSONObject {
        return apiCall(
            method = POST,
            apiType = buildVariant.coreAPI,
            apiPath = "push_notification/",
            js = js,
            needHttpCode = true
        )
    }

    // Profile
    @Throws(IOException::class)
    fun apiGetProfile(): JSONObject {
        return apiCall(
            method = GET,
            apiType = buildVariant.coreAPI,
            apiPath = "profile/"
        )
    }

    @Throws(IOException::class)
    fun apiUpdateProfile(js: JSONObject): JSONObject {
        // Logs the whole profile JSON, including any personal fields it holds.
        App.log("ProfileUpdateJson: $js")
        return apiCall(
            method = PUT,
            apiType = buildVariant.coreAPI,
            apiPath = "profile/",
            js = js,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun apiGetVehicleList(): JSONObject {
        return apiCall(
            method = GET,
            apiType = buildVariant.parkingAPI,
            apiPath = "vehicle/"
        )
    }

    @Throws(IOException::class)
    fun apiGetVehicle(vehicleId: Int): JSONObject {
        return apiCall(
            method = GET,
            apiType = buildVariant.parkingAPI,
            apiPath = "vehicle/$vehicleId"
        )
    }

    @Throws(IOException::class)
    fun apiCreateVehicle(js: JSONObject): JSONObject {
        return apiCall(
            method = POST,
            apiType = buildVariant.parkingAPI,
            apiPath = "vehicle/",
            js = js
        )
    }

    @Throws(IOException::class)
    fun apiUpdateVehicle(js: JSONObject): JSONObject {
        return apiCall(
            method = PUT,
            apiType = buildVariant.parkingAPI,
            apiPath = "vehicle/",
            js = js
        )
    }

    @Throws(IOException::class)
    fun apiRemoveVehicle(vehicleId: Long): JSONObject {
        return apiCall(
            method = DELETE,
            apiType = buildVariant.parkingAPI,
            apiPath = "vehicle/$vehicleId"
        )
    }

    @Throws(IOException::class)
    fun apiPlateValidationReport(js: JSONObject): JSONObject {
        return apiCall(
            method = PUT,
            apiType = buildVariant.parkingAPI,
            apiPath = "report/check",
            js = js
        )
    }

    @Throws(IOException::class)
    fun apiSendParkingReport(js: JSONObject): JSONObject {
        return apiCall(
            method = POST,
            apiType = buildVariant.parkingAPI,
            apiPath = "report/",
            js = js
        )
    }

    @Throws(IOException::class)
    fun apiSendParkingReportPhoto(reportId: Int, array: ByteArray, filename: String): JSONObject {
        App.log("ByteArrayPhoto: $array")
        // The only multipart caller. The session is always sent, and the caller's filename names
        // the cache file.
        return apiMultipartRetrofit(
            apiType = buildVariant.parkingAPI,
            apiPath = "report/$reportId/jpg",
            data = array,
            filename = filename,
            useSession = true,
            apiBasePath = "/v1/"
        )
    }

    @Throws(IOException::class)
    fun apiParkingCheckin(js: JSONObject): JSONObject {
        return apiCall(
            method = POST,
            apiType = buildVariant.parkingAPI,
            apiPath = "checkin/",
            js = js,
            needHttpCode = true
        )
    }

    @Throws(IOException::class)
    fun apiParkingCheckout(js: JSONObject): JSONObject {
        // DELETE with a JSON body, which HttpURLConnection sends because js is not null.
        return apiCall(
            method = DELETE,
            apiType = buildVariant.parkingAPI,
            apiPath = "checkin/",
            js = js
        )
    }

    @Throws(IOException::class)
    fun apiParkingGetTicketsInfo(): JSONObject {
        // The only recursive caller. HTTP errors, a missing network and I/O failures are retried
        // instead of thrown, so the call keeps blocking until a 2xx arrives. No recursiveCall is
        // given, so failed codes are not reported.
        return apiCall(
            method = GET,
            apiType = buildVariant.parkingAPI,
            apiPath = "checkin/",
            isRecursive = true
        )
    }

    @Throws(IOException::class)
    fun apiParkingTickets(): JSONObject {
        return apiCall(
            method = GET,
            apiType = buildVariant.parkingAPI,
            apiPath = "user/ticket/"
        )
    }

    // Push Notification
    @Throws(IOException::class)
    fun apiPushNotificationCheck(): JSONObject {
        return apiCall(
            method = GET,
            apiType = buildVariant.coreAPI,
            apiPath = "push_notification/check/"
        )
    }

    /**
     * Builds a body such as {"installation":…, "language":…, "platform":2} from the app's stored
     * values.
     */
    private fun getStartupJSON(): JSONObject {
        val jsonParams = jsonObjectOf()
        jsonParams.put("installation", app.installationId)
        jsonParams.put("language", app.language)
        jsonParams.put("platform", CLS_ANDROID_PLATFORM)
        return jsonParams
    }

    companion object {
        /**
         * Passed as the requestMethod string to HttpURLConnection.
         */
        const val GET = "GET"
        const val POST = "POST"
        const val PUT = "PUT"
        const val DELETE = "DELETE"
        /**
         * Equal to the HTTP 401 status, for callers comparing ApiCallError codes.
         */
        const val errInvalidSessionToken = 401
        /**
         * In milliseconds: 15 s for both the connect and read timeouts in apiSendAndReceive, and
         * for the connect timeout in the multipart upload.
         */
        const val requestTimeout = 15000
        /**
         * The pause in milliseconds before most recursive retries. A timeout retries at once,
         * since the timeout already waited.
         */
        const val retryDelay = 1000L
        /**
         * Sent as "platform" in the startup body.
         */
        private const val CLS_ANDROID_PLATFORM = 2
        /**
         * Used only as the HMAC key in encryptPassword.
         */
        private const val PASS_SALT = "PASS_SALT_PLACEHOLDER"

        private const val CRLF = "\r\n"
        private const val TWO_HYPHENS = "--"
        private const val BOUNDARY = "******"
        private const val ATTACHMENT_NAME = "photo"
        private const val ATTACHMENT_FILE_NAME = "photo.jpg"
        private const val HEADER_CACHE_CONTROL = "Cache-Control"
        private const val HEADER_CONNECTION = "Connection"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        /**
         * Kept outside the HTTP status range so callers can tell a local connectivity failure from
         * a server reply.
         */
        const val errNoInternetConnection = 600

        // A length hint of -1 means unknown; the available byte count is used instead
        private fun readStreamToString(s: InputStream, lengthHint: Int): String {
            // The initial capacity is at least 8192 and grows as needed, so the hint only avoids
            // copying. For example, a contentLength of 120 gives 8192, 20000 gives 20000, and -1
            // uses available().
            val connStream = ByteArrayOutputStream(
                kotlin.math.max(
                    8192,
                    lengthHint.takeIf { it != -1 } ?: s.available()
                )
            )
            s.copyTo(connStream)
            // Decoded as UTF-8 whatever charset the response declares.
            return connStream.toByteArray().toString(Charsets.UTF_8)
        }

        private fun getHttpResponseAsString(con: HttpURLConnection): String {
            // Read from inputStream, which is only valid for success codes, so callers use this
            // after a 2xx check.
            con.inputStream.use { s ->
                return readStreamToString(s, con.contentLength)
            }
        }

        @Throws(IOException::class)
        fun getHttpResponseAsJson(con: HttpURLConnection): JSONObject {
            try {
                // A body that isn't a JSON object, such as "OK", "[1,2]" or an empty string,
                // becomes {}, so callers can't tell it from an empty object.
                return JSONObject(getHttpResponseAsString(con))
            } catch (e: JSONException) {
                return JSONObject()
            }
        }

        @Throws(IOException::class)
        fun getRetroHttpResponseAsJson(resp: Response<ResponseBody>): JSONObject {
            try {
                // A null body becomes "", which fails to parse and also yields {}.
                return JSONObject(resp.body()?.string() ?: "")
            } catch (e: JSONException) {
                return JSONObject()
            }
        }

        /**
         * Computes HMAC-SHA512 over the password's UTF-8 bytes, keyed with PASS_SALT. The result
         * is not reversible, and the same input always gives the same string. The 64-byte digest
         * is Base64-encoded without line breaks, giving 88 characters.
         */
        internal fun encryptPassword(pass: String): String {
            val hmac = Mac.getInstance("HmacSHA512")
            val secret_key = SecretKeySpec(PASS_SALT.toByteArray(), hmac.algorithm)
            hmac.init(secret_key)
            hmac.update(pass.toByteArray())
            return Base64.encodeToString(hmac.doFinal(), Base64.NO_WRAP)
        }
    }
}
