/*
 * Builds the content view of the vehicle-choice dialog and wires its behaviour; the dialog calls
 * it with itself and a parent and shows the returned view. It first stores the dialog, the vehicle
 * list, the plate field, the relation spinner, the add-vehicle layout and the adapters in fields
 * on RootActivity, where the other classes can reach them through this setup's activity. Each
 * listener receives this setup plus Ref cells that hold local values as they stand when the
 * listener is built. The view finishes with one validation pass and window flags that let the
 * keyboard open.
 */
package online.fendetor

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import online.fendetor.api.Vehicle
import online.fendetor.registration.RegistrationFormScreen
import online.fendetor.registration.VehicleRelation
import online.fendetor.registration.VehicleRelationPickerAdapter

class ChooseVehicleDialogSetup(
    val activity: RootActivity,
    private val items: List<Vehicle>,
    private val title: Int,
    val onChosen: (Boolean, Vehicle, Int, AlertDialog) -> Unit
) : (AlertDialog, ViewGroup) -> View {

    override fun invoke(dialog: AlertDialog, parent: ViewGroup): View {
        val view = dialog
            .layoutInflater
            .inflate(R.layout.dlg_menu_vehicle_layout, parent, false)

        // These activity fields are written before any listener is created, so a listener that
        // reads them through activity finds the current dialog and list.
        activity.vehicleDlg = dialog
        activity.vehicleList = items
        activity.hideDrawerMenu()
        lateinit var createBtn : Button
        lateinit var progBar: ProgressBar
        var createText = ""
        val user = activity.app.loggedInUser
        var isResident = false

        val dlgTitle : TextView = view.findViewById(R.id.title)
        val addVehicleBtn : ImageButton = view.findViewById(R.id.addVehicleBtn)
        val vehicleRv : RecyclerView = view.findViewById(R.id.vehicleList)
        val spinnerLayout : LinearLayout = view.findViewById(R.id.spinnerLayout)

        activity.plateEt = view.findViewById<EditText>(R.id.licencePlateEt)
        activity.vehicleRelationSpinner =
            view.findViewById<Spinner>(R.id.relationVehicle)

        activity.addVehicleLayout = view.findViewById(R.id.vehicleAddLayout)
        progBar = view.findViewById(R.id.createVehicleProgBar)
        createBtn = view.findViewById(R.id.createVehicleBtn)

        // The add-vehicle form starts hidden, and the add button toggles it through
        // VehicleLayoutToggleLambda.
        activity.addVehicleLayout?.setGone()

        // The relation picker is shown only when the user counts as resident.
        if (user == null || user.isResident() && user.isTempResident) {
                // This branch runs when there is no logged-in user, or when isResident() and
                // isTempResident are both true, because && binds tighter than ||.
                isResident = true
                spinnerLayout.setVisible()
        } else {
            isResident = false
            spinnerLayout.setGone()
            // pickedRelation is an activity field, so it is reset here while the picker is hidden.
            activity.pickedRelation = 0
        }

        dlgTitle.setTextUppercase(activity.getString(title))

        addVehicleBtn.onClick(VehicleLayoutToggleLambda(this))


        activity.vehicleAdapter =
            VehicleListAdapter(this, dialog)
        vehicleRv.layoutManager = LinearLayoutManager(activity)
        vehicleRv.adapter = activity.vehicleAdapter
        val details = mutableListOf<VehicleRelation>(
            VehicleRelation(activity, R.string.regform_vehicle_owner, RegistrationFormScreen.CIS_VEHICLE_OPT_OWNER),
            VehicleRelation(activity, R.string.regform_vehicle_leasing, RegistrationFormScreen.CIS_VEHICLE_OPT_LEASING),
            VehicleRelation(activity, R.string.regform_vehicle_company, RegistrationFormScreen.CIS_VEHICLE_OPT_COMPANY),
            VehicleRelation(activity, R.string.regform_vehicle_family, RegistrationFormScreen.CIS_VEHICLE_OPT_FAMILY),
            VehicleRelation(activity, R.string.regform_vehicle_rel, RegistrationFormScreen.CIS_VEHICLE_HINT)
        )
        // ref(isResident) copies the flag into a new cell, so the listener keeps the value set
        // just above.
        activity.plateEt?.setOnEditorActionListener(
            VehicleEditorActionListener(
                this,
                parent,
                ref(isResident)
            )
        )


        // A session role of 64 gets the register label, and every other role gets the create
        // label.
        if (activity.app.activeSessionRole == 64) {
            createBtn.text = activity.getString(R.string.menu_register_vehicle)
        } else {
            createBtn.text = activity.getString(R.string.menu_create_vehicle)
        }
        // createText must be set before it is wrapped at the create-button listener, because a Ref
        // keeps the value from the moment it is made.
        createText = createBtn.text.toString()


        activity.pickerAdapter = VehicleRelationPickerAdapter(
            activity, R.layout.reg_registration_form_vehicle_picker_layout, details
        )
        activity.vehicleRelationSpinner?.adapter = activity.pickerAdapter
        // The spinner starts at the position equal to the count the picker adapter reports.
        activity.pickerAdapter?.let {
            val count: Int = it.getCount()
            activity.vehicleRelationSpinner?.setSelection(count)
        }
        activity.vehicleRelationSpinner?.onItemSelectedListener =
            VehicleRelationSelectedListener(this, ref(isResident), ref(createBtn))
        createBtn.setOnClickListener(

            VehicleCreateClickListener(this, dialog, ref(progBar), ref(createBtn), ref(createText), ref(isResident))
        )
        // If plateEt were null, the safe call followed by toString() would pass the text "null"
        // instead of failing.
        activity.plateEt?.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                activity.plateEt?.let { onLicencePlateChanged(s.toString(), this, it) }

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) { }


            override fun afterTextChanged(s: Editable?) {
                activity.formDataValidation(
                    isResident,
                    createBtn,
                    activity.plateEt?.text.toString(),
                    activity.pickedRelation
                )

            }


        })


        // The loading flag is set to false, and validation runs once on the current plate and
        // relation, so the create button is checked before the first edit.
        activity.isProgressLoading(progBar, createBtn, createText, false)
        activity.formDataValidation(
            isResident,
            createBtn,
            activity.plateEt?.text.toString(),
            activity.pickedRelation
        )

        // Clearing these two flags lets the dialog window take focus, so the soft keyboard can
        // open for the plate field.
        dialog.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }


        return view
    }

    // The listener classes read the values captured here through Kotlin's Ref cells.
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    /**
     * A Boolean argument uses this overload instead of the generic one and gets a BooleanRef; each
     * call makes a new cell.
     */
    private fun ref(value: Boolean) = Ref.BooleanRef().apply { element = value }
}
