package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** What the screen shows, in screen order: each visible text, field and control description. */
fun screenLines(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    val lines = mutableListOf<String>()
    when {
        view is EditText -> lines += "[${view.hint ?: ""}: ${view.text}]"
        view is TextView && view.text.isNotEmpty() -> lines += view.text.toString()
        view.contentDescription != null -> lines += "(${view.contentDescription})"
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) lines += screenLines(view.getChildAt(i))
    return lines
}
