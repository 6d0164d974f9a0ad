package online.fendetor

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import online.fendetor.Fragments.fragments.startup.DefaultRegistrationFragment
import online.fendetor.Fragments.fragments.startup.ForgottenPassFragment
import online.fendetor.Fragments.fragments.startup.LoginFragment
import online.fendetor.Fragments.fragments.startup.SocialRegistrationFragment

/**
 * Host of the email/password startup fragments: it shows one fragment at a time, starting with the
 * login, and the fragments switch between them through the switchTo... calls.
 */
class StartupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreate the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) switchToDefaultLoginFragment()
    }

    private fun show(fragment: Fragment) {
        // Replace, not add, so one startup fragment sits in the content view at a time. No back
        // stack entry is added, so back never returns to the previous fragment.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    fun switchToDefaultLoginFragment() = show(LoginFragment())

    fun switchToRegistrationFragment() = show(DefaultRegistrationFragment())

    fun switchToNetworkFragment() = show(SocialRegistrationFragment())

    fun switchToForgottenPasswordFragment() = show(ForgottenPassFragment())

    /**
     * finish drops the startup screens, so back from RootActivity does not return to the login.
     */
    fun switchToMainActivity() {
        startActivity(Intent(this, RootActivity::class.java))
        finish()
    }
}
