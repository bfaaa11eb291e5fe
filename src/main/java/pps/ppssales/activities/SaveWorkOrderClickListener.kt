package pps.ppssales.activities

import android.view.View
import pps.ppssales.dialogs.CustomDialogs

class SaveWorkOrderClickListener(private val screen : CreateNewWorkOrderScreen) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (screen.workOrder1 != null) {
            if (screen.workOrder1?.branchName?.isEmpty()!! && screen.workOrder1?.company?.isEmpty()!!) {
                screen.toSaveWorkOrder = false
                screen.finish()
            } else {
                screen.toSaveWorkOrder = true
                screen.createNewWorkOrder()
                CustomDialogs.saveWorkOrderDialog(screen, screen.workOrder1) {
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
