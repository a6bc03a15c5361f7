// Stand-in for androidx.core (OnApplyWindowInsetsListener): the androidx libraries are not served
// to this build.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {

    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
