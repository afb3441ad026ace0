// Stand-in for androidx.databinding's DataBindingUtil (the data binding runtime is not served here):
// only setContentView, which the activities call.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    /** Sets the layout as the activity's content and binds it with its binding class, which the
     *  generator names after the layout: activity_main -> <package>.databinding.ActivityMainBinding. */
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The library finds the binding through its generated mapper, not by building a class name
        // from the layout name.
        val name = activity.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        @Suppress("UNCHECKED_CAST")
        return Class.forName("${activity.packageName}.databinding.${name}Binding")
            .getConstructor(View::class.java).newInstance(root) as T
    }
}
