/*
 * Turns a list of drawer items into navigation drawer rows, choosing a layout from each item's
 * runtime type: a header, a default icon-and-text entry or a section title. The header shows one
 * of two things, chosen by app.loggedInUser. With a user it shows the name, a role or expiry line
 * and a plate number, and app.isBlocked overrides the role line. Without a user it shows only a
 * login button. Default rows pass clicks on their click area to the item's onClick lambda. Holder
 * objects only group the views found in one getView call and are never attached to the row.
 */
package online.fendetor.navigationmenu

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.ParseException
import online.fendetor.App
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.formatDateToString
import online.fendetor.getDateFromJson
import online.fendetor.setGone
import online.fendetor.setTextUppercase
import online.fendetor.setVisible

class CustomDrawerAdapter(
    private val a: RootActivity,
    private val app: App,
    context: Context,
    private var drawerItemList: List<DrawerItem>
) : ArrayAdapter<DrawerItem>(context, 0, drawerItemList) {
    /**
     * This must be an Activity, because getView casts it to one to get the layout inflater; any
     * other Context makes that cast throw ClassCastException.
     */
    internal var context: Context = context

    /**
     * Rows differ in layout and in what is bound while inflating, so a recycled convertView is not
     * reused: each row is inflated and bound for its own item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = null
        if (convertView == null) {
            val layoutInflater = (context as Activity).layoutInflater
            // Rows are read by position from the same list that ArrayAdapter was given, so
            // positions stay within its count.
            val menuItem = drawerItemList[position]
            if (menuItem is HeaderItem) {
                // A non-null logged-in user selects the full profile header; otherwise the
                // not-logged-in layout, which has only a login button, is inflated.
                if (app.loggedInUser != null) {
                    convertView = layoutInflater.inflate(R.layout.menu_header_logged_in, parent, false)
                    val header = HeaderHolder()
                    header.usrName = convertView.findViewById(R.id.name)
                    header.roleName = convertView.findViewById(R.id.role)
                    header.plateName = convertView.findViewById(R.id.plate_number)
                    header.usrName?.let { it.setText(menuItem.usrName) }
                    // The blocked state takes priority over both the expiry date and the role, so
                    // the role line then shows only the blocked label.
                    if (app.isBlocked) {
                        header.roleName?.let { it.setText(a.getString(R.string.usr_state_blocked)) }
                    } else {
                        // An expiry value marks a temporary resident. The line joins the resident
                        // label, the expiry label and the formatted date with single spaces. If
                        // parsing throws ParseException, the date part is dropped and only the
                        // resident label remains.
                        if (menuItem.usrExp != null) {
                            try {
                                val dateAsDateInMenu = getDateFromJson(menuItem.usrExp)
                                App.log("DateAsDateInMenu: $dateAsDateInMenu")
                                val dateAsFormatedString = formatDateToString(dateAsDateInMenu)
                                header.roleName?.let {
                                    it.setText(
                                        app.getString(R.string.usr_role_temp_resident) +
                                                " " +
                                                app.getString(R.string.menu_header_exp) + " " +
                                                dateAsFormatedString)
                                }
                            } catch (e: ParseException) {
                                header.roleName?.let {
                                    it.setText(app.getString(R.string.usr_role_temp_resident))
                                }
                            }
                        } else {
                            header.roleName?.let { it.setText(menuItem.usrRole) }
                        }
                    }
                    // The plate line, prefixed with its label, is shown only when a plate is
                    // present; otherwise it is hidden with setGone.
                    if (menuItem.usrPlate != null) {
                        header.plateName?.let {
                            it.setText(a.getString(R.string.menu_header_lpn) + " " + menuItem.usrPlate)
                        }
                        header.plateName?.let { it.setVisible() }
                    } else {
                        header.plateName?.let { it.setGone() }

                    }

                } else {
                    App.log("LoggedInUser == null")
                    convertView = layoutInflater.inflate(R.layout.menu_header_not_logged, parent, false)
                    val header = HeaderHolder()
                    header.loginBtn = convertView.findViewById(R.id.login)
                    // The button closes the drawer first and then starts the registration flow on
                    // the root activity.
                    header.loginBtn?.setOnClickListener {
                        a.hideDrawerMenu()
                        a.showRegistrationFlow()
                    }
                }
            } else if (menuItem is DefaultItem) {
                convertView = layoutInflater.inflate(R.layout.navig_item_default, parent, false)
                val def = DefaultHolder()
                val separator: View = convertView.findViewById(R.id.separator)
                initSeparator(separator, menuItem)
                def.icon = convertView.findViewById(R.id.navig_ico)
                def.itemName = convertView.findViewById(R.id.navig_text)
                def.icon?.setImageResource(menuItem.imgResID)
                def.itemName?.let { it.setTextUppercase(menuItem.itemName) }
                // showColor is a color resource id, resolved here against the activity;
                // DefaultItem defaults it to the dark grey text color.
                def.itemName?.setTextColor(
                    ContextCompat.getColor(
                        a,
                        menuItem.showColor
                    )
                )
                // Taps are caught on the click area frame rather than on the whole row, and an
                // item without onClick only logs the tap.
                val clickArea: FrameLayout = convertView.findViewById(R.id.clickArea)
                clickArea.setOnClickListener {
                    App.log("Klikol som!")
                    menuItem.onClick?.invoke()
                }
            } else if (menuItem is SectionItem) {
                convertView = layoutInflater.inflate(R.layout.navig_item_section, parent, false)
                val sec = SectionHolder()
                sec.itemName = convertView.findViewById(R.id.navig_text)
                // Section rows bind only the title, since SectionItem has no image and no click
                // action.
                sec.itemName?.let { it.setText(drawerItemList[position].itemName) }
            }
        }


        // Throws if the item is none of the three handled subclasses.
        return convertView!!
    }

    /**
     * The separator is shown unless the item was built with showSeparator set to false.
     */
    private fun initSeparator(separator: View, menuItem: DefaultItem) {
        if (menuItem.showSeparator) {
            separator.setVisible()
        } else {
            separator.setGone()
        }
    }

    /**
     * Holds the views found in one getView call; the fields are nullable because they are filled
     * in after construction.
     */
    private class DefaultHolder {
        internal var itemName: TextView? = null
        internal var icon: ImageView? = null
    }

    private class HeaderHolder {
        internal var usrName: TextView? = null
        internal var roleName: TextView? = null
        internal var plateName: TextView? = null
        internal var loginBtn: Button? = null
    }

    private class SectionHolder {
        internal var itemName: TextView? = null
    }
}
