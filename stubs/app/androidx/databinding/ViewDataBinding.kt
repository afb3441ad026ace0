// Stand-in for androidx.databinding's ViewDataBinding (the data binding runtime is not served here):
// only the members that the app's binding classes and activities use.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    /**
     * A plain field here, unlike the library's setter, which also ties LiveData bindings to the
     * owner's lifecycle.
     */
    var lifecycleOwner: LifecycleOwner? = null

    /** Applies the layout's binding expressions to its views. */
    fun executePendingBindings() = executeBindings()

    protected abstract fun executeBindings()
}
