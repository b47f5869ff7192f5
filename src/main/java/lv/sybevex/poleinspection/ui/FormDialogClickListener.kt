package lv.sybevex.poleinspection.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Holds the dialog's fields, its two buttons and the dialog itself, so a single MainActivity
 * handler can read every input at once.
 */
class FormDialogClickListener(
        val editText1: EditText,
        val activity: MainActivity,
        val editText2: EditText,
        val editText3: EditText,
        val editText4: EditText,
        val editText5: EditText,
        val editText6: EditText,
        val editText7: EditText,
        val editText8: EditText,
        val button1: Button,
        val button2: Button,
        val editText9: EditText,
        val editText10: EditText,
        val editText11: EditText,
        val editText12: EditText,
        val editText13: EditText,
        val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The argument order must match onFormDialogClick exactly; the clicked view goes last.
        MainActivity.onFormDialogClick(editText1, activity, editText2, editText3, editText4, editText5, editText6, editText7, editText8, button1, button2, editText9, editText10, editText11, editText12, editText13, dialog, view)
    }
}
