/*
 * Decides what leaving the work order screen does. With no draft, or a draft whose branch name and
 * company are both empty, the screen finishes without saving. Otherwise it sets toSaveWorkOrder,
 * calls createNewWorkOrder and shows a save dialog that finishes the screen when dismissed.
 */
package pps.ppssales.activities

import android.view.View
import pps.ppssales.dialogs.CustomDialogs

class SaveWorkOrderClickListener(private val screen : CreateNewWorkOrderScreen) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (screen.draftWorkOrder != null) {
            if (screen.draftWorkOrder?.branchName?.isEmpty()!! && screen.draftWorkOrder?.company?.isEmpty()!!) {
                screen.toSaveWorkOrder = false
                screen.finish()
            } else {
                screen.toSaveWorkOrder = true
                screen.createNewWorkOrder()
                CustomDialogs.saveWorkOrderDialog(screen, screen.draftWorkOrder) {
                    //dialog dismissal listener
                    screen.finish()
                }
            }
        } else {
            screen.toSaveWorkOrder = false
            screen.finish()
        }
    }

}
