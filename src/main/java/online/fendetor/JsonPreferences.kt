/*
 * Maps Kotlin properties onto keys of a wrapped JSONObject through property delegates. A subclass
 * declares properties with `by` and one of the nested delegate classes. Each read goes through
 * DelegateBase.getValue, which resolves the key and calls the typed get on js. Each write goes
 * through setAny, which removes the key for null and stores the value otherwise. Nested objects
 * and arrays of objects are handed to a creator function that builds JsonPreferences subclasses,
 * and the two list delegates keep their parsed list after the first read.
 */
package online.fendetor

import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KProperty

/**
 * Getters read js at the moment of access rather than copying it, so every read reflects the
 * current contents of the object.
 */
open class JsonPreferences (val js: JSONObject) {
    /**
     * A null propName means the Kotlin property's own name is used as the JSON key.
     */
    protected abstract class DelegateBase<T>(private var propName: String?) {
        /**
         * The first call stores p.name, so later calls reuse it; a name given to the constructor
         * is never replaced.
         */
        private fun propName(p: KProperty<*>): String =
            propName ?: p.name.also { propName = it }

        operator fun getValue(o: JsonPreferences, p: KProperty<*>): T =
            get(o, propName(p))

        operator fun setValue(o: JsonPreferences, p: KProperty<*>, v: T) =
            set(o, propName(p), v)

        abstract protected fun get(preferences: JsonPreferences, name: String): T
        abstract protected fun set(preferences: JsonPreferences, name: String, v: T)
    }

    /**
     * Because null removes the key, a missing key and a null value read back the same way, e.g.
     * setting a JsNullableString to null deletes the entry.
     */
    private fun setAny(key: String, v: Any?) {
        if (v == null)
            js.remove(key)
        else
            js.put(key, v)
    }

    protected class JsNullableString(name: String? = null) : DelegateBase<String?>(name) {
        override fun get(preferences: JsonPreferences, name: String) = preferences.js.getStringOrNull(name)
        override fun set(preferences: JsonPreferences, name: String, v: String?) = preferences.setAny(name, v)
    }

    protected class JsString(name: String? = null) : DelegateBase<String>(name) {
        /**
         * An absent key reads as "", but writing "" stores it instead of removing the key.
         */
        override fun get(preferences: JsonPreferences, name: String) = preferences.js.getStringOrNull(name) ?: ""
        override fun set(preferences: JsonPreferences, name: String, v: String) = preferences.setAny(name, v)
    }

    protected class JsInt(name: String? = null) : DelegateBase<Int>(name) {
        /**
         * org.json's optInt yields 0 for a missing or non-numeric value, so 0 also serves as the
         * default.
         */
        override fun get(preferences: JsonPreferences, name: String) = preferences.js.optInt(name)
        override fun set(preferences: JsonPreferences, name: String, v: Int) = preferences.setAny(name, v)
    }

    /**
     * Despite the name the type is Int, not Int?; an absent key reads as fallback, -1 unless
     * another value is given.
     */
    protected class JsNullableIntWithFallback(name: String? = null, private val fallback: Int = -1) : DelegateBase<Int>(name) {
        override fun get(preferences: JsonPreferences, name: String) = preferences.js.optInt(name, fallback)
        override fun set(preferences: JsonPreferences, name: String, v: Int) = preferences.setAny(name, v)
    }

    protected class JsLong(name: String? = null) : DelegateBase<Long>(name) {
        override fun get(preferences: JsonPreferences, name: String) = preferences.js.optLong(name)
        override fun set(preferences: JsonPreferences, name: String, v: Long) = preferences.setAny(name, v)
    }

    protected class JsDouble(name: String? = null) : DelegateBase<Double>(name) {
        /**
         * The 0.0 is passed explicitly because optDouble without a default returns NaN for a
         * missing key.
         */
        override fun get(preferences: JsonPreferences, name: String) = preferences.js.optDouble(name, 0.0)
        override fun set(preferences: JsonPreferences, name: String, v: Double) {
            preferences.setAny(name, v)
        }
    }

    protected class JsBoolean(name: String? = null) : DelegateBase<Boolean>(name) {
        /**
         * A missing or non-boolean value reads as false.
         */
        override fun get(preferences: JsonPreferences, name: String): Boolean = preferences.js.optBoolean(name)
        override fun set(preferences: JsonPreferences, name: String, v: Boolean) = preferences.setAny(name, v)
    }

    protected class JsJSONArray(name: String? = null) : DelegateBase<JSONArray>(name) {
        /**
         * getJSONArray throws JSONException when the key is missing or not an array.
         */
        override fun get(preferences: JsonPreferences, name: String): JSONArray = preferences.js.getJSONArray(name)
        override fun set(preferences: JsonPreferences, name: String, v: JSONArray) = preferences.setAny(name, v)
    }

    protected class JsNullableJSONArray(name: String? = null) : DelegateBase<JSONArray?>(name) {
        override fun get(preferences: JsonPreferences, name: String): JSONArray? = preferences.js.optJSONArray(name)
        override fun set(preferences: JsonPreferences, name: String, v: JSONArray?) = preferences.setAny(name, v)
    }

    protected class JsNullableJSONObject(name: String? = null) : DelegateBase<JSONObject?>(name) {
        override fun get(preferences: JsonPreferences, name: String): JSONObject? = preferences.js.optJSONObject(name)
        override fun set(preferences: JsonPreferences, name: String, v: JSONObject?) = preferences.setAny(name, v)
    }

    protected class JsNullableJsonPreferences<T : JsonPreferences>(name: String? = null, private val creator: (JSONObject) -> T) : DelegateBase<T?>(name) {
        /**
         * A missing or non-object value gives null without calling creator.
         */
        override fun get(preferences: JsonPreferences, name: String): T? = preferences.js.optJSONObject(name)?.let(creator)
        override fun set(preferences: JsonPreferences, name: String, v: T?) = preferences.setAny(name, v?.js)
    }

    protected class JsJsonPreferences<T : JsonPreferences>(name: String? = null, private val creator: (JSONObject) -> T) : DelegateBase<T>(name) {
        /**
         * getJSONObject throws JSONException when the key is missing or not an object.
         */
        override fun get(preferences: JsonPreferences, name: String): T = creator(preferences.js.getJSONObject(name))
        override fun set(preferences: JsonPreferences, name: String, v: T) = preferences.setAny(name, v.js)
    }

    protected class JsJsonPreferencesArray<T : JsonPreferences>(name: String? = null, private val creator: (JSONObject) -> T) : DelegateBase<List<T>>(name) {
        // Parsed list is kept after the first read and replaced on every write
        private var cache: List<T>? = null
        /**
         * Example: a stored array of two objects calls creator twice, and later reads return that
         * cached list without parsing js again. If the key is absent, cache stays null, so each
         * read checks js again and returns an empty list.
         */
        override fun get(preferences: JsonPreferences, name: String): List<T> =
            cache ?: (preferences.js.optJSONArray(name)?.let { a ->
                (0.until(a.length()).map { creator(a.getJSONObject(it)) })
            }).also { cache = it }.orEmpty()

        override fun set(preferences: JsonPreferences, name: String, v: List<T>) {
            cache = v
            // An empty list removes the key instead of storing []; cache keeps the caller's list
            // itself.
            preferences.setAny(name, if (v.isEmpty()) null else JSONArray(v.map { it.js }))
        }
    }

    protected class JsArray<T>(name: String? = null, private val creator: (Any) -> T) : DelegateBase<List<T>>(name) {
        // Parsed list is kept after the first read and replaced on every write
        private var cache: List<T>? = null
        /**
         * creator gets each raw element from JSONArray.get, which can be a string, number,
         * boolean, JSONObject, JSONArray or JSONObject.NULL.
         */
        override fun get(preferences: JsonPreferences, name: String): List<T> =
            cache ?: (preferences.js.optJSONArray(name)?.let { a ->
                (0.until(a.length()).map { creator(a.get(it)) })
            }).also { cache = it }.orEmpty()

        override fun set(preferences: JsonPreferences, name: String, v: List<T>) {
            cache = v
            // arr is null only when v is empty, and then forEach has no elements, so the !! below
            // never sees null.
            val arr = if (v.isEmpty()) null else JSONArray()
            v.forEach { arr!!.put(it) }
            preferences.setAny(name, arr)
        }
    }
}
