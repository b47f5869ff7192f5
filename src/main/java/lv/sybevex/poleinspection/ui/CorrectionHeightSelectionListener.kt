/*
 * Reacts to a spinner selection by looking up the height profile for the chosen height and writing
 * its values into the planned-height, radius, frame and correction input fields. The last applied
 * height is kept in a shared Ref.IntRef, so picking the same height again leaves any manual edits
 * in those fields as they are.
 */
package lv.sybevex.poleinspection.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

import kotlin.jvm.internal.Ref

import lv.sybevex.poleinspection.model.InspectionHeightProfiles

/**
 * Spinner positions map one-to-one to entries of heightOptionsM, and lastSelectedHeightM is
 * mutated in place so every holder of the same Ref sees the applied height.
 */
class CorrectionHeightSelectionListener(
    private val heightOptionsM: List<Int>,
    private val lastSelectedHeightM: Ref.IntRef,
    private val inputPlannedHeight: EditText,
    private val inputInnerRadius: EditText,
    private val inputOuterRadius: EditText,
    private val inputTopFrameHeight: EditText,
    private val inputBottomFrameHeight: EditText,
    private val inputNadirFrameWidth: EditText,
    private val inputTopCorrection: EditText,
    private val inputBottomCorrection: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // With getOrNull, a position outside the list, such as 5 with four options, does nothing
        // instead of throwing.
        val selected = heightOptionsM.getOrNull(position)
        if (selected != null) {
            // Skip when the same height is selected again
            if (selected == lastSelectedHeightM.element) return
            // The height is stored before any field is filled, so selecting 30 and then 30 again
            // returns at the check above.
            lastSelectedHeightM.element = selected
            val profile = InspectionHeightProfiles.forHeight(selected)
            inputPlannedHeight.setText(profile.plannedHeightAbovePoleM.toString())
            inputPlannedHeight.setSelection(inputPlannedHeight.text.length)
            inputPlannedHeight.setText(profile.plannedHeightAbovePoleM.toString())
            inputPlannedHeight.setSelection(inputPlannedHeight.text.length)
            inputInnerRadius.setText(profile.innerRadiusM.toString())
            inputOuterRadius.setText(profile.outerRadiusM.toString())
            inputTopFrameHeight.setText(profile.topFrameHeightM.toString())
            inputBottomFrameHeight.setText(profile.bottomFrameHeightM.toString())
            inputNadirFrameWidth.setText(profile.nadirFrameWidthM.toString())
            inputTopCorrection.setText(profile.topTargetDownCorrectionM.toString())
            inputBottomCorrection.setText(profile.bottomTargetUpCorrectionM.toString())
        }
    }

    /**
     * Clearing the selection leaves the fields with their last profile values.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
