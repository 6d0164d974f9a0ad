/*
 * Collects an email and a password typed twice, and moves focus from field to field through the
 * keyboard's Done action, hiding the keyboard at each step. The register button goes on only when
 * both password entries match, then asks StartupActivity to open the main screen. The back button
 * returns to the login fragment. Every cast of activity assumes the fragment is hosted by
 * StartupActivity.
 */
package online.fendetor.Fragments.fragments.startup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import online.fendetor.R
import online.fendetor.StartupActivity

class DefaultRegistrationFragment : Fragment(){

    private lateinit var fragmentTitle : TextView
    private lateinit var fragmentBackButton : Button
    private lateinit var regEmailField : EditText
    private lateinit var regPasswordField : EditText
    private lateinit var regPasswordFieldRepeat : EditText
    private lateinit var registrationButton : LinearLayout


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.default_registration_fragment_layout,container,false)

        // The title and back button are looked up inside the toolbar view, not in the fragment's
        // root view.
        val toolBarView : View = view.findViewById(R.id.toolBarContent)

        fragmentTitle = toolBarView.findViewById(R.id.toolbarTitle)
        fragmentBackButton = toolBarView.findViewById(R.id.startupBackButton)
        regEmailField = view.findViewById(R.id.regEmailTextField)
        regPasswordField = view.findViewById(R.id.regPasswordTextField)
        regPasswordFieldRepeat = view.findViewById(R.id.regPasswordTextRepeat)
        registrationButton = view.findViewById(R.id.reg_button)


        fragmentTitle.text = getString(R.string.reg_title)

        fragmentBackButton.setOnClickListener {
            (activity as StartupActivity).switchToDefaultLoginFragment()
        }

        // If the two password fields differ, the click does nothing and shows no message.
        registrationButton.setOnClickListener {
            if (passwordIsEqual()){
                credentialsValidation()
            }
        }

        // Done on the email field hides the keyboard and moves focus to the password field.
        // Returning true consumes the action, while any other action returns false and keeps the
        // default behaviour.
        regEmailField.setOnEditorActionListener{
            view, i, _ ->
            var handled = false
            if ( i == EditorInfo.IME_ACTION_DONE){
                hideKeyboard(view)
                regPasswordField.requestFocus()
                handled = true
            }
            handled
        }

        // Clearing the field and appending its earlier text back leaves the cursor after the last
        // character. Both password fields repeat this.
        regEmailField.setOnClickListener {
            val oldText = regEmailField.text
            regEmailField.setText("")
            regEmailField.append(oldText)
        }

        regPasswordField.setOnEditorActionListener { v, i, _ ->
            var handled = false
            if (i == EditorInfo.IME_ACTION_DONE){
                hideKeyboard(v)
                regPasswordFieldRepeat.requestFocus()
                handled = true
            }
            handled
        }

        regPasswordField.setOnClickListener {
            val oldText = regPasswordField.text
            regPasswordField.setText("")
            regPasswordField.append(oldText)
        }

        // Done on the last field drops focus instead of moving to another field.
        regPasswordFieldRepeat.setOnEditorActionListener { v, i, _ ->
            var handled = false
            if (i == EditorInfo.IME_ACTION_DONE){
                hideKeyboard(v)
                regPasswordFieldRepeat.clearFocus()
                handled = true
            }
            handled
        }

        regPasswordFieldRepeat.setOnClickListener {
            val oldText = regPasswordFieldRepeat.text
            regPasswordFieldRepeat.setText("")
            regPasswordFieldRepeat.append(oldText)
        }

        return view
    }

    private fun hideKeyboard (v: View){
        // Flag 0 hides the keyboard however it was shown, and the given view's window token picks
        // the window. activity!! throws if the fragment is detached.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken,0)
    }

    private fun passwordIsEqual() : Boolean{
        // Compares the text contents as strings, so two empty fields count as equal.
        return regPasswordField.text.toString() == regPasswordFieldRepeat.text.toString()
    }

    private fun credentialsValidation(){
        var credentialsEmail = regEmailField.text.toString()
        var credentialsPass = regPasswordField.text.toString()

        // The blank checks do not block registration yet
        if (regEmailField.text.toString().isBlank()){
        }

        else if (regPasswordField.text.toString().isBlank()){
        }

        (activity as StartupActivity).switchToMainActivity()

    }

    /**
     * Takes an error string in which null means success. In both cases it first re-enables the
     * button at full opacity. On success both fields are recoloured with the primary colour and
     * the main activity opens. Otherwise both fields are recoloured red and the user stays on this
     * screen.
     */
    private fun regCheck(err: String?){
        registrationButton.isEnabled = true
        registrationButton.alpha = 1f
        if (err == null){
            LoginFragment.changeEditTexts(R.color.colorPrimary, regEmailField, context!!)
            LoginFragment.changeEditTexts(R.color.colorPrimary, regPasswordField, context!!)
            (activity as StartupActivity).switchToMainActivity()
        }
        else{
            LoginFragment.changeEditTexts(R.color.colorRed, regEmailField, context!!)
            LoginFragment.changeEditTexts(R.color.colorRed, regPasswordField, context!!)
        }
    }
}
