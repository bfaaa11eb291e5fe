/*
 * Shows a date dialog that preselects tomorrow and blocks days before today, then sends the chosen
 * date to a SelectedDate callback. onCreateDialog stores today's day, month and year in the
 * fields. onDateSet reads them back to rebuild today, so the dialog must be created before a date
 * is set. The callback receives a zero-padded month/day/year string, the chosen Date and today's
 * Date.
 */
package pps.ppssales.pickers

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar
import pps.ppssales.R
import pps.ppssales.interfaces.SelectedDate

class DatePicker() : DialogFragment(), DatePickerDialog.OnDateSetListener {

    /**
     * This is set only by the secondary constructor. If the framework recreates the fragment
     * through the no-arg constructor, it stays null and onDateSet reports nothing.
     */
    var selectedDate: SelectedDate? = null
    /**
     * These hold -1 until onCreateDialog fills them with today's date.
     */
    var currentDay = -1
    var currentMonth = -1
    var currentYear = -1

    constructor(selectedDate: SelectedDate) : this() {
        this.selectedDate = selectedDate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Tomorrow is preselected, today is the earliest selectable date
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH) + 1
        currentDay = day - 1
        currentMonth = month
        currentYear = year

        // Only the date fields are replaced, so the minimum keeps the current time of day and both
        // Dates passed to the callback keep it too.
        val minDate = Calendar.getInstance()
        minDate[Calendar.DAY_OF_MONTH] = day - 1
        minDate[Calendar.MONTH] = month
        minDate[Calendar.YEAR] = year
        val dialog = DatePickerDialog(activity as Context, R.style.DatePickerDialogTheme, this, year, month, day)
        dialog.datePicker.minDate = minDate.timeInMillis
        return dialog
    }

    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (selectedDate != null) {
            val currentTime = Calendar.getInstance()
            currentTime[Calendar.DAY_OF_MONTH] = currentDay
            currentTime[Calendar.MONTH] = currentMonth
            currentTime[Calendar.YEAR] = currentYear
            val calendar = Calendar.getInstance()
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            calendar[Calendar.MONTH] = month
            calendar[Calendar.YEAR] = year
            // Calendar months start at 0, so month index 2 becomes "03" and day 5 becomes "05";
            // four-digit years pass through the padding unchanged.
            val monthNumber = month + 1

            if (selectedDate != null)
                selectedDate!!.get((getPaddedNumber(monthNumber) + "/" + getPaddedNumber(dayOfMonth) + "/" + getPaddedNumber(year)), calendar.time, currentTime.time)
        }
    }

    private fun getPaddedNumber(num: Int): String {
        return String.format("%02d", num)
    }


}
