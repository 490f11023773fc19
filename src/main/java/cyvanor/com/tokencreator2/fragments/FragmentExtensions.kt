package cyvanor.com.tokencreator2.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * Support 28 has no requireView(): the fragment's view, or IllegalStateException when it has none.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this has no view")
