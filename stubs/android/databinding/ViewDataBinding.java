// Stand-in for the Android data-binding runtime (can't be had here): the base of a layout's
// binding class. The build would generate one per data-binding layout, named after the layout
// (fragment_wcrppt -> <module package>.databinding.FragmentWcrpptBinding); here it is written by
// hand, with a public constructor that takes the layout's root view and finds its views.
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
