/*
 * An AppCompatButton that adds nothing, only a distinct class for layouts to name.
 */
package cyvanor.com.tokencreator2.views

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

class CustomButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
