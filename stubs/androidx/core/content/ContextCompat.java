// Stand-in for androidx.core (ContextCompat): the androidx libraries are not served to this build,
// so this hands on to Context.getColor.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
