/*
 * Stand-in for the ButtonProgressBar library, not served: a button whose loader shows as its
 * progress colour and takes no clicks until reset() brings back the background colour it was given.
 */
package github.ishaan.buttonprogressbar

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

class ButtonProgressBar(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    private var givenColor = 0
    private var progressColor = 0

    override fun setBackgroundColor(color: Int) {
        givenColor = color
        super.setBackgroundColor(color)
    }

    fun setProgressColor(color: Int) {
        progressColor = color
    }

    /**
     * Only disables the button and repaints it, whereas the library draws an animated loader.
     */
    fun startLoader() {
        isEnabled = false
        super.setBackgroundColor(progressColor)
    }

    fun stopLoader() {
        super.setBackgroundColor(givenColor)
    }

    fun reset() {
        stopLoader()
        isEnabled = true
    }
}
