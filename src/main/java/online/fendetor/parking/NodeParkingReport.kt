/*
 * Drives the screen for filing a report about a parking lot, built from a licence plate, a
 * required note and an optional photo. Each bind wires listeners onto the Presenter views, while
 * the node's own fields hold the entered data, so a rebind restores the screen from those fields.
 * Later view updates go through notifyChanged with payload codes, which the payload bind applies
 * without a full rebind. A photo is picked through a dialog, then a permission request, then a
 * gallery or camera activity, with each step resumed in onActivityResult. Sending first creates
 * the report and then, when a photo exists, uploads it with the returned report id.
 */
package online.fendetor.parking

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileNotFoundException

import kotlinx.coroutines.Job

import online.fendetor.App
import online.fendetor.App.Companion.log
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.addDrawable
import online.fendetor.afterTextChanged
import online.fendetor.convertBitmapToByteArray
import online.fendetor.find
import online.fendetor.getFileName
import online.fendetor.getImageResized
import online.fendetor.getRotation
import online.fendetor.onClick
import online.fendetor.onFocusChange
import online.fendetor.onLicencePlateChanged
import online.fendetor.rotate
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.api.ApiParkingReport
import online.fendetor.api.ApiParkingReportMultipart
import online.fendetor.api.ApiPlateValidation
import online.fendetor.node.Node

class NodeParkingReport(
    app: App,
    private val activity: RootActivity,
    private val parkingLot: ParkingLot,
    private val onClose: () -> Unit
) : Node(app) {

    /**
     * Registers the layout and the presenter factory, and its init stores this registry in
     * Node.viewHolderMap under the class hash code, so every NodeParkingReport shares one entry.
     */
    private companion object : NodeRegistry() {
        private val nodeId = NodeParkingReport::class.hashCode()

        override var layout = R.layout.node_parking_report_layout
        override fun createPresenter(root: View): NodePresenter = Presenter(root)

        /**
         * Payload codes are read only by the payload bind; the first two travel inside a list, and
         * the other two are sent alone.
         */
        private const val PAYLOAD_UPDATE_CONFIRM_BTN = 100
        private const val PAYLOAD_PHOTO_UPDATE = 101
        private const val PAYLOAD_PLATE_VALIDATION = 102
        private const val PAYLOAD_UPDATE_LOADING = 103

        private const val TEMP_IMAGE_NAME = "IMG_PARKING_"
        /**
         * Passed to getImageResized for both camera and gallery images before rotation.
         */
        private const val DEFAULT_MIN_WIDTH_QUALITY = 1024

        init {
            Node.viewHolderMap[nodeId] = this
        }
    }

    override val nodeId get() = Companion.nodeId

    /**
     * Kept so clearData can reset the views outside bind; it stays null until the first bind.
     */
    private var nodePresenter: Presenter? = null

    private var selectedPlate: String? = null
    private var selectedNote: String? = null
    private var selectedPhotoBitmap: Bitmap? = null
    private var selectedPhotoName: String? = null
    /**
     * Read by isProgressLoading, so it must be set before PAYLOAD_UPDATE_LOADING is sent.
     */
    private var isLoading: Boolean = false
    private var isDataValid: Boolean = false
    /**
     * Holds the last successful validation result; a failed request leaves it unchanged.
     */
    private var isPlateValid: Boolean = false
    /**
     * Set by openCamera before the capture starts, because the camera writes to this uri and the
     * result intent is not used to locate the image.
     */
    private var photoUri: Uri? = null
    /**
     * Cancelled before each new validation, so a request still in flight is dropped when the plate
     * is checked again.
     */
    private var validationJob: Job? = null

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter
        // A non-empty payload means only part of the screen changes; without one the superclass
        // runs the full bind.
        if (payloads.isNotEmpty()) {
            when (val payload = payloads[0]) {
                is List<*> -> {
                    payload.forEach {
                        when (it) {
                            PAYLOAD_UPDATE_CONFIRM_BTN -> np.sendBtn.isEnabled = isDataValid
                            PAYLOAD_PHOTO_UPDATE -> {
                                np.photoPreview.setImageBitmap(selectedPhotoBitmap)
                                changePhotoUI(true, np)
                            }
                        }
                    }
                }
                PAYLOAD_PLATE_VALIDATION -> {
                    np.ecvState.setVisible()
                    if (isPlateValid) {
                        np.ecvState.text = activity.getString(R.string.misuse_licence_ok).capitalize()
                        np.ecvState.setTextColor(ContextCompat.getColor(activity,R.color.colorGreen))
                    } else {
                        np.ecvState.text = activity.getString(R.string.misuse_licence_err).capitalize()
                        np.ecvState.setTextColor(ContextCompat.getColor(activity, R.color.colorRed))
                    }
                }
                PAYLOAD_UPDATE_LOADING -> {
                    isProgressLoading(np)
                }
                else -> super.bind(np, pos, payloads)
            }
        } else {
            super.bind(np, pos, payloads)
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {

        np as Presenter
        nodePresenter = np

        np.backBtn.onClick {
            clearData()
            onClose()
        }

        // The watchers of an earlier bind are removed first, so a rebind does not stack them.
        np.plateNumEt.removeTextChangedListener(np.plateWatcher)
        np.noteEt.removeTextChangedListener(np.noteWatcher)
        // A plate is kept only from three characters on, so typing "AB" clears selectedPlate and
        // hides the validation label, while "ABC" keeps it.
        np.plateWatcher = object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val tempPlate = np.plateNumEt.text.toString()
                if (tempPlate.isNotEmpty() && tempPlate.length >= 3) {
                    selectedPlate = tempPlate
                } else {
                    selectedPlate = null
                    np.ecvState.setGone()
                }
                // Refreshes the send button; validity itself depends only on the note.
                dataValidation(false)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onLicencePlateChanged(s.toString(), this, np.plateNumEt)
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }
        }
        np.plateNumEt.addTextChangedListener(np.plateWatcher)

        // validates the plate on every focus change
        np.plateNumEt.onFocusChange { _, _ ->
            selectedPlate?.let {
                // Nothing is sent while the plate is shorter than three characters, because
                // selectedPlate is null then.
                plateValidation(it)
            }
        }

        // The returned watcher is stored so the next bind can remove it; an empty note becomes
        // null and marks the data invalid.
        np.noteWatcher = np.noteEt.afterTextChanged {
            selectedNote = if (it.isEmpty()) null else it
            dataValidation(false)
        }

        np.plateNumEt.setOnEditorActionListener (object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    np.plateNumEt.clearFocus()
                }
                // Returning false leaves the Done action unconsumed, so its default handling still
                // runs after focus is cleared.
                return false
            }
        })

        np.addPhotoBtn.setOnClickListener {
            showSelectionDialog()
        }

        np.removePhotoBtn.onClick {
            selectedPhotoBitmap = null
            selectedPhotoName = null
            np.photoPreview.setImageResource(0)
            changePhotoUI(false, np)
        }

        // Restores the photo section and button state from the node fields, which outlive the
        // views across rebinds.
        changePhotoUI(selectedPhotoBitmap != null, np)
        np.sendBtn.isEnabled = isDataValid
        np.sendBtn.setOnClickListener {
            // isLoading is set before notifying so the payload bind shows the progress bar and
            // disables the button while the request runs.
            isLoading = true
            notifyChanged(PAYLOAD_UPDATE_LOADING)
            sendParkingReport(np)
        }
        np.sendProgBar.setGone()
        // Reapplies a request still in progress, since the progress bar was just hidden.
        isProgressLoading(np)
    }

    /**
     * While loading, the button is blanked and disabled under the progress bar; afterwards it gets
     * back the label captured in Presenter init and an enabled state that follows isDataValid.
     */
    private fun isProgressLoading(np: Presenter) {
        log("isProgLoad: " + isLoading)
        if (isLoading) {
            np.sendProgBar.setVisible()
            np.sendBtn.text = ""
            np.sendBtn.isEnabled = false
        } else {
            np.sendProgBar.setGone()
            np.sendBtn.isEnabled = isDataValid
            np.sendBtn.text = np.sendBtnText
        }
    }

    /**
     * The plate may be null here, and the note is non-null only because the send button is enabled
     * just when it is set; on error the screen stays open with the data kept.
     */
    private fun sendParkingReport(np: Presenter) {
        apiCall(
            {
                ApiParkingReport(app.api, parkingLot.id, selectedPlate, selectedNote)
            }, { err ->
                log("ParkingReportErr: ${err.message}")
                app.showToast(app.errorAsString(err))
                isLoading = false
                notifyChanged(PAYLOAD_UPDATE_LOADING)
            }
        ) { js ->
            log("ResponseCodeParking: ${js.js}")
            // With a photo the loading state is kept on, and the upload step finishes or fails the
            // whole send.
            if (selectedPhotoBitmap != null) {
                sendParkingReportPhoto(js.parkingReportResp.reportId, np)
            } else {
                showReportSuccessfulToast()
                isLoading = false
                notifyChanged(PAYLOAD_UPDATE_LOADING)
                clearData()
                onClose()
            }
        }
    }

    /**
     * Relies on selectedPhotoBitmap and selectedPhotoName being set, which convertDataToBitmap
     * sets together; a failure here comes after the report already exists, so two toasts are shown
     * and the screen stays open.
     */
    private fun sendParkingReportPhoto(reportId: Int, np: Presenter) {
        apiCall(
            {
                ApiParkingReportMultipart(
                    app.api,
                    reportId,
                    convertBitmapToByteArray(selectedPhotoBitmap!!),
                    selectedPhotoName!!
                )
            }, { err ->
                log("ParkingMultipartReportErr: $err")
                showReportPhotoUploadErrorToast()
                app.showToast(app.errorAsString(err))
                isLoading = false
                notifyChanged(PAYLOAD_UPDATE_LOADING)
            }
        ) { js ->
            log("ParkingMultipartReportSuccess: ${js.js}")
            showReportSuccessfulToast()
            isLoading = false
            notifyChanged(PAYLOAD_UPDATE_LOADING)
            clearData()
            onClose()
        }
    }

    /**
     * Resets the entered data and, when a presenter has been bound, its views; clearing the text
     * fields fires the attached watchers, which run dataValidation again.
     */
    fun clearData() {
        selectedPlate = null
        selectedNote = null
        selectedPhotoBitmap = null
        selectedPhotoName = null
        isLoading = false
        isDataValid = false
        nodePresenter?.apply {
            ecvState.setText("")
            plateNumEt.getText().clear()
            noteEt.getText().clear()
            photoPreview.setImageResource(0)
        }
    }

    /**
     * Switches the photo section between two states: with a photo, the preview and remove button
     * show and the add button offers a new photo; without one, both are hidden.
     */
    private fun changePhotoUI(photoAdded: Boolean, np: Presenter) {
        if (photoAdded) {
            np.removePhotoBtn.setVisible()
            np.photoPreview.setVisible()
            np.addPhotoBtn.text = activity.getString(R.string.misuse_photo_btn_get_photo_again)
        } else {
            np.removePhotoBtn.setGone()
            np.photoPreview.setGone()
            np.addPhotoBtn.text = activity.getString(R.string.misuse_photo_btn_get_photo)
        }
    }

    /**
     * Only the note decides validity, so a plate or photo alone leaves the send button disabled,
     * while a note of "x" enables it.
     */
    private fun dataValidation(calledFromImageUpdate: Boolean) {
        isDataValid = selectedNote != null
        log("IsDataValidReport: $isDataValid")
        if (calledFromImageUpdate) {
            log("PhotoUpdate: called from image data validation)")
            notifyChanged(mutableListOf(PAYLOAD_UPDATE_CONFIRM_BTN, PAYLOAD_PHOTO_UPDATE))
        } else {
            notifyChanged(mutableListOf(PAYLOAD_UPDATE_CONFIRM_BTN))
        }
    }

    /**
     * Only success sets isPlateValid and shows the label; an error shows a toast, and the label
     * keeps its earlier state.
     */
    private fun plateValidation(plate: String) {
        validationJob?.cancel()
        log("Calling plateValidation")
        validationJob = apiCall(
            {
                ApiPlateValidation(app.api, parkingLot.id, plate)
            }, { err ->
                app.showToast(app.errorAsString(err))
                validationJob = null
            }
        ) { js ->
            isPlateValid = js.plateValidationResp.isValid
            validationJob = null
            notifyChanged(PAYLOAD_PLATE_VALIDATION)
        }
    }

    /**
     * Neither choice opens anything directly: each asks for its permission, and onActivityResult
     * opens the gallery or camera once the permission check passes.
     */
    private fun showSelectionDialog() {
        activity
            .dialogOkCancel(
                title = R.string.misuse_photo_selection_dialog_title,
                message = R.string.misuse_photo_selection_dialog_msg,
                centerButText = R.string.misuse_dialog_gallery,
                onCenterButClick =  { doRequestGalleryPermission() },
                action = activity.getString(R.string.misuse_dialog_photo) to {
                    doRequestCameraPermission()
                }
            )
            .setCanceledOnTouchOutside(true)
    }

    private fun doRequestGalleryPermission() {
        ActivityCompat.requestPermissions(activity, App.storagePermissions, RootActivity.STORAGE_PERMISSION_RESULT_CODE)
    }

    private fun doRequestCameraPermission() {
        ActivityCompat.requestPermissions(activity, App.cameraPermissions, RootActivity.CAMERA_PERMISSION_RESULT_CODE)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(intent, RootActivity.REQUEST_GALLERY_NODE_MISUSE)
    }

    /**
     * The image goes to a temp file in the cache directory shared through the FileProvider
     * authority "<package>.fileprovider"; when no app can handle the capture intent, nothing is
     * launched.
     */
    private fun openCamera() {
        val file = createImageFile()
        photoUri = FileProvider.getUriForFile(activity, "${app.packageName}.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(intent, RootActivity.REQUEST_CAMERA_NODE_MISUSE)
        }
    }

    private fun showPermissionDeniedToast() {
        app.showToast(R.string.misuse_photo_perm_denied, true)
    }

    private fun showPhotoErrorToast() {
        app.showToast(R.string.misuse_photo_err, true)
    }

    private fun showReportSuccessfulToast() {
        app.showToast(R.string.misuse_report_successful, true)
    }

    private fun showReportErrorToast() {
        app.showToast(R.string.misuse_report_err, true)
    }

    private fun showReportPhotoUploadErrorToast() {
        app.showToast(R.string.misuse_report_photo_err, true)
    }

    /**
     * Handles activity results and the permission request codes, and any other request code is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            // gallery pick result
            RootActivity.REQUEST_GALLERY_NODE_MISUSE -> {
                // The gallery result must carry data because the picked uri comes from it, while
                // the camera case below reads photoUri.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    convertDataToBitmap(data, false)
                } else {
                    showPhotoErrorToast()
                }
            }

            // camera capture result
            RootActivity.REQUEST_CAMERA_NODE_MISUSE -> {
                if (resultCode == Activity.RESULT_OK) {
                    convertDataToBitmap(data, true)
                } else {
                    log("ErrorCodeResultCamera: $resultCode")
                    showPhotoErrorToast()
                }
            }

            // storage permission request
            RootActivity.STORAGE_PERMISSION_RESULT_CODE -> {
                // The permission is checked again through app instead of reading the result code,
                // and a denied permission only shows a toast.
                if (app.hasStoragePermission) {
                    openGallery()
                } else {
                    showPermissionDeniedToast()
                }
            }

            // camera permission request
            RootActivity.CAMERA_PERMISSION_RESULT_CODE -> {
                if (app.hasCameraPermission) {
                    openCamera()
                } else {
                    showPermissionDeniedToast()
                }
            }
        }
    }

    /**
     * Both branches resize the image, rotate it by the angle from getRotation and read the file
     * name; the camera branch also clears photoUri, so a repeated result without a new capture
     * takes the uri-null path.
     */
    private fun convertDataToBitmap(data: Intent?, camera: Boolean) {
        val contentResolver = activity.contentResolver
        try {
            if (camera) { //camera
                val uri = photoUri
                if (uri != null) {
                    contentResolver.notifyChange(uri, null)
                    val rotation = getRotation(activity, uri, true)
                    selectedPhotoBitmap = rotate(getImageResized(activity, uri, DEFAULT_MIN_WIDTH_QUALITY), rotation)
                    selectedPhotoName = getFileName(activity, uri)
                    photoUri = null
                } else {
                    log("ConvertPhotoCamera: uriNull")
                    showPhotoErrorToast()
                }
            } else { // gallery
                val uri = data?.data
                if (uri != null) {
                    val rotation = getRotation(activity, uri, false)
                    val newBitmap = rotate(getImageResized(activity, uri, DEFAULT_MIN_WIDTH_QUALITY), rotation)
                    selectedPhotoName = getFileName(activity, uri)
                    selectedPhotoBitmap = newBitmap
                } else {
                    log("ConvertPhotoGallery: uriNull")
                    showPhotoErrorToast()
                }
            }
            log("PhotoUpdate: selectedPhotoBitmap: $selectedPhotoBitmap")
            // Runs after either branch, even when the uri was null, and sends the list payload
            // that refreshes both the button and the preview.
            dataValidation(true)
        } catch (e: FileNotFoundException) {
            e.message?.let { app.showToast(it) }
        }
    }

    /**
     * createTempFile inserts generated characters between the prefix and ".jpg", so each capture
     * gets a new file name.
     */
    private fun createImageFile() = File.createTempFile(TEMP_IMAGE_NAME, ".jpg", app.cacheDir)

    /**
     * sendBtnText is read from the layout at creation, so isProgressLoading can restore the label
     * after blanking it.
     */
    class Presenter(root: View) : NodePresenter(root) {
        val backBtn = root.find<ImageButton>(R.id.backBtn)
        val plateNumEt = root.find<EditText>(R.id.plateNumEt)
        val noteEt = root.find<EditText>(R.id.noteEt)
        val addPhotoBtn = root.find<Button>(R.id.addPhotoBtn)
        val removePhotoBtn = root.find<ImageButton>(R.id.removePhotoBtn)
        val photoPreview = root.find<ImageView>(R.id.photoPreview)
        val ecvState = root.find<TextView>(R.id.ecvState)
        val sendBtn = root.find<Button>(R.id.sendBtn)
        val sendProgBar = root.find<ProgressBar>(R.id.sendProgBar)
        var sendBtnText = ""
        var plateWatcher: TextWatcher? = null
        var noteWatcher: TextWatcher? = null

        init {
            addPhotoBtn.addDrawable(R.drawable.report_parking_photo_ico)
            sendBtnText = sendBtn.text.toString()
        }
    }
}
