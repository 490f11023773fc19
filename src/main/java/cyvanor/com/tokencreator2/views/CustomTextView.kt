/*
 * An AppCompatTextView that adds nothing, only a distinct class for layouts to name.
 */
package cyvanor.com.tokencreator2.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class CustomTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
