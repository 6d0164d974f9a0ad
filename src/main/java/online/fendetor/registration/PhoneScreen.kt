/*
 * Shows a pager screen where the user picks a country prefix and types a nine-digit phone number.
 * Confirming it either starts a phone login (inside RegistrationActivity) or a phone update
 * (inside ProfileActivity), and then moves to the SMS code page. getScreen wires the views so that
 * every keystroke or country selection runs validatePhoneNum. That method strips spaces, checks
 * the length, stores the prefixed number on the host activity and enables the confirm button. The
 * screen and its activity share the phone number, isSmsTimeout, the previously added number and
 * smsCodeTimeout, and smsCodeTimeout is set before switchToNextPage is called.
 */
package online.fendetor.registration

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import online.fendetor.App
import online.fendetor.DateUtils
import online.fendetor.R
import online.fendetor.api.ApiLoginResults
import online.fendetor.api.ApiUpdateProfile
import online.fendetor.profile.ProfileActivity
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.utils.LoadingButton

class PhoneScreen(
    val app: App,
    private val activity: Activity,
    viewPager: ViewPager,
    private val layoutId: Int
) :
    RegistrationFlowScreen(
        app,
        activity,
        viewPager
    ) {

    /**
     * The same list instance is handed to PickerAdapter, so its order is the spinner's item order.
     */
    private val countryList: MutableList<CountryCode> = mutableListOf()
    private var pickerAdapter: PickerAdapter? = null
    /**
     * Null until the spinner reports a selection; it holds the prefix string of the picked
     * CountryCode and is reset to null when nothing is selected.
     */
    private var phoneNumberFormatted: String? = null
    private var pickedCountryCode: String? = null
    private var backBtn: ImageButton? = null
    var confirmBtn: LoadingButton? = null
    private var phoneNum: AppCompatEditText? = null
    private var phoneChangeLabel: TextView? = null
    /**
     * Set by the key listener below: true only when the last hardware key event on the number
     * field was delete.
     */
    private var deletePressed = false

    override fun getScreen(collection: ViewGroup): View {
        val view = inflater.inflate(layoutId, collection, false) as ViewGroup
        backBtn = view.findViewById(R.id.backBtn)
        confirmBtn = view.findViewById(R.id.confirmBtn)
        phoneNum = view.findViewById(R.id.phoneNumEt)
        phoneChangeLabel = view.findViewById(R.id.text_phone_change)
        val countryPicker: Spinner = view.findViewById(R.id.countryPicker)

        // Loading is turned on before each request, and every outcome path in loginUserOrSkipLogin
        // and updatePhoneNumber turns it off again. If the host is neither activity type, clicking
        // does nothing.
        confirmBtn?.apply {
            setLoading(false)
            setOnClickListener {
                when (activity) {
                    is RegistrationActivity -> {
                        confirmBtn?.setLoading(true)
                        loginUserOrSkipLogin(activity)
                    }
                    is ProfileActivity -> {
                        confirmBtn?.setLoading(true)
                        updatePhoneNumber(activity)
                    }
                }
            }
        }

        backBtn?.apply {
            setOnClickListener {
                switchToPrevPage()
            }
        }

        // The phone-change label is only shown when the screen edits an existing profile.
        when (activity) {
            is RegistrationActivity -> {
                phoneChangeLabel?.apply {
                    setGone()
                }
            }
            is ProfileActivity -> {
                phoneChangeLabel?.apply {
                    setVisible()
                }
            }
        }

        // The list must be filled before the adapter is built and setSelection(0) is called, so
        // the first entry (the Slovakia flag) is picked by default.
        initCountryPicker()
        pickerAdapter = PickerAdapter(activity, R.layout.country_picker_layout, countryList)
        countryPicker.apply {
            adapter = pickerAdapter
            setSelection(0)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    pickedCountryCode = null
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val picked = parent?.getItemAtPosition(position) as CountryCode?
                    if (picked != null) {
                        pickedCountryCode = picked.countryCode
                    } else {
                        pickedCountryCode = null
                    }
                    // a number typed before the country is picked takes the picked prefix
                    validatePhoneNum()
                }
            }
        }

        phoneNum?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    validatePhoneNum()
                }
            })
        }

        phoneNum?.apply {
            // Returning false leaves the key event unconsumed, so the EditText still edits its
            // text normally.
            setOnKeyListener { _, keyCode, _ ->
                deletePressed = keyCode == KeyEvent.KEYCODE_DEL
                false
            }
        }

        return view
    }

    private fun loginUserOrSkipLogin(activity: RegistrationActivity) {
        // isSmsTimeout is set to true after a successful login request, so a second confirm for
        // the same number does not send a new request.
        when (activity.isSmsTimeout) {
            true -> {
                // same number as before: reuse the running timeout and skip the login request
                if (activity.getPhoneNum() == activity.getPreviouslyAddedNum()) {
                    App.log("login: timeout true - same numbers")
                    confirmBtn?.setLoading(false)
                    activity.setPreviouslyAddedNum(activity.getPhoneNum())
                    // Passing null means smsCodeTimeout is only changed if DateUtils.parseDate
                    // returns a date for null.
                    switchToSmsCodeScreen(null)
                } else {
                    App.log("login: timeout true - diff numbers")
                    // A different number restarts the SMS timer before a fresh login request is
                    // sent.
                    activity.resetSMSTimer()
                    loginUser(activity)
                }
            }
            else -> {
                App.log("login: timeout false")
                loginUser(activity)
            }
        }
    }

    /**
     * Sends the stored, already prefixed number. On success, the response's HTTP code decides the
     * registered flag: 200 means registered, 202 means not, and any other code leaves
     * isRegisteredUser unchanged. The response timeout is then forwarded to the SMS code page.
     */
    private fun loginUser(activity: RegistrationActivity) {
        apiCall(
            apiBlock = {
                ApiLoginResults(app.api, null, activity.getPhoneNum(), null)
            },
            onError = { error ->
                app.showToast(app.errorAsString(error))
                confirmBtn?.setLoading(false)
            },
            onSuccess = {
                when (it.phoneLoginResponse.httpCode) {
                    HTTP_IS_REGISTERED -> activity.isRegisteredUser = true
                    HTTP_NOT_REGISTERED -> activity.isRegisteredUser = false
                }
                confirmBtn?.setLoading(false)
                activity.setPreviouslyAddedNum(activity.getPhoneNum())
                activity.isSmsTimeout = true
                switchToSmsCodeScreen(it.phoneLoginResponse.timeout)
            }
        )
    }

    /**
     * Only the phone argument of ApiUpdateProfile is filled; the other fields are passed as null
     * apart from the resident flag. The request is skipped, with a toast, when no user is logged
     * in or when isPhoneNumberDifferent reports no change.
     */
    private fun updatePhoneNumber(activity: ProfileActivity) {
        if (isPhoneNumberDifferent()) {
            val user = app.loggedInUser
            if (user != null) {
                apiCall(
                    apiBlock = {
                        ApiUpdateProfile(
                            activity.app.api,
                            user.isResident(),
                            null, null, null, null, null,
                            activity.getPhoneNum(),
                            null, null, null, null
                        )
                    },
                    onError = { error ->
                        when (error.httpCode) {
                            // A 403 means another account already uses the number. Any other error
                            // shows a generic toast followed by the error text.
                            HTTP_NUM_ALREADY_REGISTERED -> {
                                activity.app.showToast(R.string.profile_update_already_registered_number)
                            }
                            else -> {
                                activity.app.showToast(R.string.profile_update_err)
                                activity.app.showToast(activity.app.errorAsString(error))
                            }
                        }
                        confirmBtn?.setLoading(false)
                    },
                    onSuccess = {
                        confirmBtn?.setLoading(false)
                        activity.isSmsTimeout = true
                        switchToSmsCodeScreen(null)
                    }
                )
            } else {
                app.showToast(R.string.profile_update_err)
                confirmBtn?.setLoading(false)
            }
        } else {
            app.showToast(activity.getString(R.string.phone_identical))
            confirmBtn?.setLoading(false)
        }
    }

    fun requestFocusToPhoneNumEditText() {
        App.log("KeyboardVisibile: requestPhoneScreenFocus")
        phoneNum?.requestFocus()
        app.showKeyboard()
    }

    /**
     * Only spaces are removed, so "912 345 678" counts as 9 characters and is valid, while a value
     * that includes the prefix or dashes is not.
     */
    private fun isLengthValid(query: String) = getTrimmedNum(query).length == PHONE_NUMBER_LENGTH

    fun switchToSmsCodeScreen(timeout: String?) {
        // For registration, the server's timeout string becomes smsCodeTimeout in milliseconds; a
        // string that does not parse leaves the old value.
        val date = DateUtils.parseDate(timeout)

        // May be either registration or phone update action
        when (activity) {
            is RegistrationActivity -> {
                date?.apply {
                    activity.smsCodeTimeout = this.time
                }
            }
            is ProfileActivity -> {
                // The profile update has no server timeout, so the code lasts two hours from now:
                // confirming at 10:00 gives a timeout of 12:00.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.HOUR, 2)
                App.log("TimeoutPhone: ProfileUpdateTime+2: ${calendar.time}")
                activity.smsCodeTimeout = calendar.timeInMillis
            }
        }
        switchToNextPage()
    }

    private fun getTrimmedNum(s: String) =
        s.replace(WHITESPACE, "")

    private fun initCountryPicker() {
        // Clearing first keeps repeated getScreen calls from adding the five countries twice.
        countryList.clear()
        countryList.apply {
            add(CountryCode(
                activity,
                R.drawable.flag_slovakia,
                R.string.country_slovakia_number
            ))
            add(CountryCode(
                activity,
                R.drawable.flag_czech_republic,
                R.string.country_czech_republic_number
            ))
            add(CountryCode(
                activity,
                R.drawable.flag_austria,
                R.string.country_austria_number
            ))
            add(CountryCode(
                activity,
                R.drawable.flag_hungary,
                R.string.country_hungary_number
            ))
            add(CountryCode(
                activity,
                R.drawable.flag_poland,
                R.string.country_poland_number
            ))
        }
    }

    /**
     * Prepends the picked prefix to the number already stored on the activity, so it must run
     * after setPhoneNum has stored the trimmed digits. If no country is picked, the number stays
     * without a prefix.
     */
    private fun appendCountryCode() {
        when (activity) {
            is RegistrationActivity -> {
                val currNum = activity.getPhoneNum()
                // This disables the button, so validatePhoneNum must re-enable it after this call
                // returns.
                confirmBtn?.setButtonEnabled(false)
                if (currNum != null) {
                    if (pickedCountryCode != null) {
                        activity.setPhoneNum(pickedCountryCode + currNum)
                    }
                }
            }
            is ProfileActivity -> {
                val currNum = activity.getPhoneNum()
                confirmBtn?.setButtonEnabled(false)
                if (currNum != null) {
                    if (pickedCountryCode != null) {
                        activity.setPhoneNum(pickedCountryCode + currNum)
                    }
                }
            }
        }
    }

    /**
     * Runs on every text change and country pick. A valid entry "912 345 678" with prefix P is
     * stored as P followed by 912345678 and enables confirm; anything else only disables confirm
     * and leaves the stored number as it was.
     */
    fun validatePhoneNum() {
        when (activity) {
            is RegistrationActivity -> {
                if (isLengthValid(phoneNum?.text.toString())) {
                    activity.setPhoneNum(getTrimmedNum(phoneNum?.text.toString()))
                    appendCountryCode()
                    confirmBtn?.setButtonEnabled(true)
                } else {
                    confirmBtn?.setButtonEnabled(false)
                }
            }
            is ProfileActivity -> {
                if (isLengthValid(phoneNum?.text.toString())) {
                    activity.setPhoneNum(getTrimmedNum(phoneNum?.text.toString()))
                    appendCountryCode()
                    confirmBtn?.setButtonEnabled(true)
                } else {
                    confirmBtn?.setButtonEnabled(false)
                }
            }
        }
    }

    /**
     * Compares the stored profile phone with the picked prefix plus the raw field text. It returns
     * false when there is no stored phone or no picked country, so the update is then refused with
     * the "identical" toast.
     */
    private fun isPhoneNumberDifferent(): Boolean {
        val currentPhone = phoneNum?.text.toString()
        val storedPhone = app.loggedInUser?.profile?.phone
        return if (storedPhone != null) {
            val trimmedPhone = trimCountryCode(storedPhone)
            App.log("TrimmedPhoneNum: $trimmedPhone")
            if (trimmedPhone != null) {
                storedPhone != pickedCountryCode + currentPhone
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun trimCountryCode(currNum: String): String? {
        // Drops as many leading characters as the picked prefix is long, and returns null when no
        // country is picked; the result is only logged and checked for null.
        return pickedCountryCode?.length?.let { currNum.substring(it, currNum.length) }
    }

    companion object {
        private const val WHITESPACE = " "
        /**
         * Digits expected after spaces are removed, not counting the country prefix.
         */
        private const val PHONE_NUMBER_LENGTH = 9
        /**
         * The login response codes 200 and 202 mark whether the number belongs to a registered
         * user; 403 is the update error for a number already in use.
         */
        private const val HTTP_IS_REGISTERED = 200
        private const val HTTP_NOT_REGISTERED = 202
        private const val HTTP_NUM_ALREADY_REGISTERED = 403
    }
}
