/*
 * Shows a short toast with the given text and context.
 */
package com.vallevio

import android.content.Context
import android.widget.Toast

object AppDelegate {

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
