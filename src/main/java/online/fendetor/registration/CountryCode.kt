/*
 * Holds a flag drawable id and a string resource id, and builds the dialling code text from them
 * on each read.
 */
package online.fendetor.registration

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * simple data model class
 */
internal class CountryCode {

    private val activity: Activity
    @DrawableRes val countryFlag: Int
    /**
     * String resource id; the countryCode getter looks it up again each time it is read and adds a
     * '+' in front.
     */
    private val countryCodeRes: Int

    constructor(activity: Activity, @DrawableRes flag: Int, @StringRes countryCode: Int) {
        this.activity = activity
        this.countryFlag = flag
        this.countryCodeRes = countryCode
    }

    // Getter
    val countryCode: String get() = "+" + activity.getString(countryCodeRes)
}
