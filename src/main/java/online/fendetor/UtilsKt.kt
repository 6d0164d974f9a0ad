/*
 * Collects the app's shared helpers. It has a bounded thread pool, plus wrappers for running work
 * off the main thread or posting it back through App.handler. It also has shortcuts for finding
 * and wiring Android views, conversions for org.json values, stream and file-name utilities, and
 * date and price formatting. The image helpers form a chain: getImageResized decodes a content URI
 * through decodeBitmap at falling sample sizes, a getRotation function reads the stored
 * orientation in degrees, rotate applies it, and convertBitmapToByteArray encodes the result as
 * JPEG.
 */
package online.fendetor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Four core threads take tasks first, and further tasks wait in the queue of 64. Only when that
 * queue is full does the pool add threads, up to ten, which stop after 30 idle seconds. With ten
 * busy threads and 64 queued tasks, the executor's default policy rejects the next submit by
 * throwing RejectedExecutionException.
 */
val asyncExec: ThreadPoolExecutor = ThreadPoolExecutor(
    4, 10, 30, TimeUnit.SECONDS,
    LinkedBlockingQueue(64),
    ThreadFactory {Thread(it, "AsyncTask")}
)

/**
 * Forwards every argument, in the same order, to AsyncFutureTask and returns it; onPostExecute
 * comes last so callers can pass it as a trailing lambda.
 */
fun <T> asyncTask(
        doInBackground: () -> T,
        onCanceled: (() -> Unit)? = null,
        onException: ((Exception) -> Unit)? = null,
        onDone: ((CancellableTask) -> Unit)? = null,
        execute: Boolean = true,
        taskName: String? = null,
        onPostExecute: (T) -> Unit
) = AsyncFutureTask(doInBackground, onCanceled, onException, onDone, execute, taskName, onPostExecute)

/**
 * Runs body on a new thread and blocks the caller until it finishes. If body returns null,
 * result!! throws. If body throws, the caller gets that exception.
 */
fun <T> runInWorkerThread(body: () -> T) =
        object : Thread() {
            val lock = Object()
            var result: T? = null
            var done = false
            var error: Throwable? = null
            override fun run() {
                // The result (or error) is written before done is set under the lock. The waiting
                // caller reads it only after seeing done, so the write is visible to it.
                try {
                    result = body()
                } catch (e: Throwable) {
                    error = e
                }

                synchronized (lock) {
                    done = true
                    lock.notify()
                }
            }
        }.apply {
            // The worker starts before the caller takes the lock; wait() releases the lock, which
            // lets run() enter its synchronized block and set done.
            start()
            synchronized (lock) {
                // The worker may already have finished before we start waiting
                while (!done) {
                    lock.wait()
                }
            }
            error?.let { throw it }
        }.result!!

/**
 * The lambda is wrapped in a new Runnable the caller never sees, so removePost cannot cancel it;
 * use the Runnable overload and keep that Runnable when cancelling is needed.
 */
fun post(delay: Int = 0, body: () -> Unit) {
    App.handler.postDelayed(body, delay.toLong())
}

fun post(delay: Int, runnable: Runnable) {
    App.handler.postDelayed(runnable, delay.toLong())
}

/**
 * Removes only pending posts of this exact Runnable instance; one that already ran is unaffected.
 */
fun removePost(runnable: Runnable) = App.handler.removeCallbacks(runnable)

fun <T: View> View.find(res: Int): T = findViewById(res)

fun View.findText(res: Int) = find<TextView>(res)

/**
 * Checks only direct children, in index order, and returns the first match or null; grandchildren
 * are not searched.
 */
fun ViewGroup.findView(predicate: (View) -> Boolean): View? {
    val children = List(childCount) {getChildAt(it)}
    return children.firstOrNull(predicate)
}

fun View.onClick(onClick: () -> Unit) {
    setOnClickListener { onClick() }
}

fun Activity.onClick(id: Int, onClick: () -> Unit) = findViewById<View>(id).onClick(onClick)
fun View.onViewClick(id: Int, onClick: () -> Unit) = find<View>(id).onClick(onClick)

fun Activity.onCheckedChanged(res: Int, onChange: (Boolean) -> Unit) =
    (findViewById<CompoundButton>(res)).setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }

fun View.setVisible() {
    visibility = View.VISIBLE
}

/**
 * false uses INVISIBLE, so the view keeps its layout space; setVisibleNotGone below uses GONE,
 * which frees it.
 */
fun View.setVisible(on: Boolean) {
    visibility = if (on) {
        View.VISIBLE
    } else {
        View.INVISIBLE
    }
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}

fun View.setVisibleNotGone(on: Boolean) {
    visibility = if (on) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

fun View.isVisible() = visibility == View.VISIBLE

/**
 * Disables input as well as greying the text; isActiveColoredOnly below changes only the colour
 * and leaves the field editable.
 */
fun EditText.isActive(active: Boolean) {
    isEnabled = active
    if (active) {
        setTextColor(ContextCompat.getColor(context, R.color.colorTextDarkGrey))
    } else {
        setTextColor(ContextCompat.getColor(context, R.color.colorTextExtraLightGrey))
    }
}

fun EditText.isActiveColoredOnly(active: Boolean) {
    if (active) {
        setTextColor(ContextCompat.getColor(context, R.color.colorTextDarkGrey))
    } else {
        setTextColor(ContextCompat.getColor(context, R.color.colorTextExtraLightGrey))
    }
}

fun Spinner.isActive(active: Boolean) {
    isEnabled = active
    alpha = if (active) 1f else 0.5f
}

fun TextView.setTextUppercase(text: String) {
    // Capitalises only the first character. An empty text stays empty.
    setText("${text.take(1).uppercase(Locale.getDefault())}${text.drop(1)}")
}

/**
 * The listener gets the whole text after each edit. The watcher is returned so it can be passed to
 * removeTextChangedListener, as onLicencePlateChanged does.
 */
fun EditText.afterTextChanged(listener: (String) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            listener(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }.also { addTextChangedListener(it) }

/**
 * Unlike afterTextChanged, this returns nothing, so this watcher cannot be removed later.
 */
fun EditText.onTextChanged(listener: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            listener(s.toString())
        }

        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    })
}

/**
 * A hardware key sends a down and an up event; cb runs only for the up event, or for a
 * soft-keyboard action with no event, so each press is reported once. Returning true marks every
 * action handled, so the editor's default action handling is skipped.
 */
fun EditText.onEditorAction(cb: (view: EditText, actionId: Int) -> Unit) {
    setOnEditorActionListener { _, actionId, event ->
        if (event == null || event.action == KeyEvent.ACTION_UP) {
            cb(this, actionId)
        }
        true
    }
}

fun <T: View> T.onFocusChange(cb: (view: T, hasFocus: Boolean) -> Unit) {
    setOnFocusChangeListener { _, hasFocus -> cb(this, hasFocus) }
}

fun <T: View> T.onFocusAcquired(cb: (view: T) -> Unit) {
    setOnFocusChangeListener { _, hasFocus -> if (hasFocus) cb(this) }
}

/**
 * Null or empty text hides the view with GONE and leaves the old text in place; other text shows
 * the view and sets it.
 */
fun TextView.setTextAndVisibility(s: String?) {
    if (s.isNullOrEmpty()) {
        setGone()
    } else {
        setVisible()
        text = s
    }
}

/**
 * Gives null when the key is missing and also when the value is not a String, so a number or
 * JSONObject.NULL is not turned into text.
 */
fun JSONObject.getStringOrNull(key: String): String? {
    return opt(key) as? String
}

fun JSONObject.getFloat(key: String) = getDouble(key).toFloat()

/**
 * NaN is the default that marks a missing or non-numeric value, which becomes null: {"a":2.5}
 * gives 2.5f for "a" and null for "b".
 */
fun JSONObject.optFloat(key: String): Float? {
    val d = optDouble(key, Double.NaN)
    return if (d.isNaN()) null else d.toFloat()
}

/**
 * The cast is unchecked because of type erasure: a wrong T raises ClassCastException only where
 * the element is used as T. JSONObject.NULL entries pass through as they are.
 */
public fun <T> JSONArray.forEach(body: (T) -> Unit) {
    for (i in 0 until length()) {
        @Suppress("UNCHECKED_CAST")
        val element = get(i) as T
        body(element)
    }
}

fun <T> JSONArray.toList(): List<T> {
    val result = ArrayList<T>(length())
    forEach<T> {
        result.add(it)
    }
    return result
}

fun <R> JSONArray.map(transform: (Any) -> R): List<R> = toList<Any>().map(transform)

/**
 * Null only for an empty array; a first element of JSONObject.NULL is returned as that object.
 */
fun <T> JSONArray.firstOrNull(): T? {
    return if (length() == 0)
        null
    else
        @Suppress("UNCHECKED_CAST")
        get(0) as T
}

/**
 * JSONObject.put with a null value removes the key, so ("a",1),("a",null) gives {};
 * jsonObjectOfNonNull below keeps {"a":1}.
 */
fun jsonObjectOf(vararg params: Pair<String, Any?>): JSONObject {
    return JSONObject().apply {
        for ((k, v) in params) {
            put(k, v)
        }
    }
}

fun jsonObjectOfNonNull(vararg params: Pair<String, Any?>): JSONObject {
    return JSONObject().apply {
        for ((k, v) in params) {
            if (v != null) {
                put(k, v)
            }
        }
    }
}

/**
 * Neither stream is closed. sendCount -1 copies until end of stream. Any other value copies at
 * most that many bytes and stops without error if the stream ends first. With the default buffer,
 * 40000 bytes are read as 16384, 16384, then 7232.
 */
fun copyStream(
    s: InputStream,
    os: OutputStream,
    sendCount: Long = -1,
    buf: ByteArray = ByteArray(16384)
) {
    if (sendCount == -1L) {
        while (true) {
            val count = s.read(buf)
            if (count == -1)
                break
            os.write(buf, 0, count)
        }
    } else {
        var remaining = sendCount
        while (remaining > 0) {
            // Each read is capped at the bytes still owed, so nothing past sendCount is taken from
            // s; the cap never exceeds buf.size, so toInt cannot overflow.
            val count = s.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
            if (count == -1)
                break
            os.write(buf, 0, count)
            remaining -= count
        }
    }
}

/**
 * skip may skip fewer bytes than asked, so it repeats until the count is reached. A return of zero
 * or less counts as end of stream, so a stream whose skip returns 0 early also ends in
 * EOFException.
 */
@Throws(EOFException::class)
fun InputStream.skipFully(bytes: Long) {
    var remaining = bytes
    while (remaining > 0) {
        val skipped = skip(remaining)
        if (skipped <= 0)
            throw EOFException()

        remaining -= skipped
    }
}

/**
 * Hashes the UTF-8 bytes of s and prints each byte as two lowercase hex digits, 32 characters in
 * all.
 */
fun md5(s: String) =
    MessageDigest
        .getInstance("MD5")
        .digest(s.toByteArray())
        .joinToString("") {"%02x".format(it)}

fun getParentPath(fileName: String): String? {
    val p = fileName.lastIndexOf('/')
    return if (p == -1) {
        null
    } else {
        fileName.substring(0, p)
    }
}

fun getFilenameWithoutPath(fileName: String) = fileName.substring(fileName.lastIndexOf('/') + 1)

fun getFilenameWithoutExtension(fileName: String): String {
    val pp = fileName.lastIndexOf('.')
    return if (pp == -1) {
        fileName
    } else {
        fileName.substring(0, pp)
    }
}

/**
 * A dot at or before the last slash belongs to a directory, so "a.d/file" gives null, while
 * "x.tar.gz" gives "gz".
 */
fun getExtension(fileName: String): String? {
    val pp = fileName.lastIndexOf('.')
    val pd = fileName.lastIndexOf('/')
    return if (pp == -1 || pp <= pd) {
        null
    } else {
        fileName.substring(pp + 1)
    }
}

/**
 * Heights at or below the limit pass unchanged. Otherwise the width is scaled with integer
 * division, then adding 8 and clearing the low four bits rounds it to the nearest multiple of 16,
 * halves going up: 500x1000 at 720 gives 360, then 368, so (368, 720).
 */
fun limitResolution(w: Int, h: Int, limitHeight: Int): Pair<Int, Int> {
    if (h > limitHeight) {
        // Also must be a multiple of 16
        val width = (w * limitHeight / h + 8) and (16 - 1).inv()
        return Pair(width, limitHeight)
    } else {
        return Pair(w, h)
    }
}

fun Throwable.getMessageOrClassName(): String = message ?: javaClass.simpleName ?: "?"

/**
 * Logs elapsed wall-clock milliseconds when at least minTime, as "msg: 12" or "12". Being inline,
 * a return inside block leaves the caller and skips the log, as does an exception.
 */
inline fun profile(msg: String? = null, minTime: Int = 0, block: () -> Unit) {
    val start = System.currentTimeMillis()
    block()
    val end = System.currentTimeMillis()
    val elapsed = end - start
    if (elapsed >= minTime) {
        App.log((if (msg == null) "" else "$msg: ") + elapsed)
    }
}

/**
 * Scales by the horizontal physical dpi over 160 rather than displayMetrics.density: with xdpi
 * 320, 10 dp gives 20 px.
 */
fun Context.dpToPx(dp: Float): Int {
    val scale = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
    return (dp * scale).roundToInt()
}

fun Context.dpToPxF(dp: Float) = dpToPx(dp).toFloat()

fun SpannableStringBuilder.setColor(ctx: Context, colorRes: Int) {
    setSpan(
            ForegroundColorSpan(ContextCompat.getColor(ctx, colorRes)),
            0, length,
            0
    )
}

/**
 * Each span covers only the text just appended: appending "cd" to "ab" puts the spans on 2..4.
 */
fun SpannableStringBuilder.appendWithSpans(s: String, vararg spans: Any) {
    val start = length
    append(s)
    for (span in spans) {
        setSpan(span, start, length, 0)
    }
}

fun SpannableStringBuilder.appendWithColor(s: String, color: Int) =
        appendWithSpans(s, ForegroundColorSpan(color))

fun SpannableStringBuilder.appendWithColor(s: String, ctx: Context, colorRes: Int) =
        appendWithColor(s, ContextCompat.getColor(ctx, colorRes))

/**
 * Goes through Long, so fractions are truncated and negatives show as two's complement: -1 gives
 * "ffffffffffffffff".
 */
fun Number.toHex(): String = java.lang.Long.toHexString(toLong())

fun Date.toCalendar() = Calendar.getInstance().also {it.time = this}

fun Date.deltaToNow() = time - System.currentTimeMillis()

fun subMinutesFromDate(date: Date, delta: Int): Date {
    var calendar: Calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.MINUTE, -delta)
    return calendar.time
}

fun addSecondsToDate(date: Date, delta: Int): Date {
    var calendar: Calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.SECOND, delta)
    return calendar.time
}

/**
 * Reads the raw resource with this id whole as UTF-8 text; use closes the stream even when reading
 * fails.
 */
fun loadFromAssets(app: Application, fileId: Int) = app.resources.openRawResource(fileId).use {
    it.bufferedReader().readText()
}

fun changeButtonState(button: Button, state: Boolean):Unit {
    if(state) {button.setEnabled(true); button.alpha = 1f}
    else {button.setEnabled(false); button.alpha = 0.5f}
}

/**
 * Only the look changes; unlike changeButtonState the button stays enabled.
 */
fun changeButtonAlpha(button: Button, state: Boolean) {
    if(state) {   button.alpha = 1f}
    else {button.alpha = 0.5f}
}

fun getCurrentTimeinSeconds(): Int {
    val c = Calendar.getInstance();
    val sec:Int = (c.timeInMillis/1000).toInt()
    return sec
}

fun getCurrentTimeinMilliseconds(): Long {
    val c = Calendar.getInstance();
    return c.timeInMillis
}

fun convertTimeInMillisToDate(time: Long): Date {
    return Date(time)
}
fun getCurrentYearAsInt(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}

fun isEmailValid(email: String?): Boolean {
    return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/**
 * Accepts ASCII letters, digits and hyphens, and the empty string through *; "AB-123" passes, "AB
 * 123" fails.
 */
fun isLicencePlateValid(string : String): Boolean {
    val patternString = "^[a-zA-Z0-9\\-]*$" //  <- regex
    val pattern = Pattern.compile(patternString)
    val matcher = pattern.matcher(string)
    return (matcher.matches())
}

fun getFileName(a: Activity, uri: Uri): String {
    var result: String? = null
    if (uri.scheme == "content") {
        a.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Column "_display_name" is the OpenableColumns display name. If the column is
                // absent, getColumnIndex returns -1 and the path segment below is used.
                val index = cursor.getColumnIndex("_display_name")
                if (index != -1) result = cursor.getString(index)
            }
        }
    }
    if (result == null) {
        result = uri.path?.let { val cut = it.lastIndexOf('/')
            if (cut != -1) {
                it.substring(cut + 1)
            }
            else it
        }
    }
    return result ?: "--"
}

/**
 * An ImageSpan over the first of three spaces draws the drawable there, and the other two spaces
 * remain as a gap before the text.
 */
fun TextView.addDrawable(id: Int){
    val string = SpannableStringBuilder()
    string.append("   ")
    string.setSpan(ImageSpan(context, id), 0, 1, 0)
    string.append(text)
    setText(string)
}

fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

fun LatLng.toLocation(provider: String = LocationManager.GPS_PROVIDER): Location {
    return Location(provider).also {
        it.latitude = latitude
        it.longitude = longitude
    }
}

fun LatLng.distanceTo(loc: LatLng): Double {
    return SphericalUtil.computeDistanceBetween(this, loc)
}

/**
 * Decodes the whole image at sample sizes 5, 3, 2, 1 until its width reaches minWidth.
 * BitmapFactory rounds a size down to a power of two. So a 4000-pixel-wide image with minWidth
 * 1200 gives 1000 at size 5 and 2000 at size 3, which is returned. After size 1 the last bitmap is
 * returned even if narrower.
 */
fun getImageResized(context: Context, selectedImage: Uri, minWidth: Int): Bitmap {
    val sizes = intArrayOf(5, 3, 2, 1)
    var i = 0
    var bitmap: Bitmap?
    do {
        bitmap = decodeBitmap(context, selectedImage, sizes[i])
        i++
    } while (bitmap!!.getWidth() < minWidth && i < sizes.size)
    return bitmap
}

/**
 * A failed open is logged through App.log and rethrown unchanged; use closes the descriptor once
 * decoding ends.
 */
fun decodeBitmap(context: Context, theUri: Uri, sampleSize: Int): Bitmap {
    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize
    var fileDescriptor: AssetFileDescriptor? = null
    try {
        fileDescriptor = context.contentResolver.openAssetFileDescriptor(theUri, "r")
    } catch (e: FileNotFoundException) {
        App.log("CameraPhoto: fileDescriptorErr: ${e.message} (decodeBitmap) ")
        throw e
    }
    // Throws FileNotFoundException, as the open does, when the content cannot be decoded.
    val actuallyUsableBitmap = fileDescriptor.use { BitmapFactory.decodeFileDescriptor(
            it?.fileDescriptor, null, options) }
    return actuallyUsableBitmap ?: throw FileNotFoundException("Cannot decode $theUri")
}

fun getRotation(context: Context, imageUri: Uri, isCamera: Boolean): Int {
    return if (isCamera) {
        getRotationFromCameraV2(context, imageUri)
    } else {
        getRotationFromCameraV2(context, imageUri)
    }
}

/**
 * Reads EXIF through the content resolver, so content URIs work. Plain rotations give clockwise
 * 90, 180 or 270; normal, flipped, transposed or missing tags give 0. Any exception is printed and
 * 0 returned.
 */
fun getRotationFromCameraV2(context: Context, selectedImage: Uri): Int {
    var rotate = 0
    try {
        val imageStream = context.contentResolver.openInputStream(selectedImage)
        if(imageStream != null) {
            val exif: ExifInterface = imageStream.use { ExifInterface(it) }
            var orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return rotate
}

/**
 * Reads EXIF from the file path in uri.path; a null path makes !! throw, which the catch turns
 * into 0.
 */
fun getRotationFromCamera(context: Context, imageFile: Uri): Int {
    var rotate = 0
    try {
        context.contentResolver.notifyChange(imageFile, null)
        val exif = ExifInterface(imageFile.path!!)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return rotate
}

/**
 * The MediaStore orientation column holds clockwise degrees; a null cursor gives 0.
 */
fun getRotationFromGallery(context: Context, imageUri: Uri): Int {
    var result = 0
    // URI methode
    val columns = arrayOf(MediaStore.Images.Media.ORIENTATION)
    // if it is a gallery image, this will return the orientation
    val cursor: Cursor? = context.contentResolver.query(imageUri, columns, null, null, null)
    cursor?.use {
        // An empty cursor or one without the column gives 0.
        val imageOrientation = cursor.getColumnIndex(columns[0])
        if (cursor.moveToFirst() && imageOrientation != -1) result = cursor.getInt(imageOrientation)
    }
    return result
}

/**
 * Rotation 0 returns the same bitmap; otherwise a new filtered bitmap is made, with width and
 * height swapped at 90 and 270. The source is not recycled.
 */
fun rotate(bm: Bitmap, rotation: Int) = if (rotation != 0) {
    val matrix = Matrix()
    matrix.postRotate(rotation.toFloat())
    val bitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
    bitmap
} else bm


fun convertBitmapToByteArray(bmp: Bitmap): ByteArray {
    val stream = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    return stream.toByteArray()
}

/**
 * Parses the pattern with milliseconds and a literal Z in UTC; non-matching text throws
 * ParseException. SimpleDateFormat is not thread-safe, so each call builds its own.
 */
fun getDateFromJson(dateString : String): Date {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return (sdf.parse(dateString))

}

/**
 * Default time zone, unpadded, month plus 1 because Calendar.MONTH starts at 0: day 5 of month
 * index 2 gives "5.3." and the year.
 */
fun formatDateToString(date : Date) : String {
    val calender :  Calendar = Calendar.getInstance()
    calender.time = date
    val day = calender.get(Calendar.DAY_OF_MONTH)
    val month = calender.get(Calendar.MONTH) + 1
    val year = calender.get(Calendar.YEAR)
    return day.toString() + "." + month.toString() + "." + year.toString()
}

fun convertDateToString(date : Date) : String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    val sdt = sdf.format(date)
    return sdt
}

/**
 * Uppercases the text, or drops its last character when it fails isLicencePlateValid, then puts
 * the cursor at the end. The empty string passes, so a character to drop always exists: "AB-1?"
 * becomes "AB-1".
 */
fun onLicencePlateChanged(s: String, tv: TextWatcher, et: EditText) {
    // tv is detached while the field is rewritten so clear and append do not call it again
    // recursively.
    et.removeTextChangedListener(tv)
    if(isLicencePlateValid(s)) {
        et.text.clear()
        et.append(s.uppercase(Locale.getDefault()))
        et.setSelection(s.length)
    }
    else {
        var s1 = s.substring(0, s.length - 1)
        et.text.clear()
        et.append(s1.uppercase(Locale.getDefault()))
        et.setSelection(s1.length)
    }
    et.addTextChangedListener(tv)
}

fun String.toBold() = "<b>" + this + "</b>"

fun String.color(r: Resources, resId: Int) = "<font color=\"" + r.getString(resId) + "\">" + this + "</font><br><br>"

/**
 * Cents under 10 get a leading zero: 1234 gives "12.34", 705 gives "7.05", 100 gives "1.00".
 */
fun Int.centsToPrice(): String {
    val remainingCents = this % 100
    val wholeEuros = (this - remainingCents) / 100
    if (remainingCents < 10) {
        return "$wholeEuros.0${remainingCents}"
    }
    return "$wholeEuros.${remainingCents}"
}

fun convertSecondsToMillis(seconds: Int): Long {
    // Widens to Long before multiplying, so large values do not overflow.
    return seconds.toLong() * 1000
}
