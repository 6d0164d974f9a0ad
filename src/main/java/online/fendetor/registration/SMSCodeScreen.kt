/*
 * Runs one page of a ViewPager flow in which the user types an SMS code and can ask for a new one.
 * Each action branches on the host activity's type. A RegistrationActivity sends the code to the
 * login SMS auth and then either loads the profile or moves on to the next page. A ProfileActivity
 * sends it to the phone-change auth and closes with a profile-updated result. Both hosts hold the
 * shared state read and written here: the code deadline in smsCodeTimeout, badSMSCodeCounter, and
 * the timeout and too-many-tries flags. getScreen must run first, because every other method
 * reaches the views through fields it fills.
 */
package online.fendetor.registration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.bigbangbutton.editcodeview.EditCodeListener
import com.bigbangbutton.editcodeview.EditCodeView

import java.util.Calendar
import java.util.Date

import online.fendetor.App
import online.fendetor.DateUtils
import online.fendetor.R
import online.fendetor.convertTimeInMillisToDate
import online.fendetor.deltaToNow
import online.fendetor.findText
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiLoginPhoneChangeSMSAuth
import online.fendetor.api.ApiLoginResults
import online.fendetor.api.ApiLoginSMSAuth
import online.fendetor.api.ApiUpdateProfile
import online.fendetor.profile.ProfileActivity
import online.fendetor.utils.LoadingButton

/**
 * The concrete type of a selects every branch below. With any other activity type, the click
 * handlers and code listener do nothing and isSMSCodeStillValid returns false. layoutId is the
 * page layout inflated by getScreen.
 */
class SMSCodeScreen(val app: App,
                    private val a: Activity,
                    vp: ViewPager,
                    private val layoutId: Int
)
    : RegistrationFlowScreen(app, a, vp) {

    /**
     * The view fields stay null until getScreen binds them. Calls made before that act through ?.
     * and change nothing.
     */
    private var codeEt: EditCodeView? = null
    private var sendAgainBtn: LoadingButton? = null
    private var buttonTimer: TextView? = null
    private var mainContent: LinearLayout? = null
    private var progBar: ProgressBar? = null
    private var backBtn: ImageButton? = null

    companion object {
        /**
         * The limit of submitted codes per host, compared with the host's badSMSCodeCounter before
         * it is incremented.
         */
        const val NUM_OF_BAD_SMS_CODES = 5
        /**
         * These values are compared with smsCodeResponse.httpCode inside onSuccess, not with a
         * transport error. 200 loads the existing user's profile, 201 goes to the next page, and
         * any other value is reported as an invalid response.
         */
        private const val HTTP_IS_REGISTERED = 200
        private const val HTTP_NOT_REGISTERED = 201
        /**
         * Only in onError is this code read as a wrong SMS code, which gets its own message
         * instead of the generic error text.
         */
        private const val HTTP_INVALID_CODE = 404
    }

    /**
     * Builds the page and wires the back, resend and code-entry listeners to the views it binds.
     */
    override fun getScreen(collection: ViewGroup): View {
        // Passing false keeps the view unattached; collection only supplies the layout params.
        val pageContent = inflater.inflate(layoutId, collection, false) as ViewGroup
         backBtn = pageContent.findViewById(R.id.backBtn)
        sendAgainBtn = pageContent.findViewById(R.id.sendAgainBtn)


        codeEt = pageContent.findViewById(R.id.smsCode)
        buttonTimer = pageContent.findText(R.id.timer)
        mainContent = pageContent.findViewById(R.id.mainContentLayout)
        progBar = pageContent.findViewById(R.id.progBar)

        backBtn?.setOnClickListener {
                switchToPrevPage()
        }

        // Each newly built page starts with the resend button idle.
        sendAgainBtn?.setLoading(false)
        // During the host's SMS timeout a tap only shows a toast. Otherwise the button shows its
        // spinner, and sendSMSAgain clears it when its request ends.
        sendAgainBtn?.setOnClickListener {
            if (a is RegistrationActivity) {
                if (a.isSmsTimeout) {
                    app.showToast(a.getString(R.string.sms_code_button_timeout), false)
                } else {
                    sendAgainBtn?.setLoading(true)
                    sendSMSAgain()
                }
            }
            else if (a is ProfileActivity) {
                if (a.isSmsTimeout) {
                    app.showToast(a.getString(R.string.sms_code_button_timeout), false)
                } else {
                    sendAgainBtn?.setLoading(true)
                    sendSMSAgain()
                }
            }
        }

        codeEt?.setEditCodeListener(object : EditCodeListener {
            override fun onCodeReady(code: String) {
                // The deadline is checked before the counter, so a code typed after expiry does
                // not use up an attempt.
                if (!isSMSCodeStillValid()) {
                    app.showToast(a.getString(R.string.sms_code_timeout), false)
                    return
                }
                App.log("progressVisibility: True")
                if (a is RegistrationActivity) {
                    if (!a.isSmsTimeout) {
                        sendAgainBtn?.setLoading(true)
                    }
                    // With a limit of 5, counter values 0 to 4 pass and are raised to 1 to 5, so
                    // five codes reach the server. The sixth entry finds 5 and is refused.
                    if (a.badSMSCodeCounter < NUM_OF_BAD_SMS_CODES) {
                        a.badSMSCodeCounter++
                        smsCodeValidation(code)
                    } else {
                        app.showToast(a.getString(R.string.sms_code_bad_tries), false)
                        if (!a.isSmsTimeout) {
                            sendAgainBtn?.setLoading(false)
                        }
                        // The cooldown is started only once; later entries past the limit just
                        // repeat the toast.
                        if (!a.isSmsTooManyTries) {
                            a.setTooManyTriesForSmsCodeCooldown()
                        }
                    }
                }
                else if (a is ProfileActivity) {
                    if (!a.isSmsTimeout) {
                        sendAgainBtn?.setLoading(true)
                    }
                    // The profile host keeps its own counter and applies the same limit.
                    if (a.badSMSCodeCounter < NUM_OF_BAD_SMS_CODES) {
                        a.badSMSCodeCounter++
                        smsCodeValidation(code)
                    } else {
                        app.showToast(a.getString(R.string.sms_code_bad_tries), false)

                        if (!a.isSmsTimeout) {
                            sendAgainBtn?.setLoading(false)
                            if (!a.isSmsTimeout) {
                                a.setTooManyTriesForSmsCodeCooldown()
                            }
                        } else {
                            if (!a.isSmsTimeout) {
                                a.setTooManyTriesForSmsCodeCooldown()
                            }
                        }
                    }
                }            }
        })
        return pageContent
    }


    /**
     * Re-applies the host's cooldown to the resend button and its timer text. For registration
     * this needs both the timeout flag and hasTimerFinished(); for the profile host the timeout
     * flag alone is enough.
     */
    fun maybeDisableSmsButton() {

       if (a is RegistrationActivity) {
           if (a.isSmsTimeout && a.hasTimerFinished()) {
               a.setSmsCooldown(sendAgainBtn,buttonTimer)
           }
       }
       else if (a is ProfileActivity) {
           if (a.isSmsTimeout) {
               a.setSmsCooldown(sendAgainBtn,buttonTimer)
           }
       }
    }

    /**
     * Turns the host's smsCodeTimeout millis into a Date and asks deltaToNow for the distance to
     * it. The code counts as valid only when that delta is above zero. A null date or delta counts
     * as expired.
     */
    private fun isSMSCodeStillValid(): Boolean {
        if (a is RegistrationActivity) {
            val datesmsCodeTimeout: Date? = convertTimeInMillisToDate(a.smsCodeTimeout)
            App.log("TimeoutPhone: ServerTime: $datesmsCodeTimeout")


            // The Calendar value is only logged; the decision rests on deltaToNow alone.
            val calRealTime = Calendar.getInstance()

            App.log("TimeoutPhone: RealTime: ${calRealTime.time}")



            val timeout: Long? = datesmsCodeTimeout?.deltaToNow()

            return timeout?.let { timeout ->
                timeout >0
            } ?: false
        }
        else if (a is ProfileActivity) {
            val datesmsCodeTimeout: Date? = convertTimeInMillisToDate(a.smsCodeTimeout)
            App.log("TimeoutPhone: ServerTime: $datesmsCodeTimeout")
            val calRealTime = Calendar.getInstance()

            App.log("TimeoutPhone: RealTime: ${calRealTime.time}")
            val timeout: Long? = datesmsCodeTimeout?.deltaToNow()

            return timeout?.let { timeout ->
                timeout >0
            } ?: false

        }
        return false
    }

    /**
     * Shows the progress bar, then sends the code through apiCall. The endpoint depends on the
     * host: login SMS auth for registration, phone-change SMS auth for the profile.
     */
    private fun smsCodeValidation(code: String) {
        if (a is RegistrationActivity) {
            fun apiCallSMS() = ApiLoginSMSAuth(app.api, code)
            setProgressVisibility(true)
            // Every error path hides the progress bar. It also idles the resend button unless the
            // host's timeout flag is set, because then the cooldown owns that button.
            apiCall(
                apiBlock = {
                    App.log("PhoneSMS: apiCallSMS")
                    apiCallSMS() },
                onError = { err ->
                    if (err.httpCode == HTTP_INVALID_CODE) {
                        app.showToast(a.getString(R.string.sms_code_not_found))
                        if (!a.isSmsTimeout) {
                            sendAgainBtn?.setLoading(false)
                        }
                    } else {
                        App.log("PhoneSMS: ${err.httpCode}")
                        app.showToast(app.errorAsString(err))
                        if (!a.isSmsTimeout) {
                            sendAgainBtn?.setLoading(false)
                        }
                    }
                    setProgressVisibility(false)
                },
                onSuccess = { data ->
                    App.log("2FA success: ${data.js}")
                    app.isBlocked = data.smsCodeResponse.isBlocked
                    app.setUserRole(data.smsCodeResponse.roles)
                    app.setTempRole(data.smsCodeResponse.roles)
                    when (data.smsCodeResponse.httpCode) {

                        // Progress stays visible while the profile loads; onLoginCallback hides
                        // it.
                        HTTP_IS_REGISTERED -> {
                            App.log("LogInSeq: IsRegistered")
                            app.getUserProfile(::onLoginCallback)
                        }
                        HTTP_NOT_REGISTERED -> {
                            // user is not registered yet, continue to the next page
                            switchToNextPage()
                        }
                        else -> {
                            // An unexpected code still leaves the counter raised by this attempt.
                            setProgressVisibility(false)
                           app.showToast(a.getString(R.string.sms_code_invalid_response_success))
                            App.log("PhoneSMS: invalid respCode: ${data.smsCodeResponse.httpCode}")
                        }

                    }
                })
        }
        else if (a is ProfileActivity) {
            // On success the activity is finished with RESULT_PROFILE_UPDATED, so the progress bar
            // is not hidden on that path.
            fun apiCallSMS() = ApiLoginPhoneChangeSMSAuth(app.api, code)
            setProgressVisibility(true)
            apiCall(
                apiBlock = {
                    App.log("PhoneSMS: apiCallSMS")
                    apiCallSMS() },
                onError = { err ->
                    if (err.httpCode == HTTP_INVALID_CODE) {
                        app.showToast(a.getString(R.string.sms_code_not_found))
                        if (!a.isSmsTimeout) {
                            sendAgainBtn?.setLoading(false)
                        }
                    } else {
                        App.log("PhoneSMS: ${err.httpCode}")
                        app.showToast(app.errorAsString(err))
                        if (!a.isSmsTimeout) {
                            sendAgainBtn?.setLoading(false)
                        }
                    }
                    setProgressVisibility(false)
                },
                onSuccess = { data ->
                    App.log("Phone change success: ${data.js}")
                    a.finishProfileActivity(ProfileActivity.RESULT_PROFILE_UPDATED)
                })
        }
    }


    /**
     * Passed to app.getUserProfile after a successful registered login; a null err means the
     * profile loaded. Both outcomes hide the progress bar.
     */
    private fun onLoginCallback(err: ApiCallError?) {
        if (err == null) {
            App.log("LogInSeq: onlogincall")
            setProgressVisibility(false)
            if (a is RegistrationActivity) {
                // Registration ends with the LOGGED status instead of continuing through the
                // remaining pages.
                a.cancelRegistration(RegistrationActivity.UserStatus.LOGGED)
            }
            else if (a is ProfileActivity) {
                a.switchToProfileScreen()
            }
        } else {
            app.showToast(app.errorAsString(err))
            setProgressVisibility(false)
        }
    }

    /**
     * Requests a fresh code only when the host's isPhoneNumLockoutAvailable() allows it; otherwise
     * the spinner is simply cleared.
     */
    private fun sendSMSAgain() {

        if (a is RegistrationActivity) {

            if (a.isPhoneNumLockoutAvailable()) {
                val phoneNum = a.getPhoneNum()
                phoneNum?.let {


                    // Repeats the phone login request for the stored number. On success the
                    // server's timeout text is parsed into smsCodeTimeout; if parsing gives null,
                    // the old deadline stays. The cooldown then starts on the button and timer.
                    apiCall(
                        apiBlock = { ApiLoginResults(app.api, phoneNum = phoneNum) },
                        onError = { err -> app.showToast(app.errorAsString(err))
                            sendAgainBtn?.setLoading(false)
                                 },
                        onSuccess = {
                                  data->
                                val timeoutStr = data.phoneLoginResponse.timeout
                                val date: Date? = DateUtils.parseDate(timeoutStr)
                                date?.let {a.smsCodeTimeout = date.time}
                            sendAgainBtn?.setLoading(false)
                            a.setSmsCooldown(sendAgainBtn, buttonTimer)
                        }

                    )
                }
            } else {
                sendAgainBtn?.setLoading(false)
            }
        }
        else if (a is ProfileActivity) {
            // Resends by submitting a profile update that carries only the phone number and
            // residency, with every other field null. On success the response is not read. Instead
            // the deadline is set locally to two hours after the current time, so 10:00 gives
            // 12:00, and the cooldown starts.
            if (a.isPhoneNumLockoutAvailable()) {
                a.getPhoneNum()?.let {
                        (a.app.loggedInUser)?.let { profile ->
                            apiCall(
                                apiBlock = {
                                    ApiUpdateProfile(
                                        a.app.api,
                                        isResident = profile.isResident(), firstName = null, lastName = null, birthDate = null, birthYear = null, email = null,
                                        phone = a.getPhoneNum(), street = null, streetNum = null, floor = null, flat = null
                                    )
                                },
                                onError = { err ->
                                    if (err.httpCode == 403) {
                                        // A 403 from the update is shown as the number already
                                        // being registered to another account.
                                        a.app.showToast(R.string.profile_update_already_registered_number)
                                    } else {
                                        a.app.showToast(R.string.profile_update_err)
                                        a.app.showToast(a.app.errorAsString(err))
                                    }
                                    sendAgainBtn?.setLoading(false)
                                },
                                onSuccess = {
                                    val calRealTime = Calendar.getInstance()
                                    calRealTime.add(Calendar.HOUR,2)
                                    a.smsCodeTimeout = calRealTime.timeInMillis
                                    sendAgainBtn?.setLoading(false)
                                    a.setSmsCooldown(sendAgainBtn, buttonTimer)
                                }

                            )
                        } ?: kotlin.run {
                            // Runs when no logged-in user is available: it shows the update error
                            // and idles the button.
                            a.app.showToast(R.string.profile_update_err)
                            sendAgainBtn?.setLoading(false)
                        }

                }
            } else {
                sendAgainBtn?.setLoading(false)
            }
        }
    }


    private fun changeSMSCodeUnderline(isError: Boolean) {
        if (isError) {
            codeEt?.setUnderlineFilledColor(ContextCompat.getColor(a, R.color.colorRed))
        } else {
            codeEt?.setUnderlineFilledColor(ContextCompat.getColor(a, R.color.colorTextDarkGrey))
        }
    }

    /**
     * Uses gone instead of invisible, so the hidden bar frees its layout space.
     */
    fun setProgressVisibility(isVisible: Boolean) {
        if (isVisible) {
            progBar?.let { progBar -> progBar.setVisible() }
        } else {
            progBar?.let { it.setGone() }
        }
    }
}
