/*
 * Continue-button action: it dismisses the activity's maintenance dialog if one is set, then moves
 * startup on to its next step.
 */
package online.fendetor

internal class NonFatalMaintenanceContinueAction(
    private val content: NonFatalMaintenanceDialogContent,
) : () -> Unit{
    override fun invoke() {
        content.activity.maintenanceDlg?.dismiss()
        content.activity.continueInNextStartupStep()
    }

}
