// Stand-in for androidx.appcompat (SwitchCompat): the androidx libraries are not served to this
// build, so this is the framework's Switch under the androidx name, usable in layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
