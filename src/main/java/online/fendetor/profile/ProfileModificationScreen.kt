/*
 * Shows the logged-in user's profile as one page of a pager flow and lets the user edit it, or
 * upgrade from a normal account to a resident one by adding birth year, address, licence plate and
 * vehicle relation. getScreen binds the views, sets the fields by session role, fills them from
 * the stored profile and attaches listeners. Three flags drive everything: m_isResident (from the
 * role), m_isEditing (plain edit) and m_isUpgrading (upgrade in progress); editMode and
 * formDataValidation branch on them. Live text and picker changes run silent validation and
 * compare each field with the stored profile to decide which buttons are enabled. A submit runs
 * validation with error messages and then calls ApiUpdateProfile, followed by ApiCreateVehicle for
 * an upgrade, and finishes ProfileActivity with a result code.
 */
package online.fendetor.profile

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.viewpager.widget.ViewPager

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.lang.reflect.Field

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import online.fendetor.App
import online.fendetor.LoggedInUser
import online.fendetor.R
import online.fendetor.afterTextChanged
import online.fendetor.dpToPx
import online.fendetor.getCurrentYearAsInt
import online.fendetor.isActive
import online.fendetor.isActiveColoredOnly
import online.fendetor.isEmailValid
import online.fendetor.onClick
import online.fendetor.onLicencePlateChanged
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiCreateVehicle
import online.fendetor.api.ApiUpdateProfile
import online.fendetor.registration.BirthYearPickerAdapter
import online.fendetor.registration.CustomSpinner
import online.fendetor.registration.RegistrationFlowScreen
import online.fendetor.registration.RegistrationFormScreen
import online.fendetor.registration.VehicleRelation
import online.fendetor.registration.VehicleRelationPickerAdapter

/**
 * @property app Shared [App] instance reference.
 * @property activity [Activity] instance is needed in order to pass it to [RegistrationFlowScreen] class
 */

class ProfileModificationScreen(
    val app: App,
    val activity: Activity, vp: ViewPager, @LayoutRes private val layoutId: Int
) : RegistrationFlowScreen(app, activity, vp) {

    /**
     * m_INIT_BIRTH_YEAR_POS and m_PHONE_NUM_LENGTH are declared here. m_MIN_BIRTH_YEAR is the last
     * year offered, and m_NAME_LENGTH is the shortest allowed name.
     */
    companion object {
        private const val m_INIT_BIRTH_YEAR_POS = 40
        private const val m_MIN_BIRTH_YEAR = 1900
        private const val m_NAME_LENGTH = 2
        private const val m_PHONE_NUM_LENGTH = 9
    }

    /**
     * Options for the vehicle-relation picker, rebuilt by initVehiclePicker; the last entry is the
     * hint, whose option id is -1.
     */
    private val m_relationList: MutableList<VehicleRelation> = mutableListOf()
    /**
     * Birth years from the current year down to m_MIN_BIRTH_YEAR, followed by one hint entry
     * holding the resource id R.string.regform_birth_year. initBirthYearPicker replaces the list,
     * and findYearPosInArray searches it, so it must be built before fillData runs.
     */
    private var m_birthYearList: MutableList<Int> = mutableListOf()

    private var m_phoneNum: TextInputEditText? = null
    /**
     * A tap disables it before moving to the next page; enablePhoneButton and editMode(true) turn
     * it back on.
     */
    private var m_updatePhoneBtn: InterceptableFrameLayout? = null

    private var m_nameLayout: TextInputLayout? = null
    private var m_nameEt: TextInputEditText? = null
    private var m_lastNameLayout: TextInputLayout? = null
    private var m_lastNameEt: TextInputEditText? = null
    private var m_emailLayout: TextInputLayout? = null
    private var m_emailEt: TextInputEditText? = null
    private var m_streetLayout: TextInputLayout? = null
    private var m_streetEt: TextInputEditText? = null
    private var m_floorLayout: TextInputLayout? = null
    private var m_floorEt: TextInputEditText? = null
    private var m_flatNumLayout: TextInputLayout? = null
    private var m_flatNumEt: TextInputEditText? = null
    private var m_plateLayout: TextInputLayout? = null
    private var m_plateEt: TextInputEditText? = null

    private var m_vehicleRelationLayout: LinearLayout? = null
    private var m_birthYearLayout: LinearLayout? = null
    private var m_bottomBtnLayout: LinearLayout? = null

    private var m_updateProfileButton: Button? = null
    private var m_updateProfileLayout: FrameLayout? = null
    /**
     * Label read from the layout in getScreen, so isUpdateProgressLoading can restore it after
     * blanking the button while the progress bar shows.
     */
    private var m_updateProfileBtnName = ""
    private var m_updateProfileProgBar: ProgressBar? = null

    private var m_startResidentReg: Button? = null
    private var m_finishResidentRegLayout: FrameLayout? = null
    private var m_finishResidentRegProgBar: ProgressBar? = null
    private var m_finishResidentReg: Button? = null
    /**
     * Label of the finish-upgrade button, kept for the same restore in isFinishRegProgressLoading.
     */
    private var m_finishRegistrationBtnName = ""
    private var m_cancelIcon: ImageButton? = null
    private var m_cancel: Button? = null
    private var m_residentModifcationWarning: TextView? = null
    private var m_editProfileDataButton: Button? = null

    private var m_birthYearSpinner: CustomSpinner? = null
    private var m_birthPickerAdapter: BirthYearPickerAdapter? = null
    private var m_vehicleRelationSpinner: Spinner? = null
    private var m_pickerAdapter: VehicleRelationPickerAdapter? =
        null
    /**
     * Remembered so showResidentFields can remove the previous plate watcher before it adds a new
     * one.
     */
    private var m_plateWatcher: TextWatcher? = null

    /**
     * Confirmation dialog shown to residents before an update; dismissed in the success handler of
     * updateProfile.
     */
    private var m_residentDataChangeDlg: AlertDialog? = null

    /**
     * Set only by showFieldsByRole; decides which fields are validated and which address and
     * birth-year values are sent.
     */
    private var m_isResident: Boolean = false
    /**
     * True from initResidentUpgrade until cancelResidentUpgrade; an upgrade also validates plate
     * and relation and creates a vehicle after the profile update.
     */
    private var m_isUpgrading: Boolean = false

    /**
     * The picked birth year, or null; when the hint entry is selected it can hold the hint's
     * resource id, which the validators treat as nothing picked.
     */
    private var m_pickedYear: Int? = null
    /**
     * Option id of the chosen relation: 1 to 4 for real options and -1 for the hint.
     */
    private var m_pickedRelation: Int? = null

    // The listener classes beside this screen reach its pickers through these.
    internal val birthYearSpinner get() = m_birthYearSpinner
    internal val vehicleRelationSpinner get() = m_vehicleRelationSpinner
    internal val pickerAdapter get() = m_pickerAdapter
    internal var pickedRelation
        get() = m_pickedRelation
        set(value) { m_pickedRelation = value }

    /**
     * True during a plain edit; editMode checks it before m_isUpgrading, so only one of the two
     * branches runs.
     */
    private var m_isEditing: Boolean = false
    /**
     * Accumulator for one validation run: formDataValidation sets it to true, and each field
     * validator only ever sets it to false, so it stays true only if every checked field passes.
     */
    private var m_isFieldValid: Boolean = false
    /**
     * True only when a real birth year is picked and it differs from the stored profile's year.
     */
    private var m_isBirthYearValidFromProfile: Boolean = false
    /**
     * Name, last name, email, floor, street and flat flags are each true when that field's text
     * differs from the stored profile; isAtLeastOneDifferent ORs them to decide whether an update
     * is worth sending.
     */
    private var m_isNameValid: Boolean = false
    private var m_isLastNameValid: Boolean = false
    private var m_isEmailValid: Boolean = false
    private var m_isFloorValid: Boolean = false
    private var m_isStreetValid: Boolean = false
    private var m_isFlatValid: Boolean = false

    /**
     * Inflates the page, binds every view and wires the buttons, then runs role setup, editMode,
     * pickers, fillData and registerListeners in a fixed order. showFieldsByRole must set
     * m_isResident before editMode reads it. initBirthYearPicker must come before fillData because
     * pickProfileYear searches the year list. registerListeners runs last so the first fillData's
     * setText calls do not trigger validation.
     */
    override fun getScreen(collection: ViewGroup): View {
        val rootView: View = inflater.inflate(layoutId, collection, false)
        rootView as ViewGroup

        m_cancelIcon = rootView.findViewById<ImageButton>(R.id.cancelBtn)
        m_editProfileDataButton = rootView.findViewById<Button>(R.id.editDataBtn)

        m_updatePhoneBtn = rootView.findViewById<InterceptableFrameLayout>(R.id.updatePhoneBtn)
        m_bottomBtnLayout = rootView.findViewById<LinearLayout>(R.id.bottomBtnLayout)

        m_updateProfileButton = rootView.findViewById<Button>(R.id.updateProfileButton)
        m_updateProfileLayout = rootView.findViewById<FrameLayout>(R.id.updateLayout)
        m_updateProfileProgBar = rootView.findViewById<ProgressBar>(R.id.updateProgBar)
        m_updateProfileBtnName = m_updateProfileButton?.text.toString()

        m_finishResidentRegLayout = rootView.findViewById<FrameLayout>(R.id.regAsResidentLayout)
        m_finishResidentRegProgBar = rootView.findViewById<ProgressBar>(R.id.regAsResidentProgBar)
        m_finishResidentReg = rootView.findViewById<Button>(R.id.registerAsResident)
        m_finishRegistrationBtnName = m_finishResidentReg?.text.toString()
        m_startResidentReg = rootView.findViewById<Button>(R.id.startResidentReg)
        m_cancel = rootView.findViewById<Button>(R.id.cancelUpgrade)

        m_nameEt = rootView.findViewById<TextInputEditText>(R.id.nameEt)
        m_lastNameEt = rootView.findViewById<TextInputEditText>(R.id.lastNameEt)
        m_emailEt = rootView.findViewById<TextInputEditText>(R.id.emailEt)
        m_plateEt = rootView.findViewById<TextInputEditText>(R.id.licencePlateEt)
        m_streetEt = rootView.findViewById<TextInputEditText>(R.id.streetEt)
        m_floorEt = rootView.findViewById<TextInputEditText>(R.id.floorEt)
        m_flatNumEt = rootView.findViewById<TextInputEditText>(R.id.flatNumEt)

        m_birthYearLayout = rootView.findViewById<LinearLayout>(R.id.birthYearSpinnerLayout)
        m_birthYearSpinner = rootView.findViewById<CustomSpinner>(R.id.birthYearSpinner)

        m_vehicleRelationSpinner = rootView.findViewById<Spinner>(R.id.relationVehicle)
        m_vehicleRelationLayout = rootView.findViewById<LinearLayout>(R.id.spinnerLayout)

        m_nameLayout = rootView.findViewById<TextInputLayout>(R.id.nameLayout)
        m_lastNameLayout = rootView.findViewById<TextInputLayout>(R.id.lastNameLayout)
        m_emailLayout = rootView.findViewById<TextInputLayout>(R.id.emailLayout)
        m_plateLayout = rootView.findViewById<TextInputLayout>(R.id.licencePlateLayout)
        m_streetLayout = rootView.findViewById<TextInputLayout>(R.id.streetLayout)
        m_floorLayout = rootView.findViewById<TextInputLayout>(R.id.floorLayout)
        m_flatNumLayout = rootView.findViewById<TextInputLayout>(R.id.flatNumLayout)
        m_phoneNum = rootView.findViewById<TextInputEditText>(R.id.phoneNumEt)
        m_residentModifcationWarning = rootView.findViewById<TextView>(R.id.residentWarning)

        //Hide upgrade finalize and cancel buttons
        m_cancel?.let { it.setGone() }
        // The finish and cancel buttons belong to the upgrade flow; editMode shows them only while
        // m_isUpgrading is true.
        m_finishResidentReg?.let { it.setGone() }

        setProfileNumber()

        // Submit for a plain edit. A blocked user only gets a toast. A resident whose role is not
        // temporary must confirm in a dialog first. Anyone else gets the progress state and locked
        // fields right away, then formDataValidation(true) validates with messages and sends the
        // update.
        m_updateProfileButton?.setOnClickListener {
            if (app.isBlocked) {
                app.showToast(R.string.blocked_user_message, true)
            } else {
                // Clears old error messages so only the failures of this run are shown.
                resetFields()

                val user: LoggedInUser? = app.loggedInUser

                if (user != null) {

                    if (m_isResident && !user.isTempResident) {
                        showResidentDataChangeDlg()
                    } else {
                        isUpdateProgressLoading(true)
                        looseFocusInTextFields()
                        changeTextFieldsState(false)
                        formDataValidation(true)
                    }
                } else {
                    // Without a logged-in user nothing is locked or sent, and the button stays
                    // usable.
                    App.log("Internal Error")
                }
            }
        }


        // Closing the page reports that the profile was not updated.
        m_cancelIcon?.setOnClickListener {
            (activity as ProfileActivity).finishProfileActivity(ProfileActivity.RESULT_PROFILE_NOT_UPDATED)
        }

        m_updatePhoneBtn?.setOnClickListener {
            // Disabled first so a second tap cannot advance the pager twice; enablePhoneButton
            // re-enables it.
            m_updatePhoneBtn?.isEnabled = false
            switchToNextPage()
        }

        // Hides the bottom button row while the soft keyboard is open and shows it again when the
        // keyboard closes, so the row does not sit above the keyboard.
        KeyboardVisibilityEvent.setEventListener(activity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {

                    hideButtonLayout()
                } else {
                    showButtonLayout()
                }
            }
        })

        // Starts the resident upgrade unless the user is blocked.
        m_startResidentReg?.let {
            it.onClick {
                if (app.isBlocked) {
                    app.showToast(R.string.blocked_user_message, true)
                } else {
                    initResidentUpgrade()
                }
            }
        }

        m_cancel?.let {
            it.onClick {
                cancelResidentUpgrade()
            }
        }

        // Finishing an upgrade locks the fields, shows progress and submits; formDataValidation
        // takes the upgrade branch because m_isUpgrading is true and m_isResident is false.
        m_finishResidentReg?.let {
            it.onClick {
                changeTextFieldsState(false)
                isFinishRegProgressLoading(true)
                formDataValidation(true)
            }
        }

        //check if user have temp or normal role
        showFieldsByRole()
        // Both m_isEditing and m_isUpgrading are false here, so editMode takes its default branch
        // and leaves the fields read-only.
        editMode(false)
        initBirthYearPicker()
        initVehiclePicker()
        fillData()
        registerListeners()

        return rootView
    }

    /**
     * Re-enables the phone button that its own click handler disabled before switching pages.
     */
    fun enablePhoneButton()
    {
        m_updatePhoneBtn?.isEnabled = true
    }

    /**
     * Switches the update button between its loading state (bar visible, button disabled and
     * blank) and its normal state with the saved label. Every failure path calls it with false to
     * undo a submit.
     */
    private fun isUpdateProgressLoading(enable: Boolean) {

        if (enable) {
            m_updateProfileProgBar?.let { it.setVisible() }
            m_updateProfileButton?.isEnabled = false
            m_updateProfileButton?.text = ""
        } else {
            m_updateProfileProgBar?.let { it.setGone() }
            m_updateProfileButton?.isEnabled = true
            m_updateProfileButton?.text = m_updateProfileBtnName
        }
    }

    /**
     * Same loading switch for the finish-upgrade button, restoring m_finishRegistrationBtnName.
     */
    private fun isFinishRegProgressLoading(enable: Boolean) {
        if (enable) {
            m_finishResidentRegProgBar?.let { it.setVisible() }
            m_finishResidentReg?.isEnabled = false
            m_finishResidentReg?.text = ""
        } else {
            m_finishResidentRegProgBar?.let { it.setGone() }
            m_finishResidentReg?.isEnabled = true
            m_finishResidentReg?.text = m_finishRegistrationBtnName
        }
    }

    /**
     * Rebuilds the year list and adapter, enlarges the dropdown, and selects m_pickedYear or else
     * the hint. The item listener is detached during setup so building the picker is not handled
     * as a user pick.
     */
    private fun initBirthYearPicker() {
        unregisterBirthYearItemListener()
        m_birthYearList.clear()

        // Example: if the current year is Y, index 0 holds Y and index Y−1900 holds 1900, which
        // gives Y−1899 years before the hint.
        m_birthYearList = (getCurrentYearAsInt() downTo m_MIN_BIRTH_YEAR).toMutableList()

        // The hint goes last; its value is the resource id, and birthYearPickerValidation compares
        // against that id to recognise it.
        m_birthYearList.add(R.string.regform_birth_year)

        m_birthPickerAdapter = BirthYearPickerAdapter(
            activity,
            R.layout.reg_registration_form_vehicle_picker_layout,
            m_birthYearList
        )

        m_birthYearSpinner?.adapter = m_birthPickerAdapter

        //increase dropdown height
        try {
            // Reads Spinner's private mPopup through reflection. If the field is missing or is not
            // a ListPopupWindow, the exception is caught and the dropdown keeps its default
            // height.
            val popup: Field = Spinner::class.java.getDeclaredField("mPopup")
            popup.isAccessible = true

            // Get private mPopup member variable and try cast to ListPopupWindow
            val popupWindow: ListPopupWindow =
                popup.get(m_birthYearSpinner) as ListPopupWindow

            // Set popupWindow height to 250dp
            popupWindow.height = app.dpToPx(250F)
        } catch (e: Exception) {
        }

        //select the previously picked birth year, if any
        App.log("YearPicker: isInitializing true")
        // Linear scan: a null m_pickedYear never matches, so the hint is selected; if a year
        // appeared twice, the last index would win.
        var pickedYearPos: Int? = null
        var yearPos: Int = 0
        for (year in m_birthYearList) {
            if (m_pickedYear != null && year == m_pickedYear) {
                pickedYearPos = yearPos
            }
            yearPos++
        }

        if (pickedYearPos != null) {
            m_birthYearSpinner?.setSelection(pickedYearPos, false)
        } else {
            // Selects the position equal to the adapter's count, which the item listener treats as
            // the hint and ignores; false turns off the selection animation.
            m_birthPickerAdapter?.let { m_birthYearSpinner?.setSelection(it.count, false) }
        }

        registerBirthYearItemListener()
        App.log("YearPicker: isInitializing: false")
    }

    /**
     * Fills the relation options with ids 1 to 4 and the hint with -1, binds the adapter and
     * selects the hint by position count, with the item listener detached meanwhile.
     */
    private fun initVehiclePicker() {
        unregisterVehicleRelationItemListener()

        /*
        Fill vehiclePickerList, last item is the hint
         */
        m_relationList.clear()
        m_relationList.add(VehicleRelation(activity, R.string.regform_vehicle_owner, 1))
        m_relationList.add(VehicleRelation(activity, R.string.regform_vehicle_leasing, 2))
        m_relationList.add(VehicleRelation(activity, R.string.regform_vehicle_company, 3))
        m_relationList.add(VehicleRelation(activity, R.string.regform_vehicle_family, 4))
        m_relationList.add(VehicleRelation(activity, R.string.regform_vehicle_rel, -1))

        m_pickerAdapter = VehicleRelationPickerAdapter(
            activity,
            R.layout.reg_registration_form_vehicle_picker_layout,
            m_relationList
        )

        m_vehicleRelationSpinner?.adapter = m_pickerAdapter

        /*
        * Select relation by default as hint value
        */
        m_pickerAdapter?.let { m_vehicleRelationSpinner?.setSelection(it.count) }

        registerVehicleRelationItemListener()
    }

    /*
        If user selects a birth year it is stored in m_pickedYear
     */
    private fun registerBirthYearItemListener() {
        // A position equal to the adapter's count is the hint and is skipped entirely. A real pick
        // stores the year, revalidates without messages, then moves focus to the street field and
        // opens the keyboard so address entry follows.
        m_birthYearSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                m_pickedYear = null
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                //If user select empty item in Spinner item, don't save this
                val year: Int? = parent?.getItemAtPosition(position) as Int?
                if (m_birthPickerAdapter?.count != position) {
                    App.log("onItemSelectedBirthYear")
                    //If an item was selected
                    if (year != null) {
                        m_pickedYear = year
                    } else {
                        m_pickedYear = null
                    }
                    App.log("YearPicker: onItemPickerFormData")
                    formDataValidation(false)
                    m_streetEt?.requestFocus()
                    app.showKeyboard()
                }

            }
        }
    }

    private fun unregisterBirthYearItemListener() {
        m_birthYearSpinner?.onItemSelectedListener = null
    }

    /*
    If user selects a vehicle relation it is stored in m_pickedRelation
 */
    private fun registerVehicleRelationItemListener() {
        // Unlike the year listener, it does not skip the hint: selecting it stores -1, which
        // vehiclePickerValidation rejects.
        m_vehicleRelationSpinner?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    m_pickedRelation = null
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val relation: VehicleRelation? =
                        parent?.getItemAtPosition(position) as VehicleRelation?
                    m_pickedRelation = relation?.optionId
                    // Revalidates silently so the finish button follows the current pick during an
                    // upgrade.
                    formDataValidation(false)
                }
            }
    }

    private fun unregisterVehicleRelationItemListener() {
        m_vehicleRelationSpinner?.onItemSelectedListener = null
    }

    /**
     * Order matters: m_isUpgrading must be true before showResidentFields so plate and relation
     * appear, and before editMode so it takes the upgrade branch. m_isEditing is cleared because
     * editMode checks it first.
     */
    private fun initResidentUpgrade() {
        m_isUpgrading = true
        m_isEditing = false
        showResidentFields()
        editMode(true)
        // Refreshes the difference flags; because m_isUpgrading is true, this includes birth year
        // and address.
        formInputComparison()
    }

    /**
     * Clears both flags first so the following calls take their non-upgrade paths. fillData
     * restores the stored values, and the text watchers revalidate as each text changes.
     * editMode(false) restores the buttons, and the last formDataValidation recomputes validity
     * for the normal field set.
     */
    private fun cancelResidentUpgrade() {
        m_isUpgrading = false
        m_isEditing = false
        showNormalFields()
        fillData()
        editMode(false)
        formDataValidation(false)
    }

    /**
     * Residents confirm changes here; the trailing block repeats the submit steps of the update
     * button. The dialog is stored so the success handler can dismiss it.
     */
    private fun showResidentDataChangeDlg() {

        m_residentDataChangeDlg = (activity as ProfileActivity).dialogOkCancel(
            0,
            R.string.profile_update_resident_dlg_title,
            R.string.profile_update_resident_dlg_msg,
            R.string.profile_update_resident_ok,
            R.string.profile_update_resident_cancel,
            null,
            null,
            null
        ) {
            isUpdateProgressLoading(true)
            looseFocusInTextFields()
            changeTextFieldsState(false)
            formDataValidation(true)
        }

    }

    /**
     * Fills the phone field once from the stored profile; fillData does not refresh it.
     */
    private fun setProfileNumber() {
        val user: LoggedInUser? = app?.loggedInUser

        user?.profile?.phone?.let { m_phoneNum?.setText(it) }
    }

    private fun showFieldsByRole() {
        // A session role of 64 puts the page into resident mode; any other role shows the normal
        // field set.
        if (app.activeSessionRole == 64) {
            App.log("ProfResid: true")
            m_isResident = true
            showResidentFields()
        } else {
            App.log("ProfResid: false")
            m_isResident = false
            showNormalFields()
        }
    }

    /**
     * Hides the resident-only warning, plate, relation, birth year and address fields, offers the
     * upgrade button, and makes email the last field with a Done action.
     */
    private fun showNormalFields() {
        m_residentModifcationWarning?.let { it.setGone() }
        m_plateLayout?.let { it.setGone() }
        m_vehicleRelationLayout?.let { it.setGone() }
        m_birthYearLayout?.let { it.setGone() }
        m_streetLayout?.let { it.setGone() }
        m_floorLayout?.let { it.setGone() }
        m_flatNumLayout?.let { it.setGone() }

        m_startResidentReg?.let { it.setVisible() }

        setEditTextDone(m_emailEt)
    }

    /**
     * Shows birth year and address. Plate and relation appear only during an upgrade. It also sets
     * the keyboard Next/Done chain and decides whether the missing-address warning is visible.
     */
    private fun showResidentFields() {
        m_birthYearLayout?.let{it.setVisible()}
        m_streetLayout?.let{it.setVisible()}
        m_floorLayout?.let{it.setVisible()}
        m_flatNumLayout?.let{it.setVisible()}

        m_startResidentReg?.let {it.setGone()}

        if (m_isUpgrading) {
            m_plateLayout?.let { it.setVisible() }
            m_vehicleRelationLayout?.let { it.setVisible() }
            // During an upgrade the keyboard goes from email to plate, and the plate field ends
            // with Done.
            setEditTextNext(m_emailEt, m_plateEt)
            setEditTextDone(m_plateEt)

            App.log("VisibilityCheck: setVisiblePlate showResidentFields")
            // Done on the plate field clears focus from every field; returning false lets the
            // default editor action still run.
            m_plateEt?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    looseFocusInTextFields()
                }
                false
            }

            // onTextChanged hands the text, this watcher and the field to onLicencePlateChanged;
            // afterTextChanged revalidates so the finish button follows the plate.
            val plateWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    formDataValidation(false)
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    m_plateEt?.let { onLicencePlateChanged(s.toString(), this, it) }
                }
            }

            // The watcher of an earlier upgrade is removed first, so repeated calls do not stack
            // watchers on the same field.
            m_plateWatcher?.let { m_plateEt?.removeTextChangedListener(it) }
            m_plateWatcher = plateWatcher
            m_plateEt?.addTextChangedListener(plateWatcher)

        } else {
            m_plateLayout?.let { it.setGone() }
            m_vehicleRelationLayout?.let { it.setGone() }
            App.log("VisibilityCheck: setGonePlate showResidentFields")

            setEditTextDone(m_emailEt)
            // Outside an upgrade email ends the chain, and Done there clears focus from all
            // fields.
            m_emailEt?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    looseFocusInTextFields()
                }
                false
            }
        }

        // Address entry goes street, then floor, then flat, and flat ends with Done.
        setEditTextNext(m_streetEt, m_floorEt)
        setEditTextNext(m_floorEt, m_flatNumEt)
        setEditTextDone(m_flatNumEt)


        val profile: LoggedInUser? = app?.loggedInUser

        // Keys of the stored address JSON; the chain gives null when the profile, meta, address or
        // its JSON is missing.
        val address = profile?.profile?.meta?.address?.js?.keys()

        if (address != null) {
            // Example: a stored address of {} gives an empty iterator, so the warning shows
            // outside an upgrade; one key or more hides it.
            if (!address.hasNext() && !m_isUpgrading) {
                m_residentModifcationWarning?.let { it.setVisible() }
            } else {
                m_residentModifcationWarning?.let { it.setGone() }
            }
        } else {
            m_residentModifcationWarning?.let { it.setGone() }
        }
    }

    /**
     * Marks the field as the last one, so the keyboard shows a Done action.
     */
    private fun setEditTextDone(et: TextInputEditText?) {
        et?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    /**
     * Gives the first field a Next action and, when both views exist, makes the second view's id
     * its next focus target.
     */
    private fun setEditTextNext(et1: TextInputEditText?, et2: View?) {
        et1?.imeOptions = EditorInfo.IME_ACTION_NEXT
        if (et2 != null && et1 != null) {
            et1.nextFocusDownId = et2.id
        }
    }

    /*
        *Handle field error validation logic
        */
    internal fun formDataValidation(afterMainBtnClicked: Boolean) {
        // Reads every field's text; a missing view gives the string "null" through toString on
        // null, and an empty field gives "".
        val name: String = m_nameEt?.text.toString()
        val lastName: String = m_lastNameEt?.text.toString()
        val email: String = m_emailEt?.text.toString()
        val street = m_streetEt?.text.toString()
        val floor = m_floorEt?.text.toString()
        val flatNum = m_flatNumEt?.text.toString()
        val licencePlate = m_plateEt?.text.toString()

        //By default set that fields are not empty and are valid
        m_isFieldValid = true

        // With true, validators write error messages on the fields and the result either sends a
        // request or restores the UI. With false, validation is silent and only updates
        // m_isFieldValid and, during an upgrade, the finish button.
        if (afterMainBtnClicked) {
            nameFieldValidation(
                name,
                m_nameEt,
                activity.getString(R.string.regform_name_err),
                activity.getString(R.string.regform_name_err_2)
            )

            nameFieldValidation(
                lastName,
                m_lastNameEt,
                activity.getString(R.string.regform_lastname_err),
                activity.getString(R.string.regform_lastname_err_2)
            )

            emailFieldValidation(
                email,
                m_emailEt,
                activity.getString(R.string.regform_email_err_1),
                activity.getString(R.string.regform_email_err_2)
            )

            // Residents and upgrades both need birth year and address; only an upgrade adds plate
            // and relation.
            if (m_isResident || m_isUpgrading) {
                if (m_isUpgrading) {
                    licencePlateValidation(
                        licencePlate,
                        m_plateEt,
                        activity.getString(R.string.regform_licence_plate_err),
                        activity.getString(R.string.regform_licence_plate_err2)
                    )

                    vehiclePickerValidation(afterMainBtnClicked)
                }
                birthYearPickerValidation(afterMainBtnClicked)

                fieldValidation(street, m_streetEt, activity.getString(R.string.regform_street_err))
                fieldValidation(floor, m_floorEt, activity.getString(R.string.regform_floor_err))
                fieldValidation(
                    flatNum,
                    m_flatNumEt,
                    activity.getString(R.string.regform_apartment_err)
                )
            }

            if (m_isFieldValid) {

                // A resident sends names, email, birth year and address but no plate, and only
                // when something differs. Otherwise the UI is restored without a request.
                if (m_isResident) {

                    // Uses the difference flags left by the last comparison calls, not values
                    // computed in this run.
                    if (isAtLeastOneDifferent()) {

                        updateProfile(
                            name,
                            lastName,
                            email,
                            null,
                            m_pickedYear,
                            street,
                            floor,
                            flatNum,
                            null
                        )
                    } else {
                        isUpdateProgressLoading(false)
                        isFinishRegProgressLoading(false)
                        changeTextFieldsState(true)
                    }
                } else {
                    // Catches an ApiCallError thrown while starting the request; errors reported
                    // later go through onProfileUpdateCallback.
                    try {
                        // An upgrade always sends, whether or not anything differs, and passes the
                        // plate on for createVehicle.
                        if (m_isUpgrading) {

                            updateProfile(
                                name,
                                lastName,
                                email,
                                null,
                                m_pickedYear,
                                street,
                                floor,
                                flatNum,
                                licencePlate
                            )
                        } else {
                            // A plain edit sends only names and email, and only if one of the
                            // difference flags is set.
                            if (isAtLeastOneDifferent()) {

                                updateProfile(
                                    name,
                                    lastName,
                                    email,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            } else {
                                isUpdateProgressLoading(false)
                                isFinishRegProgressLoading(false)
                                changeTextFieldsState(true)
                            }
                        }
                    } catch (err: ApiCallError) {
                        err.message?.let { app.showToast(it) }
                        isUpdateProgressLoading(false)
                        isFinishRegProgressLoading(false)
                        changeTextFieldsState(true)
                    }
                }
            } else {

                // Either button may have started this run, so both loading states are reset.
                app.showToast(activity.getString(R.string.regform_invalid_data), true)

                isUpdateProgressLoading(false)
                isFinishRegProgressLoading(false)
                changeTextFieldsState(true)
            }
        } else {
            // Silent mode: the same checks run without messages, and the logs trace m_isFieldValid
            // after each step.
            nameFieldValidation(name, m_nameEt, null, null)
            App.log("fieldValidationName: $m_isFieldValid")
            nameFieldValidation(lastName, m_lastNameEt, null, null)
            App.log("fieldValidationLastName: $m_isFieldValid")

            emailFieldValidation(email, m_emailEt, null, null)
            App.log("fieldValidationMail: $m_isFieldValid")

            if (m_isResident || m_isUpgrading) {

                if (m_isUpgrading) {
                    licencePlateValidation(licencePlate, m_plateEt, null, null)
                    vehiclePickerValidation(afterMainBtnClicked)
                }

                birthYearPickerValidation(afterMainBtnClicked)
                App.log("fieldValidationYear: $m_isBirthYearValidFromProfile")
                fieldValidation(
                    street,
                    m_streetEt,
                    null
                )
                App.log("fieldValidationStreet: $m_isFieldValid")
                fieldValidation(
                    floor,
                    m_floorEt,
                    null
                )
                App.log("fieldValidationFloor: $m_isFieldValid")
                fieldValidation(
                    flatNum,
                    m_flatNumEt,
                    null
                )
                App.log("fieldValidationFlat: $m_isFieldValid")

            }
            App.log("isFieldValidBeforeFields: $m_isFieldValid")
            if (m_isUpgrading) {
                // During an upgrade the finish button is enabled only when every checked field
                // passes.
                m_finishResidentReg?.isEnabled = m_isFieldValid
            }
        }
    }

    /**
     * A null pick or the hint's -1 fails. The red background appears only when afterMainBtnClicked
     * is true, so live checks can clear the red but never set it.
     */
    private fun vehiclePickerValidation(afterMainBtnClicked: Boolean) {

        if (m_pickedRelation == null || m_pickedRelation == -1) {
            m_isFieldValid = false

            changePickerColor(m_vehicleRelationLayout, afterMainBtnClicked)
        } else {
            changePickerColor(m_vehicleRelationLayout, false)
        }
    }

    /**
     * Sets two things. The difference flag, and the update button from it, are set only when a
     * profile exists. Validity fails when nothing or the hint is picked. Example: stored year 1985
     * and pick 1990 gives a flag of true; picking 1985 gives false, but the field still counts as
     * valid.
     */
    private fun birthYearPickerValidation(afterMainBtnClicked: Boolean) {

        val profile = app.loggedInUser?.profile

        if (profile != null) {
            val profileYear = profile.birthYear
            /*
                    * Check if a year is picked, is not the hint value
                    * and differs from the profile year
                    */

            m_isBirthYearValidFromProfile = !(m_pickedYear == null || profileYear == m_pickedYear
                    || m_pickedYear == R.string.regform_birth_year)
            // This overwrites whatever an earlier comparison set on the update button.
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isBirthYearValidFromProfile
            App.log("PickedYearValidation: $m_pickedYear")
        }

        if (m_pickedYear == null || m_pickedYear == R.string.regform_birth_year) {
            m_isFieldValid = false
            changePickerColor(m_birthYearLayout, afterMainBtnClicked)
        } else {
            changePickerColor(m_birthYearLayout, false)
        }
    }

    /**
     * The second parameter chooses the error background when true and the normal one when false.
     */
    private fun changePickerColor(et: View?, updateButton: Boolean) {
        if (updateButton) {
            et?.setBackgroundResource(R.drawable.spinner_background_err)
        } else {
            et?.setBackgroundResource(R.drawable.spinner_background_ok)
        }
    }

    /**
     * Each comparison sets its own flag and then sets the update button from m_isFieldValid and
     * that flag alone, so the most recent comparison decides. Example: editing the last name runs
     * only the last-name comparison, so the button shows whether the last name differs.
     */
    private fun nameComparisonValidation(name: String?) {
        val profile = app.loggedInUser?.profile

        if (profile != null) {
            /*
             * Check if name in profile is the same as name that user inserted in editText
             */
            m_isNameValid = !(name == profile.firstName)
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isNameValid
        }
    }

    private fun lastNameComparisonValidation(lastName: String?) {
        val profile = app.loggedInUser?.profile

        if (profile != null) {
            m_isLastNameValid = !(lastName == profile.lastName)
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isLastNameValid
        }
    }

    private fun emailComparisonValidation(email: String?) {
        val profile = app.loggedInUser?.profile

        if (profile != null) {
            m_isEmailValid = !(email == profile.email)
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isEmailValid
        }
    }

    private fun streetComparisonValidation(street: String?) {
        val profile = app.loggedInUser?.profile

        if (profile != null) {
            // An absent stored street counts as different from any text, including an empty field.
            m_isStreetValid = !(street == profile.meta?.address?.street)
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isStreetValid
        }
    }

    private fun floorComparisonValidation(floor: String?) {
        val profile = app.loggedInUser?.profile

        if (profile != null) {
            m_isFloorValid = !(floor == profile.meta?.address?.floor)
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isFloorValid
        }
    }

    private fun flatNumComparisonValidation(flatNum: String?) {
        val profile = app.loggedInUser?.profile

        if (profile != null) {
            m_isFlatValid = !(flatNum == profile.meta?.address?.flat)
            m_updateProfileButton?.isEnabled = m_isFieldValid && m_isFlatValid
        }
    }

    /**
     * Recomputes the difference flags from the current texts. The condition groups as (m_isEditing
     * && m_isResident) || m_isUpgrading, so address and birth year are compared for editing
     * residents and for upgrades.
     */
    private fun formInputComparison() {
        val user = app.loggedInUser

        if (user?.profile != null) {

            val name = m_nameEt?.text.toString()
            val lastName = m_lastNameEt?.text.toString()
            val email = m_emailEt?.text.toString()
            val street = m_streetEt?.text.toString()
            val floor = m_floorEt?.text.toString()
            val flatnum = m_flatNumEt?.text.toString()

            nameComparisonValidation(name)
            lastNameComparisonValidation(lastName)
            emailComparisonValidation(email)

            if (m_isEditing && m_isResident || m_isUpgrading) {
                birthYearPickerValidation(false)
                streetComparisonValidation(street)
                floorComparisonValidation(floor)
                flatNumComparisonValidation(flatnum)
            }
        }
    }

    /**
     * Sends the profile through apiCall with three blocks: the request, an error handler and a
     * success handler. The request's second argument is true for an upgrade. On success the roles
     * from the response are stored, then either a vehicle is created or the activity finishes as
     * updated.
     */
    private fun updateProfile(
        name: String?,
        lastName: String?,
        email: String?,
        birthDate: String?,
        birthYear: Int?,
        street: String?,
        floor: String?,
        flatnum: String?,
        licencePlate: String?
    ) {

        apiCall(
            {
                if (m_isUpgrading) {
                    val printLog =
                        "ProfileUpgrade:\n" +
                                "name: $name\n" +
                                "lastName: $lastName\n" +
                                "email: $email\n" +
                                "birthYear: $birthYear\n" +
                                "street: $street\n" +
                                "floor: $floor\n" +
                                "flatNum: $flatnum"

                    App.log(printLog)

                    ApiUpdateProfile.invoke(
                        app.api,
                        true,
                        name,
                        lastName,
                        null,
                        birthYear,
                        email,
                        null,
                        street,
                        null,
                        floor,
                        flatnum
                    )
                } else {
                    val printLog =
                        "ProfileUpgrade:\n" +
                                "name: $name\n" +
                                "lastName: $lastName\n" +
                                "email: $email\n" +
                                "birthYear: $birthYear\n" +
                                "street: $street\n" +
                                "floor: $floor\n" +
                                "flatNum: $flatnum"

                    App.log(printLog)
                    App.log("isResident: $m_isResident")

                    ApiUpdateProfile.invoke(
                        app.api,
                        false,
                        name,
                        lastName,
                        null,
                        birthYear,
                        email,
                        null,
                        street,
                        null,
                        floor,
                        flatnum
                    )
                }
            },
            { result -> onProfileUpdateCallback(result) },
            { callback ->
                m_residentDataChangeDlg?.dismiss()
                app.setUserRole(callback.profileUpdateResponse.roles)
                app.setTempRole(callback.profileUpdateResponse.roles)

                if (m_isUpgrading) {

                    // The vehicle is created only after the profile update succeeds, so a failure
                    // here leaves the profile change already applied.
                    createVehicle(licencePlate)
                } else {
                    (activity as ProfileActivity).finishProfileActivity(ProfileActivity.RESULT_PROFILE_UPDATED)
                }
            }
        )
    }

    /**
     * Creates the vehicle with the plate and m_pickedRelation; on success the activity finishes
     * with the upgrade result, and on error the shared handler restores the UI.
     */
    private fun createVehicle(licencePlate: String?) {
        apiCall(
            {
                ApiCreateVehicle.invoke(
                    app.api,
                    licencePlate,
                    null,
                    null,
                    null,
                    m_pickedRelation
                )
            },
            { result -> onProfileUpdateCallback(result) },
            {
                (activity as ProfileActivity).finishProfileActivity(ProfileActivity.RESULT_PROFILE_UPDATED_UPGRADE)
            }
        )
    }

    /**
     * Shared error handler: shows the error text and undoes both loading states and the field lock
     * set at submit.
     */
    private fun onProfileUpdateCallback(err: ApiCallError) {
        app.showToast(app.errorAsString(err))
        isUpdateProgressLoading(false)
        changeTextFieldsState(true)
        isFinishRegProgressLoading(false)
    }

    /**
     * Fails on null or empty text. The message is written on the field only when errStr is given.
     */
    private fun fieldValidation(
        et1: String?,
        et2: TextInputEditText?,
        errStr: String?
    ) {
        //If validation is not extended don't show error
        if (errStr == null) {
            if ((et1.isNullOrEmpty())) {
                m_isFieldValid = false
            }
        } else {
            if ((et1.isNullOrEmpty())) {
                et2?.error = errStr
                m_isFieldValid = false
            }
        }
    }

    /**
     * Empty and badly formatted addresses get separate messages; without messages both cases still
     * clear m_isFieldValid.
     */
    private fun emailFieldValidation(
        et1: String?,
        et2: TextInputEditText?,
        errStr1: String?,
        errStr2: String?
    ) {
        //If validation is not extended don't show error

        if (errStr1 != null && errStr2 != null) {
            if (et1.isNullOrEmpty()) {
                et2?.error = errStr1
                m_isFieldValid = false
            } else if (!isEmailValid(et1)) {
                et2?.error = errStr2
                m_isFieldValid = false
            }
        } else {
            if (et1.isNullOrEmpty()) {
                m_isFieldValid = false
            } else if (!isEmailValid(et1)) {
                m_isFieldValid = false
            }
        }
    }

    /*
    *Handle field error validation logic
    */
    private fun nameFieldValidation(
        et1: String?,
        et2: TextInputEditText?,
        errStr1: String?,
        errStr2: String?
    ) {

        // Names shorter than m_NAME_LENGTH (2) are rejected, so a single letter fails and two
        // letters pass.
        if (errStr1 != null && errStr2 != null) {
            if ((et1.isNullOrEmpty())) {
                et2?.error = errStr1
                m_isFieldValid = false
            } else if (et1.length < m_NAME_LENGTH) {
                et2?.error = errStr2
                m_isFieldValid = false
            }
        } else {
            if ((et1.isNullOrEmpty())) {
                m_isFieldValid = false
            } else if (et1.length < m_NAME_LENGTH) {
                m_isFieldValid = false
            }
        }
    }

    /**
     * Same pattern as names, with the minimum length taken from
     * RegistrationFormScreen.MIN_PLATE_LENGTH.
     */
    private fun licencePlateValidation(
        et1: String?,
        et2: TextInputEditText?,
        errStr1: String?,
        errStr2: String?
    ) {

        if (errStr1 != null && errStr2 != null) {
            if ((et1.isNullOrEmpty())) {
                et2?.error = errStr1
                m_isFieldValid = false
            } else if (et1.length < RegistrationFormScreen.MIN_PLATE_LENGTH) {
                et2?.error = errStr2
                m_isFieldValid = false
            }
        } else {
            if ((et1.isNullOrEmpty())) {
                m_isFieldValid = false
            } else if (et1.length < RegistrationFormScreen.MIN_PLATE_LENGTH) {
                m_isFieldValid = false
            }
        }
    }

    /**
     * Clears error messages on the name, email and address fields before a new submit.
     */
    private fun resetFields() {
        m_nameEt?.error = null
        m_lastNameEt?.error = null
        m_emailEt?.error = null
        m_streetEt?.error = null
        m_floorEt?.error = null
        m_flatNumEt?.error = null
    }

    /*
        *Enable or disable editing of profile fields
        */
    private fun editMode(enable: Boolean) {
        // The phone field only changes colour, while the others become active or inactive; the
        // plate field is not toggled here.
        m_updatePhoneBtn?.isEnabled = enable
        m_phoneNum?.let { it.isActiveColoredOnly(enable) }
        m_nameEt?.let { it.isActive(enable) }
        m_lastNameEt?.let { it.isActive(enable) }
        m_emailEt?.let { it.isActive(enable) }
        m_birthYearSpinner?.let { it.isActive(enable) }
        m_streetEt?.let { it.isActive(enable) }
        m_floorEt?.let { it.isActive(enable) }
        m_flatNumEt?.let { it.isActive(enable) }

        // The branches are plain edit, upgrade, then idle, and only the first matching one runs,
        // so m_isEditing wins if both flags are set.
        if (m_isEditing) {
            m_updateProfileButton?.let { it.setVisible() }
            m_updateProfileProgBar?.let { it.setGone() }

            m_startResidentReg?.let { it.setGone() }

            m_plateLayout?.let { it.setGone() }
            m_vehicleRelationLayout?.let { it.setGone() }
            unregisterVehicleRelationItemListener()

            // Refreshing the comparisons right away means unchanged data leaves the update button
            // disabled.
            formInputComparison()
            App.log("VisibilityCheck: setGonePlate isEditing")


        } else if (m_isUpgrading) {
            m_updateProfileButton?.let { it.setGone() }
            m_updateProfileProgBar?.let { it.setGone() }
            m_editProfileDataButton?.let { it.setGone() }
            m_startResidentReg?.let { it.setGone() }

            m_finishResidentReg?.let { it.setVisible() }
            m_finishResidentRegProgBar?.let { it.setGone() }
            m_cancel?.let { it.setVisible() }

            m_plateLayout?.let { it.setVisible() }
            m_vehicleRelationLayout?.let { it.setVisible() }

            // Sets the finish button from the current validity as soon as the upgrade starts.
            formDataValidation(false)
            registerVehicleRelationItemListener()
            App.log("VisibilityCheck: setVisiblePlate isUpgrading")

        } else {
            // An idle resident only loses the update button; the other resident visibility comes
            // from showResidentFields.
            if (m_isResident) {
                m_updateProfileButton?.let { it.setGone() }
            } else {
                m_startResidentReg?.let { it.setVisible() }
                m_updateProfileButton?.let { it.setGone() }
                m_editProfileDataButton?.let { it.setVisible() }
                m_updateProfileProgBar?.let { it.setGone() }
                m_cancel?.let { it.setGone() }
                m_finishResidentReg?.let { it.setGone() }
                m_finishResidentRegProgBar?.let { it.setGone() }
            }
        }

        // The edit button toggles: its label and handler are swapped on each call. Cancelling
        // leaves editing, then fillData restores the stored values and the watchers revalidate
        // them.
        if (enable) {
            App.log("UpdateProfileButtonEnabled")
            m_editProfileDataButton?.text =
                activity.getString(R.string.profile_modify_modify_data_cancel)
            m_editProfileDataButton?.setOnClickListener {
                if (app.isBlocked) {
                    app.showToast(R.string.blocked_user_message, true)
                } else {
                    m_isEditing = false
                    editMode(false)
                    fillData()
                }
            }
        } else {
            App.log("UpdateProfileButtonDisabled")
            m_editProfileDataButton?.text =
                activity.getString(R.string.profile_modify_modify_data_change)
            m_editProfileDataButton?.setOnClickListener {
                if (app.isBlocked) {
                    app.showToast(R.string.blocked_user_message, true)
                } else {
                    m_isEditing = true
                    editMode(true)
                }
            }
        }

    }

    /**
     * Copies the stored names, email, birth year and address into the fields. Once
     * registerListeners has run, each setText fires that field's validation and comparison.
     */
    private fun fillData() {
        val profile: LoggedInUser? = app?.loggedInUser

        profile?.profile?.let {
            App.log("ProfileEnt: " + it.js)
            m_nameEt?.setText(it.firstName)

            m_lastNameEt?.setText(it.lastName)

            m_emailEt?.setText(it.email)

            pickProfileYear(it.birthYear)

            m_streetEt?.setText(it.meta?.address?.street)
            m_floorEt?.setText(it.meta?.address?.floor)
            m_flatNumEt?.setText(it.meta?.address?.flat)
        }
    }

    /**
     * When the year is not in the list, the picker and m_pickedYear stay unchanged. Otherwise the
     * listener is detached so the selection does not move focus or open the keyboard.
     */
    private fun pickProfileYear(profileYear: Int) {
        val pickedYearPos: Int = findYearPosInArray(profileYear)

        if (pickedYearPos != -1) {
            // The listener is detached while the stored year is selected, so loading data does not
            // move focus or open the keyboard; the stored year is kept as the picked one here.
            unregisterBirthYearItemListener()
            m_pickedYear = profileYear
            m_birthYearSpinner?.setSelection(pickedYearPos, false)
            registerBirthYearItemListener()
            App.log("YearPicker: pickProfileYear finish")
        }
    }

    /**
     * Returns the index of the year or -1. Example: with the current year at index 0, the year
     * five before it returns 5, while 1850 runs the loop to the list size and returns -1.
     */
    private fun findYearPosInArray(profileYear: Int): Int {

        var yearPos: Int = 0

        for (year in m_birthYearList) {
            if (year == profileYear) {
                break
            }
            yearPos++
        }

        if (yearPos == m_birthYearList.size) {
            return -1
        } else {
            return yearPos
        }
    }

    /**
     * Every text field revalidates silently and then compares itself with the stored profile.
     * Address comparisons run here only for residents, while upgrades get theirs from
     * formInputComparison.
     */
    private fun registerListeners() {

        m_nameEt?.let {
            it.afterTextChanged { it1 ->
                formDataValidation(false)
                nameComparisonValidation(it1)
            }
        }

        m_lastNameEt?.let {
            it.afterTextChanged { it1 ->
                formDataValidation(false)
                lastNameComparisonValidation(it1)
            }
        }

        m_emailEt?.let {
            it.afterTextChanged { it1 ->
                formDataValidation(false)
                emailComparisonValidation(it1)
            }
        }

        m_streetEt?.let {
            it.afterTextChanged { it1 ->
                formDataValidation(false)
                if (m_isResident)
                    streetComparisonValidation(it1)
            }
        }

        m_floorEt?.let {
            it.afterTextChanged { it1 ->
                formDataValidation(false)
                if (m_isResident)
                    floorComparisonValidation(it1)
            }
        }

        m_flatNumEt?.let {
            it.afterTextChanged { it1 ->
                formDataValidation(false)
                if (m_isResident)
                    flatNumComparisonValidation(it1)
            }
        }
    }

    /**
     * True if any difference flag is set; the flags hold the results of the last comparisons,
     * including address flags from earlier runs.
     */
    private fun isAtLeastOneDifferent(): Boolean {

        val namesBoolean = m_isNameValid || m_isLastNameValid || m_isEmailValid
        val residentChangedBoolean =
            m_isBirthYearValidFromProfile || m_isStreetValid || m_isFlatValid || m_isFloorValid

        return namesBoolean || residentChangedBoolean
    }

    private fun showButtonLayout() = m_bottomBtnLayout?.let { it.setVisible() }

    private fun hideButtonLayout() = m_bottomBtnLayout?.let { it.setGone() }

    /**
     * Clears focus from every text field, plate included, so no field keeps the cursor during a
     * submit or after Done.
     */
    fun looseFocusInTextFields() {
        m_nameEt?.clearFocus()
        m_lastNameEt?.clearFocus()
        m_emailEt?.clearFocus()
        m_plateEt?.clearFocus()
        m_streetEt?.clearFocus()
        m_floorEt?.clearFocus()
        m_flatNumEt?.clearFocus()
    }

    /**
     * Enables or disables all text fields; submit paths lock them with false and every failure
     * path unlocks them with true.
     */
    fun changeTextFieldsState(state: Boolean) {
        m_nameEt?.isEnabled = state
        m_lastNameEt?.isEnabled = state
        m_emailEt?.isEnabled = state
        m_plateEt?.isEnabled = state
        m_streetEt?.isEnabled = state
        m_floorEt?.isEnabled = state
        m_flatNumEt?.isEnabled = state
    }
}
