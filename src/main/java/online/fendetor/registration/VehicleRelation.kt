package online.fendetor.registration

import android.app.Activity

class VehicleRelation(
    private val activity: Activity,
    private val nameResId: Int,
    val optionId: Int
) {
    /**
     * Resolved on every read, so the name follows the activity's current locale and resources.
     */
    val name: String
        // fetches the context dependant name when the name is queried
        get() {
            return activity.getString(nameResId)
        }
}
