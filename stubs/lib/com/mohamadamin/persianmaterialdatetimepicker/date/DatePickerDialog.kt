// Stand-in for com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog (library
// PersianMaterialDateTimePicker, not served by any registry). A small framework DialogFragment whose
// AlertDialog holds three NumberPickers (Persian year, month, day); OK hands the choice to the listener
// with a 0-based month, as the library did.
@file:Suppress("DEPRECATION")

package com.mohamadamin.persianmaterialdatetimepicker.date

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker

class DatePickerDialog : DialogFragment() {

    fun interface OnDateSetListener {
        fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    private var callBack: OnDateSetListener? = null
    private var year = 1400
    private var monthOfYear = 0
    private var dayOfMonth = 1

    @set:JvmName("setThemeDarkValue")
    var isThemeDark = false

    fun setThemeDark(themeDark: Boolean) {
        isThemeDark = themeDark
    }

    /**
     * The stub shows three number wheels in an AlertDialog with fixed Persian button labels. The
     * library shows a calendar month grid and a year list.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val theme = if (isThemeDark) android.R.style.Theme_DeviceDefault_Dialog_Alert
                    else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        val builder = AlertDialog.Builder(activity, theme)
        val themed = builder.context
        val yearPicker = NumberPicker(themed).apply {
            minValue = 1300; maxValue = 1500; value = year
        }
        val monthPicker = NumberPicker(themed).apply {
            minValue = 1; maxValue = 12; displayedValues = MONTH_NAMES; value = monthOfYear + 1
        }
        val dayPicker = NumberPicker(themed).apply { minValue = 1 }
        val fitDays = {
            dayPicker.maxValue = com.github.mfathi91.time.PersianDate.of(yearPicker.value, monthPicker.value, 1).lengthOfMonth()
        }
        fitDays()
        dayPicker.value = dayOfMonth
        yearPicker.setOnValueChangedListener { _, _, _ -> fitDays() }
        monthPicker.setOnValueChangedListener { _, _, _ -> fitDays() }
        val layout = LinearLayout(themed).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(yearPicker)
            addView(monthPicker)
            addView(dayPicker)
        }
        return builder
            .setView(layout)
            .setPositiveButton("تایید") { _, _ ->
                callBack?.onDateSet(this, yearPicker.value, monthPicker.value - 1, dayPicker.value)
            }
            .setNegativeButton("انصراف", null)
            .create()
    }

    companion object {
        private val MONTH_NAMES = arrayOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )

        /** monthOfYear is 0-based. */
        @JvmStatic
        fun newInstance(callBack: OnDateSetListener, year: Int, monthOfYear: Int, dayOfMonth: Int): DatePickerDialog =
            DatePickerDialog().also {
                it.callBack = callBack
                it.year = year
                it.monthOfYear = monthOfYear
                it.dayOfMonth = dayOfMonth
            }
    }
}
