// Stand-in for androidx.activity (ActivityResultCallback): the androidx libraries are not served
// to this build.
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
