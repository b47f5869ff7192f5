/*
 * Forwards any click on a view it is attached to, along with the activity and nine buttons
 * captured at construction, to the static MainActivity.onButtonGroupClick handler.
 */
package lv.sybevex.poleinspection.ui

import android.view.View
import android.widget.Button

class ButtonGroupClickListener(
        val activity: MainActivity,
        val button1: Button,
        val button2: Button,
        val button3: Button,
        val button4: Button,
        val button5: Button,
        val button6: Button,
        val button7: Button,
        val button8: Button,
        val button9: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onButtonGroupClick(activity, button1, button2, button3, button4, button5, button6, button7, button8, button9, view)
    }
}
