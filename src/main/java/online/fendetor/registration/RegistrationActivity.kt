/*
 * Runs a four-page registration flow (GDPR consent, phone entry, SMS code, form) in a pager and
 * reports how it ended to the caller through result codes. onCreate builds the pages, passes this
 * activity to each, and starts SMS auto-read, whose receiver pushes the code into the code view.
 * The pages share state through this activity: the phone number and its previous value, the
 * received code, and the cooldown flags and timers for resends and bad-code retries. A per-number
 * daily request limit is kept in app preferences, keyed by the number, with the window start and
 * the count packed into one Long.
 */
package online.fendetor.registration

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.bigbangbutton.editcodeview.EditCodeView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.concurrent.TimeUnit
import online.fendetor.App
import online.fendetor.R
import online.fendetor.addSecondsToDate
import online.fendetor.convertTimeInMillisToDate
import online.fendetor.deltaToNow
import online.fendetor.getCurrentTimeinSeconds
import online.fendetor.setInvisible
import online.fendetor.setVisible
import online.fendetor.utils.LoadingButton

class RegistrationActivity : AppCompatActivity(), SMSBroadcastReceiver.Listener {

    private lateinit var app: App
    /**
     * Set only by the SMS receiver, so getSMSCode returns null until a code has been auto-read.
     */
    private var smsCode: String? = null
    /**
     * True from the start of a resend cooldown until its countdown finishes.
     */
    var isSmsTimeout: Boolean = false
    var isSmsTooManyTries: Boolean = false
    var isRegisteredUser = false
    private var phoneNum: String? = null
    private var previouslyAddedNum: String? = null
    var smsCodeTimeout: Long = 0L
    private lateinit var rootView: RelativeLayout
    /**
     * Length of the current resend cooldown in milliseconds; 15000 after setSmsCooldown, 0 after
     * resetSMSTimer.
     */
    var diffTime = 0L
    /**
     * Milliseconds left on the resend countdown; 0 means no countdown is running, which
     * hasTimerFinished relies on.
     */
    var remainingTime = 0L
    private lateinit var viewPager: NonSwipableViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var pagerAdapter: RegistrationViewPagerAdapter
    private var smsButtonTimer: CountDownTimer? = null
    var tooManyTriesTimer: CountDownTimer? = null
    private val smsReceiver = SMSBroadcastReceiver()

    /**
     * Cleared to 0 when the too-many-tries block ends.
     */
    var badSMSCodeCounter = 0

    companion object {
        /**
         * A number may request at most this many codes per daily window; the 21st request inside
         * one window is refused.
         */
        private const val PHONE_NUM_COUNTER_MAX = 20
        const val CODE_AVAILABILITY_IN_APP = 15
        const val RESULT_GUEST = 401
        const val RESULT_REGISTERED_NORMAL = 402
        const val RESULT_REGISTERED_RESIDENT = 403
        const val RESULT_LOGGED = 400
        const val RESULT_REGISTERED_FORM_EXIT = 404
    }

    enum class UserStatus {
        GUEST,
        REGISTERED_NORMAL,
        REGISTERED_RESIDENT,
        LOGGED,
        REGISTERED_FORM_EXIT
    }

    /**
     * Builds the flow before registering the receiver, so an early code can find the pages and the
     * code view.
     */
    override fun onCreate(si: Bundle?) {
        super.onCreate(si)
        setContentView(R.layout.registration_default)
        app = application as App
        rootView = findViewById(R.id.root_reg)
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.vp)
        createRegistrationFlow()
        // SMS auto-read: Play services hands the code's SMS to the receiver for five minutes;
        // without Play services the retriever's task fails and the code is typed.
        SmsRetriever.getClient(app).startSmsRetriever()
        smsReceiver.injectListener(this)
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        val sender = "com.google.android.gms.auth.api.phone.permission.SEND" // as the manifest's receiver
        // The permission argument limits delivery to senders holding the Play services SMS
        // permission.
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(smsReceiver, filter, sender, null, Context.RECEIVER_EXPORTED)
        else registerReceiver(smsReceiver, filter, sender, null)
    }

    // The code view sends a complete code as if typed.
    override fun onSMSReceived(otp: String) {
        smsCode = otp
        // Safe-call, so a code that arrives while the code view is not inflated is still kept in
        // smsCode.
        findViewById<EditCodeView>(R.id.smsCode)?.setText(otp)
    }

    override fun onTimeOut() {
    }

    override fun onDestroy() {
        unregisterReceiver(smsReceiver)
        smsButtonTimer?.cancel()
        tooManyTriesTimer?.cancel()
        super.onDestroy()
    }

    private fun createRegistrationFlow() {
        val pageList = listOf<RegistrationFlowScreen>(GDPRScreen(app, this, viewPager, R.layout.reg_gdpr_layout),
                PhoneScreen(app, this, viewPager, R.layout.reg_phone_screen_layout),
                SMSCodeScreen(app, this, viewPager, R.layout.reg_sms_code_screen_layout),
                RegistrationFormScreen(app, this, viewPager, R.layout.reg_registration_form_screen_layout))

        pagerAdapter = RegistrationViewPagerAdapter(pageList)
        viewPager.adapter = pagerAdapter
        // Far above the page count, so all four pages stay alive and keep their input while the
        // user moves between them.
        viewPager.offscreenPageLimit = 10
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each page gets its setup on arrival: the keyboard is hidden on consent, the number
            // is rechecked and focused on the phone page, and the SMS page hides its progress and
            // may disable its button.
            override fun onPageSelected(position: Int) {
                val scr = pageList[position]
                if (scr is GDPRScreen) {
                    app.hideKeyboard(viewPager)
                } else if (scr is PhoneScreen) {
                    scr.validatePhoneNum()
                    scr.requestFocusToPhoneNumEditText()
                } else if (scr is SMSCodeScreen) {
                    scr.setProgressVisibility(false)
                    scr.maybeDisableSmsButton()
                } else if (scr is RegistrationFormScreen) {
                    scr.requestInitFocus()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // When the app asks to skip ahead, the last tab, the registration form, is selected
        // instead of the first.
        if (app.skipToRegForm) {
            tabLayout.setupWithViewPager(viewPager)
            val lastTabIndex = tabLayout.tabCount - 1
            if (lastTabIndex >= 0) {
                tabLayout.getTabAt(lastTabIndex)?.select()
            }
        } else {
            tabLayout.setupWithViewPager(viewPager)
            tabLayout.getTabAt(0)?.select()
        }
    }

    fun getSMSCode(): String? {
        return smsCode
    }

    fun setPhoneNum(number: String?) {
        phoneNum = number
    }

    fun getPhoneNum(): String? {
        return phoneNum
    }

    fun setPreviouslyAddedNum(number: String?) {
        previouslyAddedNum = number
    }

    fun getPreviouslyAddedNum(): String? {
        return previouslyAddedNum
    }

    override fun onBackPressed() {

        // Back leaves as a guest on page 0, steps back one page on pages 1 and 2, and leaves with
        // the form-exit result on page 3; any other index does nothing.
        when (viewPager.currentItem) {
            0 -> cancelRegistration(UserStatus.GUEST)
            1 -> {
                goToPrevScreen()
            }
            2 -> goToPrevScreen()
            3 -> cancelRegistration(UserStatus.REGISTERED_FORM_EXIT)
        }
    }

    /**
     * Maps the status to its result code, for example GUEST to 401, then hides the keyboard and
     * closes.
     */
    fun cancelRegistration(status: UserStatus) {

        when (status) {
            UserStatus.GUEST -> setResult(RESULT_GUEST)
            UserStatus.REGISTERED_NORMAL -> setResult(RESULT_REGISTERED_NORMAL)
            UserStatus.REGISTERED_RESIDENT -> setResult(RESULT_REGISTERED_RESIDENT)
            UserStatus.LOGGED -> setResult(RESULT_LOGGED)
            UserStatus.REGISTERED_FORM_EXIT -> setResult(RESULT_REGISTERED_FORM_EXIT)
        }

        app.hideKeyboard(rootView)
        finish()
    }

    /**
     * Disables the button for a 15-second cooldown; the countdown text appears only when a timer
     * view is given and the too-many-tries block is not active.
     */
    fun setSmsCooldown(btn: LoadingButton?,  timer : TextView?) {
        App.log("setSmsCooldown")
        btn?.setButtonEnabled(false)

        isSmsTimeout = true
        val currentTime = Calendar.getInstance().time
        val futureTime = addSecondsToDate(currentTime, 15)

        diffTime = futureTime.time - currentTime.time

        if (timer != null && !isSmsTooManyTries) {

            smsButtonTimer = object : CountDownTimer(diffTime, 1000){
                override fun onTick(millisUntilFinished: Long) {
                    timer.setVisible()
                    remainingTime = millisUntilFinished
                    // With 14000 ms left the message reads the first string, " 14", then the
                    // second string.
                    timer.text = getString(R.string.sms_code_cooldown_msg_1) + " " + formatRemainingTime(millisUntilFinished) + " " + getString(R.string.sms_code_cooldown_msg_2)
                }

                override fun onFinish() {
                    btn?.setButtonEnabled(true)
                    timer.setInvisible()
                    isSmsTimeout = false
                    remainingTime = 0
                }
            }.start()

        }
    }

    fun hasTimerFinished(): Boolean {
        return remainingTime == 0L
    }

    fun isPhoneNumSame(): Boolean {
        // Also true when both numbers are null.
        return getPhoneNum() == getPreviouslyAddedNum()
    }

    fun resetSMSTimer() {
        smsButtonTimer?.cancel()
        diffTime = 0
        remainingTime = 0
    }

    /**
     * Blocks further code attempts for 15 seconds; the local diffTime keeps the resend cooldown's
     * field untouched.
     */
    fun setTooManyTriesForSmsCodeCooldown() {
        isSmsTooManyTries = true

        val currentTime = Calendar.getInstance().time
        val futureTime = addSecondsToDate(currentTime, 15)
        val diffTime = futureTime.time - currentTime.time
        tooManyTriesTimer = object : CountDownTimer(diffTime, 1000){
            override fun onFinish() {
                isSmsTooManyTries = false
                badSMSCodeCounter = 0
            }
            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    /**
     * For 3725000 ms: seconds 5, minutes 62 % 60 = 2, hours 1, giving "1h 2m 5"; for 65000 ms it
     * gives " 1m 5", with a leading space because there are no hours.
     */
    internal fun formatRemainingTime (time : Long): String {
        var formattedTime = ""
        val seconds = (time / 1000) % 60
        val minutes = (time / (1000 * 60)) % 60
        val hours = time / (1000 * 60 * 60)

        App.log("Hours: " + hours)
        if (hours > 0) {
            formattedTime += hours.toString() + "h"
        }

        if (minutes > 0) {
            formattedTime += " $minutes" + "m"
        }
        formattedTime += " $seconds"

        if (formattedTime.isEmpty())
            return "--"

        return formattedTime
    }

    /**
     * Counts a code request against the number's daily window: a new number starts a window at 0
     * and counts 1, an expired window restarts, a full counter shows a toast and refuses, and
     * otherwise the count grows. With the counter at 19 the request passes and makes it 20; the
     * next request is refused.
     */
    fun isPhoneNumLockoutAvailable(): Boolean {

        if (doesNumberExists()) {

            if (isPhoneNumDailyLockoutExpired()) {
                // An expired window is reset with the counter at zero, and this request is
                // counted in it.
                setNewPhoneNumLockout()
                increasePhoneDailyCounter()
                return true
            } else if (isPhoneNumDailyCounterExpired()) {
                app.showToast(getString(R.string.sms_code_daily_timeout))
                return false
            } else {
                increasePhoneDailyCounter()
                return true
            }

        } else {
            setNewPhoneNumLockout()
            increasePhoneDailyCounter()
        }

        return true
    }

    // The stored pref packs the lockout start (seconds) in the high 32 bits and the daily counter in the low 32 bits.
    private fun isPhoneNumDailyLockoutExpired() : Boolean {

        // A null or unknown number counts as expired, so a fresh window is started.
        if (phoneNum == null || !doesNumberExists()) {
            return true
        }

        // Example: a start of 1000 s with count 3 is stored as 1000 × 2^32 + 3; shifting right by
        // 32 gives 1000.
        val packed = app.database.getPrefLong(phoneNum!!)
        val secondsFromPhoneOccurrence = (packed shr 32).toInt()

        // The window stays open for one day from the stored start.
        if (convertTimeInMillisToDate(TimeUnit.SECONDS.toMillis(secondsFromPhoneOccurrence.toLong() + TimeUnit.DAYS.toSeconds(1))).deltaToNow() > 0) {
            return false
        }

        return true
    }

    private fun isPhoneNumDailyCounterExpired() : Boolean {
        if (phoneNum == null || !doesNumberExists()) {
            return true
        }

        val packed = app.database.getPrefLong(phoneNum!!)
        // toInt keeps the low 32 bits, which is the counter.
        val counter = packed.toInt()

        // Refuses only when the counter equals the maximum exactly.
        if (counter != PHONE_NUM_COUNTER_MAX) {
            return false
        }

        return true
    }

    private fun increasePhoneDailyCounter() {
        phoneNum?.let {
            val packed = app.database.getPrefLong(it)
            val seconds = packed shr 32
            val counter = packed.toInt() + 1
            // The mask keeps a widened Int's sign bits from overwriting the start seconds held in
            // the high half.
            app.database.setPref(it, (seconds shl 32) or (counter.toLong() and 0xffffffffL))
        }
    }

    private fun setNewPhoneNumLockout() {

        phoneNum?.let {
            // Stores the current time in the high half and a zero count in the low half.
            val incrementalBits = ((getCurrentTimeinSeconds()).toLong() shl 32)
            val counter = (0).toLong()
            app.database.setPref(it, incrementalBits or counter)
        }
    }

    private fun doesNumberExists(): Boolean {

        if (phoneNum != null) {
            return app.database.containPref(phoneNum!!)
        }

        return false
    }

    /**
     * Moves back by selecting the previous tab, which also turns the pager.
     */
    private fun goToPrevScreen() {
        tabLayout.getTabAt(
                tabLayout.selectedTabPosition - 1
        )?.select()
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        // Skipped on the consent page, which onPageSelected also leaves with the keyboard hidden.
        if (viewPager.currentItem != 0) {
            app.showKeyboard()
        }
    }

    override fun onPause() {
        super.onPause()
        app.hideKeyboard(rootView)

    }

    override fun onResume() {
        super.onResume()
        if (viewPager.currentItem != 0) {
            app.showKeyboard()
        }
    }
}
