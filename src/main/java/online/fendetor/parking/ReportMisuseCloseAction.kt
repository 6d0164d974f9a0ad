/*
 * Closes the misuse-report node by passing the call to the mode's close handler.
 */
package online.fendetor.parking

class ReportMisuseCloseAction(
	private val mode: ParkingMap.UiModeReportMisuse
) : () -> Unit {
	override fun invoke() {
		mode.onCloseNodeCall()
	}
}
