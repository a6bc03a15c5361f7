// Stand-in for androidx.activity (ActivityResultLauncher): the androidx libraries are not served
// to this build.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
