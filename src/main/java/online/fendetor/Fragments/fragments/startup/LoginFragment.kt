/*
 * Drives the login screen: it inflates the layout, binds the fields and buttons, and sends each
 * navigation button to the matching switch method on the hosting StartupActivity. A show-password
 * button flips the password field between hidden and visible input types, with isPasswordVisible
 * recording the current state. Submitting disables and dims the login button, and loginValidation
 * is the step that enables it again, then either tints both fields with the primary colour and
 * opens the main activity or tints them red. The companion tint helper is shared with
 * ForgottenPassFragment.
 */
package online.fendetor.Fragments.fragments.startup

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import online.fendetor.R
import online.fendetor.StartupActivity

class LoginFragment : Fragment() {

    private lateinit var fragmentTitle: TextView
    private lateinit var mainLayout: RelativeLayout
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var showPasswordButton: Button
    private lateinit var defaultLoginButton: LinearLayout
    private lateinit var socialNetworkLoginButton: Button
    private lateinit var newRegistrationButton: Button
    private lateinit var forgottenPasswordButton: Button

    /**
     * Records which input type the show-password button last applied; false means the next press
     * switches the field to visible text.
     */
    private var isPasswordVisible       = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.login_fragment_layout, container, false)

        val toolbarItems                = rootView.findViewById<View>(R.id.toolBarContent)

        mainLayout                      = rootView.findViewById(R.id.mainLoginLayout)
        // The title is found inside the toolbar container, not directly under the root view.
        fragmentTitle                   = toolbarItems.findViewById(R.id.LoginTitle)
        emailField                      = rootView.findViewById(R.id.emailTextField)
        passwordField                   = rootView.findViewById(R.id.passwordTextField)
        showPasswordButton              = rootView.findViewById(R.id.showPasswordButton)
        defaultLoginButton              = rootView.findViewById(R.id.default_login_button)
        socialNetworkLoginButton        = rootView.findViewById(R.id.social_network_login_button)
        newRegistrationButton           = rootView.findViewById(R.id.new_registration_button)
        forgottenPasswordButton         = rootView.findViewById(R.id.lost_password_button)

        defaultLoginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               credentialsValidation()
            }
        } )

        socialNetworkLoginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as StartupActivity).switchToNetworkFragment()
            }
        })

        newRegistrationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as StartupActivity).switchToRegistrationFragment()
            }
        })

        // Each variation flag is combined with TYPE_CLASS_TEXT because variations only apply
        // within a class. After the swap, setSelection to the text length puts the cursor after
        // the last character, e.g. position 8 for an 8-character password.
        showPasswordButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (isPasswordVisible){
                    passwordField.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                    passwordField.setSelection(passwordField.text.length)
                    isPasswordVisible   = false
                }else{
                    passwordField.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                    passwordField.setSelection(passwordField.text.length)
                    isPasswordVisible   = true
                }
            }
        })

        // When the root layout takes focus, both fields lose focus, which in turn can trigger
        // their focus handling.
        mainLayout.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, focused: Boolean) {
                if (focused){
                    emailField.clearFocus()
                    passwordField.clearFocus()
                }
            }
        })

        emailField.setOnEditorActionListener (object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard(textView!!)
                    true
                } else {
                    false
                }
            }
        })

        // Re-inserts the text so the cursor moves to its end
        emailField.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val emailOldText = emailField.text
                emailField.setText("")
                emailField.append(emailOldText)
            }
        })

        // Unlike the email field, Done here also clears focus from the password field after hiding
        // the keyboard.
        passwordField.setOnEditorActionListener (object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard(textView!!)
                    passwordField.clearFocus()
                    true
                } else {
                    false
                }
            }
        })

        // This uses the same re-insert approach as the email field, so a tap leaves the cursor at
        // the end of the password.
        passwordField.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                val passwordOldText = passwordField.text
                passwordField.setText("")
                passwordField.append(passwordOldText)
            }
        })

        forgottenPasswordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as StartupActivity).switchToForgottenPasswordFragment()
            }
        })

        return rootView
    }

    /**
     * activity!! throws if the fragment is detached; the view's window token identifies which
     * window's keyboard to hide.
     */
    private fun hideKeyboard(view: View){
        val inputMethodManager  = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun credentialsValidation(){
        // The button stays disabled at half opacity until loginValidation sets it back to enabled
        // with alpha 1.
        defaultLoginButton.isEnabled = false
        defaultLoginButton.alpha     = 0.5.toFloat()

        // These locals shadow the fields of the same name, so inside this method emailField and
        // passwordField are Strings, not EditTexts.
        val emailField: String       = emailField.text.toString()
        val passwordField: String    = passwordField.text.toString()

        // isBlank treats whitespace-only text as empty, so "  " fails the check just like "".
        if (!emailField.isBlank()){
            if (!passwordField.isBlank()){
            }
        }
    }

    /**
     * A null err means success; any non-null value is treated as a failed login.
     */
    private fun loginValidation(err: String?){
        defaultLoginButton.isEnabled = true
        defaultLoginButton.alpha     = 1.toFloat()

        if (err == null){
            changeEditTexts(R.color.colorPrimary, emailField, this.context!!)
            changeEditTexts(R.color.colorPrimary, passwordField, this.context!!)
            (activity as StartupActivity).switchToMainActivity()

        }else{
            changeEditTexts(R.color.colorRed, emailField, this.context!!)
            changeEditTexts(R.color.colorRed, passwordField, this.context!!)
        }
    }

    companion object {
        /**
         * color is a resource id resolved through ContextCompat.getColor; SRC_ATOP paints that
         * colour over the non-transparent pixels of the field's background drawable.
         */
        fun changeEditTexts(color: Int, editText: EditText, context: Context){
            editText.background.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_ATOP)
        }
    }

}
