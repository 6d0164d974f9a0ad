/*
 * Closes the ticket payment node; on exit it also opens the vehicle menu dialog.
 */
package online.fendetor.parking

class TicketPaymentNodeCallback(
	private val mode: ParkingMap.UiModeTicketPayment
) : (Boolean) -> Unit {
	override fun invoke(isExit: Boolean) {
		mode.onCloseNodeCall()
		if (isExit) {
			mode.parkingMap.openMenuVehicleDialog()
		}
	}
}
