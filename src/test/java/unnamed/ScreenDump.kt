/*
 * Walks a view tree depth first, parents before children, to turn it into readable lines, find a
 * view by its text, or list every view, and reaches MainActivity's view model through its owner's
 * store, factory and extras.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import xyz.syvofen.qagent.mobile.MainActivity

/** What the screen shows, in screen order: each visible text, field and control description. */
fun screenLines(view: View): List<String> {
    // A view that is not VISIBLE hides its whole subtree.
    if (view.visibility != View.VISIBLE) return emptyList()
    val lines = mutableListOf<String>()
    when {
        // EditText must come before TextView, being one; it shows as [hint: text].
        view is EditText -> lines += "[${view.hint ?: ""}: ${view.text}]"
        view is TextView && view.text.isNotEmpty() -> lines += view.text.toString()
        // Each view gives at most one line, and a TextView's non-empty text wins over its
        // description.
        view.contentDescription != null -> lines += "(${view.contentDescription})"
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) lines += screenLines(view.getChildAt(i))
    return lines
}

fun View.findByText(text: String): View? {
    if (visibility != View.VISIBLE) return null
    // The view itself is checked before its children, so the first depth-first match is returned.
    if (contentDescription == text || (this is TextView && this.text.toString() == text)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findByText(text)?.let { return it }
    return null
}

/**
 * Unlike the two above, this includes views that are not visible.
 */
fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/** The activity's view model, found the way the activity's content finds it. */
fun MainActivity.mainViewModel() =
    ModelProvider(owner.modelStore, owner.factory.value, owner.creationExtras).get(ClassRefs.of(MainViewModel::class.java)) as MainViewModel
