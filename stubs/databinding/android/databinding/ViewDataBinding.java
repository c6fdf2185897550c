/*
 * Stand-in for the data binding library's ViewDataBinding (android.databinding), which no registry
 * here serves: a binding holds the root view of its layout. Only what this project calls.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
