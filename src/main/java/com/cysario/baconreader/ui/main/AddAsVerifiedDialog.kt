/*
 * On API level S and newer, show() opens the add_as_verfied_dialog layout in a bottom sheet styled
 * with SheetDialog; on older versions it does nothing.
 */
package com.cysario.baconreader.ui.main

import android.os.Build
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cysario.baconreader.R

class AddAsVerifiedDialog(val activity: MainActivity) {

    fun show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val dialog = BottomSheetDialog(activity, R.style.SheetDialog)
            val filterView: View = activity.layoutInflater.inflate(R.layout.add_as_verfied_dialog, null)
            dialog.setContentView(filterView)
            dialog.show()
        }
    }

}
