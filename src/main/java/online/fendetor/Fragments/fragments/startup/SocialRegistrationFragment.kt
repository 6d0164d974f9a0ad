/*
 * Shows the social-network registration screen: onCreateView inflates the layout, finds the back
 * button and two social buttons, and wires their clicks. Back hands control to the host
 * StartupActivity, while each social button starts an ACTION_VIEW intent for a fixed web address
 * and leaves it to whatever app handles that address.
 */
package online.fendetor.Fragments.fragments.startup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import online.fendetor.R
import online.fendetor.StartupActivity

class SocialRegistrationFragment : Fragment() {
    private lateinit var fragmentBackButton: Button
    private lateinit var facebookLoginButton: RelativeLayout
    private lateinit var googleLoginButton: RelativeLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.social_network_registration_fragment_layout, container, false)

        facebookLoginButton = fragmentView.findViewById(R.id.facebook_login_button) as RelativeLayout
        googleLoginButton = fragmentView.findViewById(R.id.google_login_button) as RelativeLayout

        // The back button is searched for only inside the toolBarContent view, so the
        // startupBackButton id must sit under that toolbar in the layout.
        fragmentBackButton = fragmentView.findViewById<View>(R.id.toolBarContent).findViewById<View>(R.id.startupBackButton) as Button
        // The cast assumes StartupActivity hosts this fragment; any other host throws
        // ClassCastException when back is tapped.
        fragmentBackButton.setOnClickListener {
            (activity as StartupActivity).switchToDefaultLoginFragment()
        }

        facebookLoginButton.setOnClickListener {
            val facebookIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"))
            startActivity(facebookIntent)
        }

        googleLoginButton.setOnClickListener {
            val googleIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/"))
            startActivity(googleIntent)
        }

        return fragmentView
    }
}
