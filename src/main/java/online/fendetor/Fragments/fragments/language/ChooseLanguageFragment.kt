/*
 * Shows three buttons that each switch the app language. A click passes a language code to
 * LocaleHelper and saves the resulting language into a private preferences file. It then recreates
 * the host activity so its views are rebuilt under the new setting.
 */
package online.fendetor.Fragments.fragments.language

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import online.fendetor.R

class ChooseLanguageFragment : Fragment(){

    companion object{

        /**
         * Public key under which the chosen language is stored, so other code can read it back
         * from the same preferences file.
         */
        const val SELECTED_LANG = "SelectedLang"

        private const val SLOVAK_LANG = "sk"
        private const val CZECH_LANG = "cs"
        private const val ENGLISH_LANG = "en"
        private const val GERMAN_LANG = "de"

        @Deprecated("Use app.database")
        const val UrbiSharedPrefs = "URBI"

        /**
         * Stores whatever LocaleHelper.getLanguage reports for the context, not the code that was
         * clicked. apply updates the in-memory preferences at once and writes to disk in the
         * background.
         */
        private fun updateLanguage(ctx: Context) {
            val prefs: SharedPreferences =
                ctx.getSharedPreferences(UrbiSharedPrefs, Context.MODE_PRIVATE)
            val prefsEditor = prefs.edit()
            prefsEditor.putString(SELECTED_LANG, LocaleHelper.getLanguage(ctx))
            prefsEditor.apply()
        }

    }

    private lateinit var slovakLanguage: Button
    private lateinit var englishLanguage: Button
    private lateinit var germanLanguage: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.language_choose_fragment_layout,container,false)

        slovakLanguage = view.findViewById(R.id.sk_lang_btn)
        englishLanguage = view.findViewById(R.id.eng_lang_btn)
        germanLanguage = view.findViewById(R.id.ger_lang_btn)

        // Each handler sets the locale before saving it, and calls recreate last because that
        // restarts the activity. The !! calls throw if the fragment is no longer attached when the
        // button is clicked.
        slovakLanguage.setOnClickListener {
            LocaleHelper.setLocale(activity!!,SLOVAK_LANG)
            updateLanguage(context!!)
            activity!!.recreate()
        }

        englishLanguage.setOnClickListener {
            LocaleHelper.setLocale(activity!!,ENGLISH_LANG)
            updateLanguage(context!!)
            activity!!.recreate()
        }

        germanLanguage.setOnClickListener{
            LocaleHelper.setLocale(activity!!,GERMAN_LANG)
            updateLanguage(context!!)
            activity!!.recreate()
        }

        return view
    }
}
