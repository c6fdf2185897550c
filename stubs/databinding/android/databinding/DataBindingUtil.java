/*
 * Stand-in for the data binding library's DataBindingUtil (android.databinding), which no registry
 * here serves. The real library finds a layout's binding through a mapper that its compiler
 * generates; this one derives the class from the layout's resource name (activity_map gives
 * ActivityMapBinding in BINDING_PACKAGE) and calls its static bind(View).
 */
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static final String BINDING_PACKAGE = "com.sollalia.shobshopapp.databinding";

    /**
     * Inflates the layout, added to parent when attachToParent is set, and returns its binding.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        StringBuilder className = new StringBuilder(BINDING_PACKAGE).append('.');
        for (String word : inflater.getContext().getResources().getResourceEntryName(layoutId).split("_")) {
            className.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        try {
            return (T) Class.forName(className.append("Binding").toString()).getMethod("bind", View.class).invoke(null, root);
        } catch (Exception e) {
            throw new IllegalArgumentException("No binding for layout " + layoutId, e);
        }
    }
}
