/*
 * Drives one page of the registration ViewPager: a form where the user picks a resident or normal
 * account and fills in name, last name, email and licence plate, plus vehicle relation, birth year
 * and address for residents. getScreen inflates the layout, stores every view in a nullable field
 * and wires all listeners, so the other methods only act on views after it has run. Each edit or
 * pick calls formDataValidation(false), which recomputes the shared isFieldValid flag and enables
 * or disables the send button. Pressing send locks the fields and calls formDataValidation(true),
 * which shows errors or, when valid, runs create vehicle, then update profile, then profile
 * reload, then ends registration through the host activity. A failed profile update removes the
 * vehicles carrying the entered plate again.
 */
package online.fendetor.registration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import online.fendetor.App
import online.fendetor.R
import online.fendetor.afterTextChanged
import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiCreateVehicle
import online.fendetor.api.ApiGetVehicleList
import online.fendetor.api.ApiRemoveVehicle
import online.fendetor.api.ApiUpdateProfile
import online.fendetor.dpToPx
import online.fendetor.getCurrentYearAsInt
import online.fendetor.isEmailValid
import online.fendetor.onLicencePlateChanged
import online.fendetor.post
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.utils.LoadingButton

/**
 * layoutId is the form layout inflated in getScreen; a must be a RegistrationActivity for
 * onLoginCallback to finish the flow.
 */
class RegistrationFormScreen(val app: App, val a: Activity, vp: ViewPager, private val layoutId: Int) : RegistrationFlowScreen(app, a, vp) {

    companion object {
        /**
         * MIN_NAME_LENGTH and MIN_PLATE_LENGTH are checked only after the send button is pressed;
         * live validation rejects only empty text, so a one-letter name enables the button but
         * then fails with the length error.
         */
        private const val MIN_NAME_LENGTH: Int = 2
        const val MIN_PLATE_LENGTH = 3
        /**
         * Oldest year offered by the birth year spinner.
         */
        const val MIN_BIRTH_YEAR = 1900
        /**
         * CIS_VEHICLE_HINT tags the placeholder row of the relation spinner and counts as not
         * picked; ids 1 to 4 are the selectable rows; CIS_VEHICLE_OPT_UNDEFINED is sent for normal
         * accounts instead of a pick.
         */
        const val CIS_VEHICLE_HINT = -1
        const val CIS_VEHICLE_OPT_UNDEFINED = 0
        const val CIS_VEHICLE_OPT_OWNER = 1
        const val CIS_VEHICLE_OPT_LEASING = 2
        const val CIS_VEHICLE_OPT_COMPANY = 3
        const val CIS_VEHICLE_OPT_FAMILY = 4
    }

    private var cancelBtn: ImageButton? = null

    private var accountTypes: RadioGroup? = null
    private var residentRadioBtn: RadioButton? = null
    private var normalRadioBtn: RadioButton? = null
    private var moreInfoBtn: Button? = null
    private var problemBtn: Button? = null
    private var sendRequestBtn: LoadingButton? = null

    private var vehicleRelationSpinner: Spinner? = null
    private var birthYearSpinner: Spinner? = null

    private var vehicleRelationLayout: LinearLayout? = null
    private var birthYearLayout: LinearLayout? = null

    private var bottomBtnLayout: LinearLayout? = null

    private var nameEt: TextInputEditText? = null
    private var lastNameEt: TextInputEditText? = null
    private var emailEt: TextInputEditText? = null
    private var plateEt: TextInputEditText? = null
    private var streetEt: TextInputEditText? = null
    private var floorEt: TextInputEditText? = null
    private var flatNumEt: TextInputEditText? = null

    private var nameLayout: TextInputLayout? = null
    private var lastNameLayout: TextInputLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var plateLayout: TextInputLayout? = null
    private var streetLayout: TextInputLayout? = null
    private var floorLayout: TextInputLayout? = null
    private var flatNumLayout: TextInputLayout? = null

    private var scrollView: ScrollView? = null

    private var pickerAdapter: VehicleRelationPickerAdapter? = null
    private var birthPickerAdapter: BirthYearPickerAdapter? = null
    /**
     * Rebuilt on every initVehiclePicker call; its last entry is the hint row.
     */
    private val relationList: MutableList<VehicleRelation> = mutableListOf()
    /**
     * Years in descending order, followed by one hint value that is a string resource id, not a
     * year.
     */
    private var birthYearList: MutableList<Int> = mutableListOf()

    /**
     * Selects which field set is shown and validated; written only by showResidentFields and
     * showNormalFields.
     */
    private var accType: AccountType = AccountType.RESIDENT

    /**
     * Option id of the current relation pick; null or CIS_VEHICLE_HINT means nothing chosen.
     * Residents send it with the new vehicle.
     */
    var pickedRelation: Int? = null
    /**
     * Year from the birth year spinner; null or the hint resource id means nothing chosen.
     */
    private var pickedYear: Int? = null

    /**
     * Accumulator for one validation pass: formDataValidation sets it to true, and every validator
     * can only set it to false, so it ends as the AND of all checks.
     */
    private var isFieldValid: Boolean = false
    private var isResident: Boolean = false

    /**
     * Must run before any other method that touches views, since all view fields stay null until
     * here.
     */
    override fun getScreen(collection: ViewGroup): View {
        val layout= inflater.inflate(layoutId,collection,false) as ViewGroup

        //init view references
        cancelBtn = layout.findViewById(R.id.cancelBtn)

        accountTypes = layout.findViewById(R.id.accountTypeGroup)
        residentRadioBtn = layout.findViewById(R.id.accountResident)
        normalRadioBtn = layout.findViewById(R.id.accountPleb)

        moreInfoBtn = layout.findViewById(R.id.but_know_more)
        problemBtn = layout.findViewById(R.id.problemBtn)

        sendRequestBtn = layout.findViewById(R.id.sendRequestBtn)

        App.log("KeyboardVisibile: nameInit")
        nameEt = layout.findViewById(R.id.nameEt)
        lastNameEt = layout.findViewById(R.id.lastNameEt)
        emailEt = layout.findViewById(R.id.emailEt)
        plateEt = layout.findViewById(R.id.licencePlateEt)
        streetEt = layout.findViewById(R.id.streetEt)
        floorEt = layout.findViewById(R.id.floorEt)
        flatNumEt = layout.findViewById(R.id.flatNumEt)

        nameLayout = layout.findViewById(R.id.nameLayout)
        lastNameLayout = layout.findViewById(R.id.lastNameLayout)
        emailLayout = layout.findViewById(R.id.emailLayout)
        plateLayout = layout.findViewById(R.id.licencePlateLayout)
        birthYearLayout = layout.findViewById(R.id.birthYearSpinnerLayout)
        birthYearSpinner = layout.findViewById(R.id.birthYearSpinner)
        streetLayout = layout.findViewById(R.id.streetLayout)
        floorLayout = layout.findViewById(R.id.floorLayout)
        flatNumLayout = layout.findViewById(R.id.flatNumLayout)

        vehicleRelationSpinner = layout.findViewById(R.id.relationVehicle)
        vehicleRelationLayout = layout.findViewById(R.id.spinnerLayout)

        bottomBtnLayout = layout.findViewById(R.id.bottomBtnLayout)
        scrollView = layout.findViewById(R.id.formScroller)

        //button functionality
        cancelBtn?.setOnClickListener { a.onBackPressed() }
        // Both buttons open the same web page through an ACTION_VIEW intent.
        moreInfoBtn?.setOnClickListener { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example"))) }
        problemBtn?.setOnClickListener { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example"))) }
        // Order matters: old field errors are cleared, focus dropped and fields disabled before
        // validation, so a failing validation can re-enable them and a passing one keeps them
        // locked while the requests run.
        sendRequestBtn?.setOnClickListener {
            resetFields()

            looseFocusInTextFields()

            changeTextFieldsState(false)
            sendRequestBtn?.setLoading(true)

            formDataValidation(true)
        }

        // Attached before the resident button is checked below, so that default check runs this
        // listener once and lays out the resident fields and the button text.
        accountTypes?.setOnCheckedChangeListener { group, checkedId ->

            if (checkedId == residentRadioBtn?.id) {
                showResidentFields()
                formDataValidation(false)
            }
            else if (checkedId == normalRadioBtn?.id) {
                showNormalFields()
                formDataValidation(false)
            }

            setConfirmButtonText()
        }

        //defaultne sa zobrazuje formular pre obcana
        residentRadioBtn?.isChecked = true
        // Starts the send button in its normal, non-loading state.
        sendRequestBtn?.setLoading(false)

        //zistenie, kedy je otvorena klava
        KeyboardVisibilityEvent.setEventListener(a,
                KeyboardVisibilityEventListener {
                    // While the soft keyboard is open the bottom button row is removed from the
                    // layout; it comes back when the keyboard closes.
                    if (it) {
                        hideButtonLayout()
                    }
                    else {
                        showButtonLayout()
                    }
                })


        // Every text field revalidates live after each change, which keeps the send button's
        // enabled state current.
        nameEt?.afterTextChanged { formDataValidation(false) }
        lastNameEt?.afterTextChanged { formDataValidation(false) }
        emailEt?.afterTextChanged { formDataValidation(false) }
        streetEt?.afterTextChanged { formDataValidation(false) }
        floorEt?.afterTextChanged { formDataValidation(false) }
        flatNumEt?.afterTextChanged { formDataValidation(false) }

        // The plate gets its own watcher so onTextChanged can hand each raw change, this watcher
        // and the field to onLicencePlateChanged; validation then runs in afterTextChanged.
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                formDataValidation(false)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                plateEt?.let { onLicencePlateChanged(s.toString(), this, it) }
            }
        }
        plateEt?.addTextChangedListener(textWatcher)

        // Both pickers start on their hint row, which their listeners ignore, so building them
        // neither sets a pick nor opens the next picker.
        initVehiclePicker()
        initBirthYearPicker()

        // Only logs focus changes; it changes no state.
        nameEt?.setOnFocusChangeListener { v, hasFocus ->
            App.log("KeyboardVisibile: onFocusChange ${hasFocus}")
        }

        return layout
    }

    /**
     * Called from outside the screen; if getScreen has not run yet, nameEt is null and only a log
     * line is written, but the keyboard is still requested.
     */
    fun requestInitFocus() {
        App.log("KeyboardVisibile: requestRegistrationFormFocus")

        if (nameEt == null) {
            App.log("KeyboardVisibile: nameNull")
        }
        else {
            nameEt?.requestFocus()
        }

        app.showKeyboard()
    }



    /**
     * Fills the relation spinner with four options and a trailing hint row, all mapped to option
     * ids from the companion constants.
     */
    private fun initVehiclePicker() {
        relationList.clear()

        relationList.add(VehicleRelation(a, R.string.regform_vehicle_owner, CIS_VEHICLE_OPT_OWNER))
        relationList.add(VehicleRelation(a, R.string.regform_vehicle_leasing, CIS_VEHICLE_OPT_LEASING))
        relationList.add(VehicleRelation(a, R.string.regform_vehicle_company, CIS_VEHICLE_OPT_COMPANY))
        relationList.add(VehicleRelation(a, R.string.regform_vehicle_family, CIS_VEHICLE_OPT_FAMILY))
        relationList.add(VehicleRelation(a, R.string.regform_vehicle_rel, CIS_VEHICLE_HINT))

        pickerAdapter = VehicleRelationPickerAdapter(
            a,
            R.layout.reg_registration_form_vehicle_picker_layout,
            relationList)

        vehicleRelationSpinner?.adapter = pickerAdapter
        // Selects the position equal to the adapter's count; the listener skips exactly that
        // position, so this starting selection sets no pick.
        vehicleRelationSpinner?.setSelection(pickerAdapter!!.count)

        vehicleRelationSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                pickedRelation = null
            }

            // A real pick stores its option id, revalidates and, 200 ms later, opens the birth
            // year spinner, continuing the resident input chain.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem = parent?.getItemAtPosition(position) as VehicleRelation?

                if (vehicleRelationSpinner == null || position != vehicleRelationSpinner?.count) {
                    if (selectedItem != null) {
                        pickedRelation = selectedItem.optionId
                    }
                    else {
                        pickedRelation = null
                    }

                    formDataValidation(false)

                    post(200) {
                        birthYearSpinner?.performClick()
                    }
                }
            }
        }
    }

    /**
     * Builds the birth year spinner the same way as the relation spinner: real entries first, then
     * a hint entry that the listener skips.
     */
    private fun initBirthYearPicker() {
        birthYearList.clear()
        // Years run from the current year down to MIN_BIRTH_YEAR, newest first; with current year
        // Y the list holds Y - 1900 + 1 years before the hint is added.
        birthYearList = (getCurrentYearAsInt() downTo MIN_BIRTH_YEAR).toMutableList()

        // The hint row's value is this resource id; birthYearPickerValidation compares pickedYear
        // with the same id to treat the hint as unpicked.
        birthYearList.add(R.string.regform_birth_year)

        birthPickerAdapter = BirthYearPickerAdapter(
            a,
            R.layout.reg_registration_form_vehicle_picker_layout,
            birthYearList)

        birthYearSpinner?.adapter = birthPickerAdapter

        //obmedzi vysku rozbalovacieho zoznamu rokov
        try {
            // Reaches the spinner's internal popup by reflection to cap the dropdown at 250 dp;
            // any failure is swallowed and the default height stays.
            val popup = Spinner::class.java.getDeclaredField("mPopup")
            popup.isAccessible = true
            val window = popup.get(birthYearSpinner) as ListPopupWindow
            window.height = app.dpToPx(250f)
        }
        catch (e: Exception) {
        }


        birthPickerAdapter?.let { birthYearSpinner?.setSelection(it.count) }

        birthYearSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                pickedYear = null
            }

            // A real pick stores the year, revalidates, then moves focus to the street field and
            // shows the keyboard.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedYear = parent?.getItemAtPosition(position) as Int?

                if (birthPickerAdapter == null || position != birthPickerAdapter?.count) {
                    pickedYear = selectedYear
                    formDataValidation(false)

                    streetEt?.requestFocus()
                    app.showKeyboard()
                }
            }
        }
    }

    /**
     * Hides the resident-only inputs; since formDataValidation checks them only when accType is
     * RESIDENT, they are also dropped from validation. The plate becomes the last field, so its
     * Done action just hides the keyboard.
     */
    private fun showNormalFields() {
        App.log("showFields: showNormalFields")

        accType = AccountType.NORMAL

        vehicleRelationLayout?.setGone()
        birthYearLayout?.setGone()
        streetLayout?.setGone()
        floorLayout?.setGone()
        flatNumLayout?.setGone()

        setEditTextDone(plateEt)

        //zmeni klavesu a kla sa skryje keby je zobrazena
        plateEt?.setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                plateEt?.let { app.hideKeyboard(it) }
                plateEt?.clearFocus()
                App.log("showFields: clearing focus")
            }
            // Returning true consumes every editor action, so the IME gets no default handling;
            // this listener replaces the one set by showResidentFields.
            true
        }
    }

    /**
     * Shows the resident inputs and sets up the keyboard chain plate, relation spinner, birth year
     * spinner, street, floor, flat number.
     */
    private fun showResidentFields() {
        App.log("showFields: showResidentFields")

        accType = AccountType.RESIDENT

        vehicleRelationLayout?.setVisible()
        birthYearLayout?.setVisible()
        streetLayout?.setVisible()
        floorLayout?.setVisible()
        flatNumLayout?.setVisible()

        setEditTextDone(plateEt)
        setEditTextNext(streetEt, floorEt)
        setEditTextNext(floorEt, flatNumEt)
        setEditTextDone(flatNumEt)

        //skryje klavesu a otvori vyber vztahu k vozidlu
        plateEt?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v != null) {
                    v.clearFocus()
                    app.hideKeyboard(v)
                }

                // Opens the relation dropdown 200 ms after Done; its listener then opens the year
                // picker, whose listener focuses the street field.
                post(200) {
                    vehicleRelationSpinner?.performClick()
                }
            }
            true
        }

        //zatvori klavesu
        flatNumEt?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE && v != null) {
                // Done on the flat number ends the chain by dropping focus and hiding the
                // keyboard.
                v.clearFocus()
                app.hideKeyboard(v)
            }
            true
        }
    }

    private fun setEditTextDone(et: TextInputEditText?) {
        et?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    /**
     * Sets the Next action on et1 and points its focus-down target at et2, but only when both
     * fields exist.
     */
    private fun setEditTextNext(et1: TextInputEditText?, et2: TextInputEditText?) {
        et1?.imeOptions = EditorInfo.IME_ACTION_NEXT

        if (et2 != null && et1 != null) {
            et1.nextFocusDownId = et2.id
        }
    }

    /**
     * Two modes share the same checks. With afterMainBtnClicked false, validators get null
     * messages and so only test for empty text, picker backgrounds are reset to the normal look
     * and the result only enables the send button. With true, errors are shown, name and plate
     * length and email format are checked too, and a valid form starts the requests.
     */
    fun formDataValidation(afterMainBtnClicked: Boolean) {
        //1.povienne polozky: meno, priezvisko, email, spz
        //2.ak je user residednt tak navyse adresa, rok narodenia, vztah k vozidlu
        //3.ak je user normal tak vztah k vozidlu vyplneny nie je

        val name = nameEt?.text.toString()
        val lastName = lastNameEt?.text.toString()
        val email = emailEt?.text.toString()
        val licencePlate = plateEt?.text.toString()

        val street = streetEt?.text.toString()
        val floor = floorEt?.text.toString()
        val flatNum = flatNumEt?.text.toString()

        isFieldValid = true
        // isResident is only set inside the button-click path. It later decides which relation is
        // sent with the vehicle and which status is reported on success, so the live-validation
        // path leaves it as the last click set it.

        if (afterMainBtnClicked) {
            isResident = false
            nameFieldValidation(name, nameEt, a.getString(R.string.regform_name_err), a.getString(R.string.regform_name_err_2))
            nameFieldValidation(lastName, lastNameEt, a.getString(R.string.regform_lastname_err), a.getString(R.string.regform_lastname_err_2))
            emailFieldValidation(email, emailEt, a.getString(R.string.regform_email_err_1), a.getString(R.string.regform_email_err_2))
            licencePlateValidation(licencePlate, plateEt, a.getString(R.string.regform_licence_plate_err), a.getString(R.string.regform_licence_plate_err2))

            if (accType == AccountType.RESIDENT) {
                isResident = true

                // Passing true here gives unpicked spinners the error background.
                birthYearPickerValidation(afterMainBtnClicked)
                fieldValidation(street, streetEt, a.getString(R.string.regform_street_err))
                fieldValidation(floor, floorEt, a.getString(R.string.regform_floor_err))
                fieldValidation(flatNum, flatNumEt, a.getString(R.string.regform_apartment_err))
                vehiclePickerValidation(afterMainBtnClicked)
            }

            // isFieldValid now holds the result of every check made in this click.
            if (isFieldValid) {
                //register user
                try {
                    if (isResident) {
                        registerUser(name, lastName, email, null, pickedYear, street, floor, flatNum, licencePlate)
                    }
                    else {
                        // Normal accounts send only names, email and plate; year and address go as
                        // null. birthDate is null in both branches.
                        registerUser(name, lastName, email, null, null, null, null, null, licencePlate)
                    }
                }
                catch (e: ApiCallError) {
                    e.message?.let {
                        app.showToast(it)
                    }
                    sendRequestBtn?.setLoading(false)
                }
            }
            else {
                // Invalid data ends the click here: toast, loading off, and fields unlocked for
                // editing.
                app.showToast(a.getString(R.string.regform_invalid_data), true)

                sendRequestBtn?.setLoading(false)

                changeTextFieldsState(true)
            }
        }
        else {
            // Live mode: no error text is set, so a one-letter name or a malformed email still
            // counts as valid until send is pressed.
            nameFieldValidation(name, nameEt, null, null)
            nameFieldValidation(lastName, lastNameEt, null, null)
            emailFieldValidation(email, emailEt, null, null)
            licencePlateValidation(licencePlate, plateEt, null, null)

            if (accType == AccountType.RESIDENT) {
                birthYearPickerValidation(afterMainBtnClicked)
                fieldValidation(street, streetEt, null)
                fieldValidation(floor, floorEt, null)
                fieldValidation(flatNum, flatNumEt, null)
                vehiclePickerValidation(afterMainBtnClicked)
            }

            sendRequestBtn?.setButtonEnabled(isFieldValid)
        }
    }

    /**
     * Entry to the request chain; it only forwards to createVehicle, so the vehicle is created
     * before the profile is updated.
     */
    private fun registerUser(
        name: String?,
        lastName: String?,
        email: String?,
        birthDate: String?,
        birthYear: Int?,
        street: String?,
        floor: String?,
        flatNum: String?,
        plate: String?,
    ) {
        createVehicle(
            name,
            lastName,
            email,
            birthDate,
            birthYear,
            street,
            floor,
            flatNum,
            plate
        )
    }

    /**
     * Creates the vehicle first; only on success does updateProfile run, and an error returns the
     * form to its editable state.
     */
    private fun createVehicle(
        name: String?,
        lastName: String?,
        email: String?,
        birthDate: String?,
        birthYear: Int?,
        street: String?,
        floor: String?,
        flatNum: String?,
        plate: String?,
    ) {
        apiCall(
            apiBlock = {
                if (isResident) {
                    // Residents send the picked relation id; normal accounts send
                    // CIS_VEHICLE_OPT_UNDEFINED (0).
                    ApiCreateVehicle(app.api, plate, null, null, null, pickedRelation)
                }
                else {
                    ApiCreateVehicle(app.api, plate, null, null, null, RegistrationFormScreen.CIS_VEHICLE_OPT_UNDEFINED)
                }
            },
            onError = {
                onRegisterCallback(it)
                App.log("session: " + app.session)
            },
            onSuccess = {
                updateProfile(name, lastName, email, birthDate, birthYear, street, floor, flatNum, plate)
            }
        )
    }

    /**
     * Rollback after a failed profile update: lists the account's vehicles and removes each one
     * whose lpn equals the entered plate exactly; with a null plate nothing is removed.
     */
    private fun getVehicle(plate: String?) {
        apiCall(
                apiBlock = { ApiGetVehicleList(app.api) },
                onError = { onRegisterCallback(it) },
                onSuccess = {
                    it.vehicles.forEach { vehicle ->
                        if (plate != null && vehicle.lpn == plate) {
                            removeVehicle(vehicle.vehicleId)
                        }
                    }
                }
        )
    }

    /**
     * On success the form is unlocked and loading stopped again, repeating what onRegisterCallback
     * already did before the rollback.
     */
    private fun removeVehicle(vehicleId: Long) {
        apiCall(
                apiBlock = { ApiRemoveVehicle(app.api, vehicleId) },
                onError = { onRegisterCallback(it) },
                onSuccess = {
                    //Vehicle removed
                    changeTextFieldsState(true)
                    sendRequestBtn?.setLoading(false)
                }
        )
    }

    /**
     * Sends the profile with isResident as the account kind; the null arguments fill positions
     * this form does not collect.
     */
    private fun updateProfile(
        name: String?,
        lastName: String?,
        email: String?,
        birthDate: String?,
        birthYear: Int?,
        street: String?,
        floor: String?,
        flatNum: String?,
        plate: String?
    ) {
        // On success the returned roles are stored both as user role and temporary role, then the
        // profile reload reports to onLoginCallback.
        apiCall(
            apiBlock = {
                ApiUpdateProfile(
                    app.api,
                    isResident,
                    name,
                    lastName,
                    birthDate,
                    birthYear,
                    email,
                    null,
                    street,
                    null,
                    floor,
                    flatNum
                )
            },
            onError = {
                onRegisterCallback(it)
                getVehicle(plate)
            },
            onSuccess = {
                app.setUserRole(it.profileUpdateResponse.roles)
                app.setTempRole(it.profileUpdateResponse.roles)
                app.getUserProfile(this@RegistrationFormScreen::onLoginCallback)
            }
        )
    }

    /**
     * Shared error ending: shows the error text, unlocks the fields and stops the loading button.
     */
    private fun onRegisterCallback(err: ApiCallError) {
        app.showToast(app.errorAsString(err))
        changeTextFieldsState(true)
        sendRequestBtn?.setLoading(false)
    }

    /**
     * A successful profile reload ends registration with a status chosen by isResident, as set by
     * the last send click; an error leaves the form open and editable.
     */
    fun onLoginCallback(err: ApiCallError?) {
        if (err == null) {
            val mActivity = a as RegistrationActivity
            if (isResident) {
                mActivity.cancelRegistration(RegistrationActivity.UserStatus.REGISTERED_RESIDENT)
            }
            else {
                mActivity.cancelRegistration(RegistrationActivity.UserStatus.REGISTERED_NORMAL)
            }
        }
        else {
            app.showToast(app.errorAsString(err))
            changeTextFieldsState(true)
            sendRequestBtn?.setLoading(false)
        }
    }

    /**
     * With err null only emptiness makes the form invalid and no error text is shown; with err
     * set, empty text also puts err on the field.
     */
    private fun fieldValidation(text: String?, field: TextInputEditText?, err: String?) {
        if (err != null) {
            if (text.isNullOrEmpty()) {
                field?.error = err
                isFieldValid = false
            }
        }
        else {
            if (text.isNullOrEmpty()) {
                isFieldValid = false
            }
        }
    }

    /**
     * After a click, empty text gets errEmptyText and text shorter than MIN_PLATE_LENGTH gets
     * errDigits: "AB" fails with errDigits, "ABC" passes. Live mode only rejects empty text.
     */
    private fun licencePlateValidation(
            text: String?,
            field: TextInputEditText?,
            errEmptyText: String?,
            errDigits: String?
    )
    {
        if (errEmptyText != null || errDigits != null) {
            if (text.isNullOrEmpty()) {
                field?.error = errEmptyText
                isFieldValid = false
            }
            else if (text.length < MIN_PLATE_LENGTH) {
                field?.error = errDigits
                isFieldValid = false
            }
        }
        else {
            if (text.isNullOrEmpty()) {
                isFieldValid = false
            }
        }
    }

    /**
     * After a click, empty text gets errEmptyText and non-empty text failing isEmailValid gets
     * errEmailCheck; live mode only rejects empty text.
     */
    private fun emailFieldValidation(text: String?, field: TextInputEditText?, errEmptyText: String?, errEmailCheck: String?) {
        if (errEmptyText != null || errEmailCheck != null) {
            if (text.isNullOrEmpty()) {
                field?.error = errEmptyText
                isFieldValid = false
            }
            else {
                if (!isEmailValid(text)) {
                    field?.error = errEmailCheck
                    isFieldValid = false
                }
            }
        }
        else {
            if (text.isNullOrEmpty()) {
                isFieldValid = false
            }
        }
    }

    /**
     * After a click, "J" fails with errLength (1 < MIN_NAME_LENGTH of 2) and "Jo" passes; live
     * mode only rejects empty text.
     */
    private fun nameFieldValidation(text: String?, field: TextInputEditText?, errEmptyText: String?, errLength: String?) {
        if (errEmptyText != null || errLength != null) {
            if (text.isNullOrEmpty()) {
                field?.error = errEmptyText
                isFieldValid = false
            }
            else if (text.length < MIN_NAME_LENGTH) {
                field?.error = errLength
                isFieldValid = false
            }
        }
        else {
            if (text.isNullOrEmpty()) {
                isFieldValid = false
            }
        }
    }

    /**
     * An unpicked relation always fails, but the error background appears only after a click; live
     * validation resets it to the normal look.
     */
    private fun vehiclePickerValidation(afterMainBtnClicked: Boolean) {
        if(pickedRelation == null || pickedRelation == CIS_VEHICLE_HINT) {
            isFieldValid = false
            changePickerColor(vehicleRelationLayout, afterMainBtnClicked)
        } else {
            changePickerColor(vehicleRelationLayout, false)
        }
    }

    /**
     * pickedYear equals the resource id when the hint row itself was stored, so that value counts
     * as not picked.
     */
    private fun birthYearPickerValidation(afterMainBtnClicked: Boolean) {
        if(pickedYear == null || pickedYear == R.string.regform_birth_year) {
            isFieldValid = false
            changePickerColor(birthYearLayout, afterMainBtnClicked)
        } else {
            changePickerColor(birthYearLayout, false)
        }
    }

    /**
     * The flag alone chooses the look: true gives the error background, false the normal one.
     */
    private fun changePickerColor(pickerLayout: View?, afterMainBtnClicked: Boolean) {

        if (afterMainBtnClicked) {
            pickerLayout?.setBackgroundResource(R.drawable.spinner_background_err)
        }
        else {
            pickerLayout?.setBackgroundResource(R.drawable.spinner_background_ok)
        }
    }

    /**
     * Clears only text field errors; picker backgrounds are updated by the picker validations that
     * run next.
     */
    private fun resetFields() {
        nameEt?.error = null
        lastNameEt?.error = null
        emailEt?.error = null
        plateEt?.error = null

        streetEt?.error = null
        floorEt?.error = null
        flatNumEt?.error = null
    }

    enum class AccountType {
        RESIDENT,
        NORMAL
    }

    private  fun showButtonLayout() {
        bottomBtnLayout?.setVisible()
    }

    private fun hideButtonLayout() {
        bottomBtnLayout?.setGone()
    }

    /**
     * Residents see the send-request text and normal accounts the finish text; both the shown text
     * and the LoadingButton's default text are set.
     */
    private fun setConfirmButtonText() {
        when (accType) {
            AccountType.RESIDENT -> {
                sendRequestBtn?.buttonText = a.getString(R.string.regform_send_request_text)
                sendRequestBtn?.setDefaultButtonText(a.getString(R.string.regform_send_request_text))
            }

            AccountType.NORMAL -> {
                sendRequestBtn?.buttonText = a.getString(R.string.regform_finish_text)
                sendRequestBtn?.setDefaultButtonText(a.getString(R.string.regform_finish_text))
            }
        }
    }

    fun looseFocusInTextFields() {
        nameEt?.clearFocus()
        lastNameEt?.clearFocus()
        emailEt?.clearFocus()
        plateEt?.clearFocus()
        streetEt?.clearFocus()
        floorEt?.clearFocus()
        flatNumEt?.clearFocus()
    }

    /**
     * Locks or unlocks all seven text fields; they stay locked while a send request runs and are
     * unlocked on every failure path.
     */
    fun changeTextFieldsState(state: Boolean) {
        nameEt?.isEnabled = state
        lastNameEt?.isEnabled = state
        emailEt?.isEnabled = state
        plateEt?.isEnabled = state
        streetEt?.isEnabled = state
        floorEt?.isEnabled = state
        flatNumEt?.isEnabled = state
    }
}
