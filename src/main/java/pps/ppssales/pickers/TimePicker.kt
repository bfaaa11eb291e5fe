/*
 * Shows a time dialog that starts at the current hour and minute in 12-hour display, and forwards
 * the chosen time to a SelectedTime callback when one was given.
 */
package pps.ppssales.pickers

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar
import pps.ppssales.R
import pps.ppssales.interfaces.SelectedTime

class TimePicker() : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    var selectedTime: SelectedTime? = null

    constructor(selectedTime: SelectedTime) : this() {
        this.selectedTime = selectedTime
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]

        return TimePickerDialog(activity as Context, R.style.DatePickerDialogTheme, this, hour, minute, false)
    }

    /**
     * The hour arrives as 0 to 23 whatever the 12-hour display shows, and a null callback drops
     * the result.
     */
    override fun onTimeSet(view: android.widget.TimePicker?, hour: Int, minute: Int) {
        selectedTime?.get(hour, minute)
    }
}
