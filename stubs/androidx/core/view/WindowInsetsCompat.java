// Stand-in for androidx.core (WindowInsetsCompat): the androidx libraries are not served to this
// build, so this wraps the framework's WindowInsets.
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {

    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    /** Before API 30 the framework only knows the system window insets, whatever the types. */
    @SuppressWarnings("deprecation")
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets bars = insets.getInsets(typeMask);
            return Insets.of(bars.left, bars.top, bars.right, bars.bottom);
        }
        return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    public static final class Type {

        private Type() {
        }

        public static int systemBars() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.Type.systemBars() : 0;
        }
    }
}
