/*
 * Converts ISO 8601 timestamp strings to and from Date, and formats dates as dd.MM.yyyy or
 * dd.MM.yyyy HH:mm text, using SimpleDateFormat instances shared in the companion object. Before
 * parsing, a trailing "Z" is rewritten as "+00:00".
 */
package online.fendetor

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtils {
    companion object {
        private val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        private val zRegExReplace = Regex("Z$")

        private fun parseIso8601(s: String): Date? {
            return iso8601Format.parse(s.replace(zRegExReplace, "+00:00"))
        }
        private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)

        private fun formatDateString(date: Date) = dateFormat.format(date)!!
        /**
         * On any parse failure, the returned text is the exception's message or class name instead
         * of a date.
         */
        fun formatDateString(iso8601Date: String): String =
            try {
                formatDateString(parseIso8601(iso8601Date)!!)
            } catch (e: Exception) {
                e.getMessageOrClassName()
            }

        private val dateTimeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
        fun formatDateTimeString(date: Date) = dateTimeFormat.format(date)!!

        fun formatDateToIso8601(date: Date): String = iso8601Format.format(date)!!

        /**
         * Returns null for null input or for text that fails to parse.
         */
        fun parseDate(iso8601: String?) = if (iso8601 == null) {
            null
        } else try {
            parseIso8601(iso8601)
        } catch (e: ParseException) {
            null
        }
    }
}
