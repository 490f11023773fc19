/*
 * Shared token helpers: the MIME type that tags are written with and checked against, green or red
 * text for validity, and detection of a built-in scanner.
 */
package cyvanor.com.tokencreator2.utils

import android.os.Build
import android.support.v4.content.ContextCompat
import android.widget.TextView
import cyvanor.com.tokencreator2.R

object TokenUtils {

    fun mimeType(): String = "application/json"

    fun isValidMime(mime: String): Boolean = mime == mimeType()

    fun setValidity(view: TextView, valid: Boolean) {
        view.setTextColor(ContextCompat.getColor(view.context, if (valid) R.color.valid_green else R.color.invalid_red))
    }

    /**
     * The match ignores case, so "ZEBRA TECHNOLOGIES" counts.
     */
    fun hasScanner(): Boolean = Build.MANUFACTURER.startsWith("Zebra", ignoreCase = true)
}
