/*
 * Date helpers for the journey rows: reading calendar fields, projecting a time some minutes from
 * now, and zero-padding clock numbers.
 */
package online.fendetor.node.tabs.TabBus

import java.util.Calendar
import java.util.Date

// get date parts
internal fun getDatePart(date: Date, part: String): Int {
    val calendarInstance = Calendar.getInstance()
    calendarInstance.time = date
    return when (part) {
        "day" -> calendarInstance.get(Calendar.DAY_OF_MONTH)
        "hrs" -> calendarInstance.get(Calendar.HOUR_OF_DAY)
        "mins" -> calendarInstance.get(Calendar.MINUTE)
        else -> 0
    }
}

/**
 * Adds minutes to the current time: 25 gives now plus 1,500,000 ms.
 */
internal fun getDateByTripDuration(timeMins: Int): Date {
    val calInstance = Calendar.getInstance()
    val timeInMillis = calInstance.timeInMillis
    return Date(timeInMillis + timeMins * 60000)
}

// Add leading "0" on digits less than 10
internal fun timeToDoubleDigit(t: Int): String {
    // Values below 10, negatives included, get the prefix: 7 gives "07".
    return if (t < 10) {
        "0$t"
    } else {
        t.toString()
    }
}
