package online.fendetor.profile

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job

import online.fendetor.App
import online.fendetor.App.Companion.log
import online.fendetor.BaseActivity
import online.fendetor.R
import online.fendetor.addSecondsToDate
import online.fendetor.api.ApiPushNotificationCheck
import online.fendetor.convertTimeInMillisToDate
import online.fendetor.deltaToNow
import online.fendetor.findText
import online.fendetor.getCurrentTimeinSeconds
import online.fendetor.onClick
import online.fendetor.registration.NonSwipableViewPager
import online.fendetor.registration.PhoneScreen
import online.fendetor.registration.RegistrationFlowScreen
import online.fendetor.registration.RegistrationViewPagerAdapter
import online.fendetor.registration.SMSCodeScreen
import online.fendetor.setGone
import online.fendetor.setInvisible
import online.fendetor.setVisible
import online.fendetor.utils.LoadingButton

class ProfileActivity : BaseActivity() {

    private lateinit var rootView: RelativeLayout

    // Define the page host object
    private lateinit var pagerAdapter: RegistrationViewPagerAdapter
    private lateinit var viewPager: NonSwipableViewPager
    private lateinit var tabLayout: TabLayout

    // Backend call jobs
    private var pushNotCheckJob: Job? = null

    // Timers
    private var smsButtonTimer: CountDownTimer? = null
    var tooManyTriesTimer: CountDownTimer? = null

    // SMS Cooldown vars
    var isSmsTooManyTries = false
    var badSMSCodeCounter = 0
    var isSmsTimeout = false
    var remainingTime = 0L
    var diffTime = 0L


    var smsCodeTimeout: Long = 0
    private var smsCode: String? = null
    private var phoneNumber: String? = null

    companion object {
        const val RESULT_PROFILE_UPDATED = 500
        const val RESULT_PROFILE_UPDATED_UPGRADE = 501
        const val RESULT_PROFILE_NOT_UPDATED = 503
        const val RESULT_PROFILE_PUSH = 504

        private const val PHONE_NUM_COUNTER_MAX = 20
        private const val CODE_AVAILABILITY_IN_APP: Long = 60000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(online.fendetor.R.layout.registration_default)

        app = application as App

        /** Here is declaration of all global view items used in this Activity.
         *  Views are initialized so we can call them later in other methods and action events. */
        rootView = findViewById(online.fendetor.R.id.root_reg)
        tabLayout = findViewById(online.fendetor.R.id.tabs)
        viewPager = findViewById(online.fendetor.R.id.vp)

        createProfileFlow()

        registerBroadcastReceiversAndServices()
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegisterBroadcastReceiversAndServices()
        smsButtonTimer?.cancel()
        tooManyTriesTimer?.cancel()
    }

    /**
     * onResume is called whenever the App is resumed (even after a quick resume)
     */
    override fun onResume() {
        super.onResume()
        log("LocPerm: Resuming Activity")
        checkPushNotifications()
    }

    /**
     * This method calls the API to check the push notification state of the user.
     * Depending on the response the activity may be finished with [RESULT_PROFILE_PUSH].
     *
     * @see ApiPushNotificationCheck
     */
    fun checkPushNotifications() {
        log("CheckPushNot - call")
        pushNotCheckJob = apiCall(
            { ApiPushNotificationCheck(app.api) },
            { error -> app.showToast(app.errorAsString(error)) }
        ) {
            // Cleared first so the field does not hold a completed job.
            pushNotCheckJob = null

            log("CheckPushNot - pastNull")
            when {
                /* anonymous response while a user is logged in */
                it.pushResp.isAnonymous && app.loggedInUser != null -> {
                    log("CheckPushNot - off")
                    finishProfileActivity(RESULT_PROFILE_PUSH)
                }
                it.pushResp.roles.isNotEmpty() -> {
                    log("CheckPushNot - roles")
                    // Session role 64 without a resident role in the response finishes the
                    // activity; otherwise nothing happens.
                    if(app.maybeGetResidentRole(it.pushResp.roles) == null && app.activeSessionRole == 64) {
                        log("CheckPushNot - exspired")
                        finishProfileActivity(RESULT_PROFILE_PUSH)
                    }
                }
                //  maybe it.pushResp.isAnonymous was true but there is also no user...
                app.activeSessionRole == 64 -> {
                    finishProfileActivity(RESULT_PROFILE_PUSH)
                }
            }
        }
    }

    /**
     * Broadcast Receiver for Push Notifications
     * @see pushNotificationMsgReceiver
     */
    private val pushNotificationMsgReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // check if the intent is not null
            App.log("PushPayload: (activity) onReceive")
            // Any non-null intent on this action finishes the activity; its contents are not read.
            intent?.let {
                finishProfileActivity(RESULT_PROFILE_PUSH)
            } ?: App.log("PushPayload: (activity) intent is null")
        }
    }

    /**
     *
     * @see pushNotificationMsgReceiver
     */
    private fun registerBroadcastReceiversAndServices() {
        log("isGpsEnabled: onStart")
        val intentFilterPush = IntentFilter("push_notification_payload")
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationMsgReceiver, intentFilterPush)
    }

    /**
     *
     * @see pushNotificationMsgReceiver
     */
    private fun unRegisterBroadcastReceiversAndServices() {
        // Exceptions from unregistering are swallowed so onDestroy always completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationMsgReceiver)
        } catch (e: Exception) {}
    }

    /**
     * This method creates the profile flow. Is consists of following steps:
     *  First screen: Profile modification
     *  Second screen: Enter phone num
     *  Third screen: Enter sms code
     */
    private fun createProfileFlow() {
        val pageList = listOf<RegistrationFlowScreen>(
            ProfileModificationScreen(app, this, viewPager, R.layout.profile_modification_layout),
            PhoneScreen(app, this, viewPager, R.layout.reg_phone_screen_layout),
            SMSCodeScreen(app, this, viewPager, R.layout.reg_sms_code_screen_layout)
        )

        pagerAdapter = RegistrationViewPagerAdapter(pageList)
        viewPager.adapter = pagerAdapter
        // A limit of 10 keeps all three screens alive, so their entered data survives page
        // switches.
        viewPager.offscreenPageLimit = 10
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // The page list order must match the adapter order, since position indexes both.
                val screen = pageList[position]
                when (screen) {
                    is PhoneScreen -> {
                        screen.validatePhoneNum()
                        screen.requestFocusToPhoneNumEditText()
                    }
                    is ProfileModificationScreen -> {
                        screen.app.hideKeyboard(viewPager)
                        screen.enablePhoneButton()
                    }
                    is SMSCodeScreen -> {
                        screen.setProgressVisibility(false)
                        screen.maybeDisableSmsButton()
                    }
                }
            }
        })
        tabLayout.setupWithViewPager(viewPager)
        // Selecting tab 0 shows the profile screen first.
        tabLayout.getTabAt(0)?.select()
    }

    fun getSMSCode(): String? = smsCode

    fun setPhoneNum(s: String?) {
        phoneNumber = s
    }

    fun getPhoneNum(): String? = phoneNumber

    fun switchToProfileScreen() {
        tabLayout.getTabAt(0)?.select()
    }

    /**
     * This method calls finish on profile activity with given intent data.
     * @param [payload] arbitrary intent data.
     */
    fun finishProfileActivityWithIntent(resultCode: Int, payload: Intent?) {
        // With a null payload nothing happens: no result is set and the activity stays open.
        payload?.let {
            app.hideKeyboard(rootView)
            setResult(resultCode, payload)
            finish()
        }
    }

    /**
     * This method is calling finish on [ProfileActivity].
     *
     * @param [resultCode] result code set before the activity is finished.
     * @see ProfileActivity.RESULT_PROFILE_NOT_UPDATED
     * @see ProfileActivity.RESULT_PROFILE_UPDATED
     * @see ProfileActivity.RESULT_PROFILE_UPDATED_UPGRADE
     * @see ProfileActivity.RESULT_PROFILE_PUSH
     */
    fun finishProfileActivity(resultCode: Int) {
        log("UpdateRes: finishProfileActivity")
        // The keyboard is hidden before finish so it does not stay over the calling screen.
        app.hideKeyboard(rootView)
        this.setResult(resultCode)
        finish()
    }

    /**
     * This method sets SMS Availability in cooldown status so user won't be able to press button
     * for sending sms code. Cooldown is an attribute and its available from [remainingTime].
     * If [timer] is given and no too-many-tries cooldown is active, cooldown on send sms button
     * aswell as on timer textview will be shown.
     *
     * @param [btn] button itself if needed to disable button or enable it on finish event
     * @param [timer] cooldown timer availability set for button
     *
     */
    fun setSmsCooldown(
        btn: LoadingButton?,
        timer: TextView?
    ) {
        log("setSmsCooldown")
        btn?.setButtonEnabled(false)
        isSmsTimeout = true
        val currentDate = Calendar.getInstance().time
        // Cooldown is 15 seconds, so diffTime is 15000 ms and the timer ticks once per second.
        val laterDate = addSecondsToDate(currentDate, 15)
        diffTime = laterDate.time - currentDate.time
        timer?.let {
            // While the too-many-tries cooldown runs, no countdown is started, so the button stays
            // disabled and isSmsTimeout stays true until something else clears them.
            if (!isSmsTooManyTries) smsButtonTimer = object : CountDownTimer(diffTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    it.setVisible()
                    // remainingTime is kept so screens can read the cooldown left after this tick.
                    remainingTime = millisUntilFinished
                    timer.text = "${getString(online.fendetor.R.string.sms_code_cooldown_msg_1)} ${formatRemainingTime(
                        millisUntilFinished
                    )} ${getString(online.fendetor.R.string.sms_code_cooldown_msg_2)}"
                }

                override fun onFinish() {
                    btn?.setButtonEnabled(true)
                    timer.setInvisible()
                    isSmsTimeout = false
                    // Reset so a later read does not see a stale value from the last tick.
                    remainingTime = 0
                }
            }.start()
        }
    }

    /**
     * This method sets user SMS Availability in cooldown status so user won't be able to press button
     * for sending more sms code for situation when user has bigger amount of bad tries for authentication
     * or when the register sms code has been outdated.
     *
     * Cooldown is an attribute and lasts 15 seconds.
     *
     */
    fun setTooManyTriesForSmsCodeCooldown() {
        // This flag blocks new countdowns in setSmsCooldown until the timer finishes 15 seconds
        // later.
        isSmsTooManyTries = true
        val currentDate = Calendar.getInstance().time
        val laterDate = addSecondsToDate(currentDate, 15)
        val diffTime = laterDate.time - currentDate.time
        tooManyTriesTimer = object : CountDownTimer(diffTime, 1000) {

            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                isSmsTooManyTries = false
                // The bad-code counter resets only when this cooldown ends.
                badSMSCodeCounter = 0
            }
        }.start()
    }

    /**
     * This method formats remaining sms code cooldown so it is nicely written on Textview.
     * If [duration] is longer than hour `h` is also attached to hour value.
     *
     * Callen in : [setSmsCooldown].
     *
     * @param [duration] remaining time of cooldown we set in [setSmsCooldown].
     */
    internal fun formatRemainingTime(duration: Long): String {
        var remainingTime = ""
        val secondsInMilli: Long = 1000
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60
        // Seconds and minutes wrap with % 60, hours do not; 3725000 ms gives "1h 2m 5".
        val seconds = duration / secondsInMilli % 60
        val minutes = duration / minutesInMilli % 60
        val hours = duration / hoursInMilli
        log("Hours: $hours")
        if (hours > 0) remainingTime += "${hours}h"
        if (minutes > 0) {
            remainingTime += " ${minutes}m"
        }
        // Seconds are always appended, so the result is never empty and the "--" branch below is
        // never taken.
        remainingTime += " $seconds"
        return if (remainingTime.isEmpty()) "--" else remainingTime
    }

    /**
     * This method is checking if phone number can still verify sms code. We got a daily lockout for phone number which
     * is set to 20. This means every new day a phone can be authenticated only 20 times.
     *
     * @return true or false depending on phone daily counter availability.
     * If true we can authenticate otherwise we cannot.
     */
    fun isPhoneNumLockoutAvailable(): Boolean {
        // A stored number with an expired lockout gets a fresh lockout with counter zero, and this
        // attempt is counted in it.
        when {
            doesNumberExists() -> {
                // check if time out expired
                if (isPhoneNumDailyLockoutExpired()) {
                    setNewPhoneNumLockout()
                    increasePhoneDailyCounter()
                } else {
                    // Returning false here is the only way this method refuses; the toast tells
                    // the user why.
                    if (isPhoneNumDailyCounterExpired()) {
                        app.showToast(getString(online.fendetor.R.string.sms_code_daily_timeout))
                        return false
                    } else {
                        // increase daily counter
                        increasePhoneDailyCounter()
                    }
                }
            }
            else -> {
                // First use of a number: store a lockout with counter zero, then count this
                // attempt, so the stored counter is 1.
                setNewPhoneNumLockout()
                increasePhoneDailyCounter()
                return true
            }
        }
        return true
    }

    /**
     * @return true or false depending if timer from last pressed button has expired.
     */
    private fun isPhoneNumDailyLockoutExpired(): Boolean {
        phoneNumber?.let {
            if(doesNumberExists()) {
                val longValue = app.database.getPrefLong(it)
                // The upper 32 bits are the lockout start in epoch seconds; the lower half (the
                // counter) is dropped by the shift.
                val tmpLockoutDate = (longValue shr 32).toInt()
                val finishDate =
                    convertTimeInMillisToDate(TimeUnit.SECONDS.toMillis(tmpLockoutDate.toLong() + TimeUnit.DAYS.toSeconds(1)))
                // The lockout ends one day after its start; with no stored number this method
                // returns true.
                return (finishDate.deltaToNow()) <= 0
            }
        }
        return true
    }

    /**
     * @return true if the daily counter of the phone number reached [PHONE_NUM_COUNTER_MAX]
     * or the number is not stored.
     */
    private fun isPhoneNumDailyCounterExpired(): Boolean {
        phoneNumber?.let {
            return if(doesNumberExists()) {
                // toInt() keeps only the lower 32 bits, which is the counter half of the packed
                // value.
                val tmpCounter = (app.database.getPrefLong(it)).toInt()
                // Only an exact match with PHONE_NUM_COUNTER_MAX blocks; a count above it would
                // not.
                tmpCounter == PHONE_NUM_COUNTER_MAX
            }
            else { true }
        }
        return true
    }

    /**
     * This method is increasing daily counter for sms code authentication for a phone number. If user
     * has already pressed this phone number, daily counter is incremented by one.
     *
     * Callen in: [isPhoneNumLockoutAvailable]
     *
     */
    private fun increasePhoneDailyCounter() {
        phoneNumber?.let {
            val counterData = app.database.getPrefLong(it)
            val counter = counterData.toInt()
            // The stored value packs two halves: the upper 32 bits hold the lockout start in epoch
            // seconds, the lower 32 bits the counter. Shifting right then left clears the counter
            // and keeps the time, e.g. 0x0000_0064_0000_0005 becomes 0x0000_0064_0000_0000.
            val date = counterData shr (Int.SIZE_BITS) shl Int.SIZE_BITS // lockout time kept in the upper 32 bits
            // The new count is masked to 32 bits so it never spills into the time half; a count of
            // 5 becomes 6 and the time half is unchanged.
            val newCount: Long = date or ((counter + 1).toLong() and 0xffffffffL)
            app.database.setPref(it, newCount)
        }
    }

    /**
     * This method stores a new lockout for the phone number with the current time and a zero counter.
     */
    private fun setNewPhoneNumLockout() {
        phoneNumber?.let {
            val currentTime =
                (getCurrentTimeinSeconds().toLong()) shl Int.SIZE_BITS // current time (seconds) in the upper 32 bits
            // The counter half always starts at zero for a new lockout.
            val counter = (0x00000000L and 0xffffffffL)
            val newLockout = (counter or currentTime)
            app.database.setPref(it, newLockout)
        }
    }

    /**
     * @return does saved number exists in [database] or not.
     */
    private fun doesNumberExists(): Boolean {
        phoneNumber?.let {
            return app.database.containPref(it)
        }
        return false
    }

    /**
     * This method is going to previous screen during registration flow. It is going with
     * viewpager position -1. It is called in back press.
     */
    private fun goToPrevScreen() { tabLayout.getTabAt(tabLayout.selectedTabPosition - 1)?.select() }

    /**
     * This method returns string by given [resId]. If [resId] is 0, null is returned instead.
     * @param [resId] of a string resource.
     */
    private fun getStringOrNull(resId: Int) : String? = if (resId == 0) null else getString(resId)

    /**
     * Shows the dialog for resident users; the ok button opens the info web page.
     */
    fun showResidentUserPostRegDlg(){
        // Title and message 0 map to null, so only the custom view and the buttons are shown.
        dialogCustomView( title = 0,
            message = 0,
            okText = R.string.regform_finish_resident_dialog_more_info,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            createView = { d, root ->
                d.layoutInflater.inflate(R.layout.dlg_content_resident, root, false)
            }) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example")))
        }
    }

    /**
     * Shows an ok/cancel dialog.
     */
    fun dialogOkCancel(
        themeResId: Int = 0,
        title: String?,
        message: CharSequence? = null,
        okText: String? = null,
        cancelText: Int = R.string.cancel,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        centerButText: Int = 0,
        onCenterButClick: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null,
        onOkClicked: (() -> Unit)?
    ): AlertDialog {
        val alertDialog = DialogBase(this, themeResId).apply { setTitle(title) }
        val v = LayoutInflater.from(alertDialog.context).inflate(R.layout.dialog_ok_cancel, null) as ViewGroup

        v.findText(R.id.message).also {
            it.text = message
            // The message view is hidden when empty so no blank gap is left in the dialog.
            if (message.isNullOrEmpty())
                it.setGone()
        }

        alertDialog.setView(v)

        if (onDismiss != null) alertDialog.setOnDismissListener { onDismiss() }

        // With an onCancel handler, touching outside no longer cancels the dialog; back press
        // still can.
        if (onCancel != null)
            alertDialog.setCanceledOnTouchOutside(false)

        v.findText(R.id.but_action).also { button ->
            if (action != null) {
                button.text = action.first
                button.onClick {
                    alertDialog.dismiss()
                    action.second()
                }
            } else button.setGone()
        }

        v.findText(R.id.but_cancel).also { button ->
            if (cancelText != 0) {
                button.setText(cancelText)
                // The cancel listener is set only when a cancel button exists, so onCancel runs
                // only in that case.
                alertDialog.setOnCancelListener { onCancel?.invoke() }
                button.onClick(alertDialog::cancel)
            } else button.setGone()
        }

        v.findText(R.id.but_center).also { button ->
            if (centerButText != 0) {
                button.setText(centerButText)
                button.onClick {
                    alertDialog.dismiss()
                    onCenterButClick?.invoke()
                }
            } else button.setGone()
        }

        v.findText(R.id.but_ok).also { button ->
            if (onOkClicked != null) {
                // A null okText keeps the layout's own button label.
                if (okText != null) button.text = okText
                button.onClick {
                    alertDialog.dismiss()
                    onOkClicked()
                }
            } else button.setGone()
        }

        // A show failure is only printed; the dialog is still returned.
        try {
            alertDialog.show()
        } catch (e: Exception) { e.printStackTrace() }

        return alertDialog
    }

    fun dialogOkCancel(
        themeResId: Int = 0,
        title: Int,
        message: Int = 0,
        okText: Int = R.string.ok,
        cancelText: Int = R.string.cancel,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null,
        onOkClicked: (() -> Unit)?
    ) = dialogOkCancel(
        themeResId,
        getStringOrNull(title),
        getStringOrNull(message),
        getString(okText),
        cancelText,
        onCancel,
        onDismiss,
        0,
        null,
        action,
        onOkClicked
    )

    /**
     * Shows an information dialog with a single ok button.
     */
    fun dialogInformation(
        themeResId: Int = 0,
        title: String,
        message: CharSequence? = null,
        okText: String? = null,
        onOkClicked: (() -> Unit)?
    ) = dialogOkCancel(
        themeResId,
        title,
        message,
        okText ?: getString(R.string.ok),
        cancelText = 0,
        onOkClicked = onOkClicked
    )

    fun dialogInformation(
        themeResId: Int = 0,
        title: Int,
        message: Int = 0,
        okText: Int = R.string.ok,
        onOkClicked: (() -> Unit)?
    ) = dialogInformation(
        themeResId,
        getString(title),
        getStringOrNull(message),
        getString(okText),
        onOkClicked
    )

    fun dialogCustomView(
        themeResId: Int = 0,
        title: String?,
        message: String? = null,
        okText: String?,
        cancelText: Int = R.string.cancel,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null,
        createView: (AlertDialog, ViewGroup) -> View,
        onOkClicked: (() -> Unit)?
    ) : AlertDialog {

        val alertDialog = dialogOkCancel(themeResId, title, message, okText, cancelText, onCancel, onDismiss, action = action, onOkClicked = onOkClicked)

        // The custom view is inserted right after the message view, so it appears below the
        // message even when the message is gone.
        val root = alertDialog.findViewById<ViewGroup>(R.id.content)
        val messageIndex = root.indexOfChild(root.findViewById<View>(R.id.message))
        root.addView(createView(alertDialog, root), messageIndex + 1)

        return alertDialog
    }

    fun dialogCustomView(
        themeResId: Int = 0,
        title: Int,
        message: Int = 0,
        okText: Int = R.string.ok,
        cancelText: Int = R.string.cancel,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null,
        createView: (AlertDialog, ViewGroup) -> View,
        onOkClicked: (() -> Unit)?
    ) = dialogCustomView(themeResId,getStringOrNull(title), getStringOrNull(message), getStringOrNull(okText), cancelText, onCancel, onDismiss, action, createView, onOkClicked)

    /**
     * Back moves one page left; only on the first page does it close the activity.
     */
    override fun onBackPressed() { if (viewPager.currentItem != 0) goToPrevScreen() else finish() }

    private class DialogBase(ctx: Context, themeResId: Int = 0) : AlertDialog(ctx, themeResId)
}
