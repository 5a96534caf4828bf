// Stand-in for the Android data-binding runtime (can't be had here): inflates a data-binding
// layout and makes its binding. The binding class is the layout's name in CamelCase + "Binding"
// in the "databinding" package of the calling module: the caller's package or the nearest
// package above it that has one.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        StringBuilder name = new StringBuilder();
        for (String word : root.getResources().getResourceEntryName(layoutId).split("_")) {
            if (!word.isEmpty()) {
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        name.append("Binding");
        String caller = null;
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(DataBindingUtil.class.getName())) {
                caller = frame.getClassName();
                break;
            }
        }
        for (String pkg = caller.substring(0, caller.lastIndexOf('.')); ; pkg = pkg.substring(0, pkg.lastIndexOf('.'))) {
            Class<?> bindingClass;
            try {
                bindingClass = Class.forName(pkg + ".databinding." + name, true, DataBindingUtil.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                if (pkg.indexOf('.') < 0) {
                    throw new IllegalArgumentException("No binding class " + name + " for " + caller);
                }
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                T binding = (T) bindingClass.getConstructor(View.class).newInstance(root);
                return binding;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
