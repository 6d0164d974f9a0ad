/*
 * Builds the forgotten-password screen from its layout, sets the toolbar title and wires the
 * buttons and the email field. The back button and the screen switch rely on the hosting activity
 * being a StartupActivity, which is cast directly. Pressing confirm reads the email field and,
 * when it is blank, tints it red with LoginFragment's shared tint helper. The Done key, or the
 * email field losing focus, hides the soft keyboard.
 */
package online.fendetor.Fragments.fragments.startup

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment

import online.fendetor.R
import online.fendetor.StartupActivity

class ForgottenPassFragment : Fragment() {

    private lateinit var fragmentTitle: TextView
    private lateinit var forgottenPassBackButton: Button
    private lateinit var emailField: EditText
    private lateinit var emailConfirmationButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            :View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView: View = inflater.inflate(R.layout.forgotten_password_fragment_layout, container, false)

        // The title and back button live inside the toolbar view, so they are looked up from it
        // rather than from the root.
        val toolbarItems       = rootView.findViewById<View>(R.id.toolBarContent)
        fragmentTitle       = toolbarItems.findViewById(R.id.toolbarTitle)
        forgottenPassBackButton = toolbarItems.findViewById(R.id.startupBackButton)

        emailField                  = rootView.findViewById(R.id.forgottenPassEmailEditText)
        emailConfirmationButton     = rootView.findViewById(R.id.forgottenPassConfirmationButton)

        fragmentTitle.text = this.getString(R.string.forgotten_pass_title)


        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // StartupActivity.
        forgottenPassBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (activity as StartupActivity).switchToDefaultLoginFragment()
            }
        })


        emailConfirmationButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                credentialsValidation()
            }
        })

        // Re-inserts the text so the cursor moves to its end
        emailField.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val emailOldText = emailField.text
                emailField.setText("")
                emailField.append(emailOldText)
            }
        })

        emailField.setOnEditorActionListener (object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true marks the Done action as handled; any other action returns false
                // so the default editor handling still runs.
                return if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard(view!!)
                    true
                } else {
                    false
                }
            }
        })

        emailField.setOnFocusChangeListener (object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus){
                    hideKeyboard(v!!)
                }
            }
        })


        return rootView
    }

    private fun hideKeyboard(view: View){
        // activity!! throws if the fragment is no longer attached when the keyboard is hidden.
        val inputMethodManager  = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    private fun credentialsValidation(){
        val emailText    = emailField.text.toString()

        // isBlank counts whitespace-only input as empty, so "   " also turns the field red.
        if (emailField.text.toString().isBlank()){
            LoginFragment.changeEditTexts(R.color.colorRed, emailField, this.context!!)
            return
        }
    }

    /**
     * A null err tints the field with the primary colour; any non-null message tints it red.
     */
    private fun resetCheck(err: String?){
        if (err == null){

            LoginFragment.changeEditTexts(R.color.colorPrimary, emailField, this.context!!)
        }else{
            LoginFragment.changeEditTexts(R.color.colorRed, emailField, this.context!!)
        }
    }
}
