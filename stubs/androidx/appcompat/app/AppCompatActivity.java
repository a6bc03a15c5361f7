// Stand-in for androidx.appcompat (AppCompatActivity): the androidx libraries are not served to
// this build, so this hands on to the framework's Activity and fragment manager.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.util.SparseArray;

import java.util.function.BiConsumer;

public class AppCompatActivity extends Activity {

    /** Permission requests that fragments started, keyed by request code, awaiting the answer. */
    private final SparseArray<BiConsumer<String[], int[]>> pendingPermissionRequests = new SparseArray<>();
    private int nextRequestCode = 1;

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /** Asks the system for the permissions and hands its answer to the given consumer. */
    public void requestPermissionsFor(String[] permissions, BiConsumer<String[], int[]> onAnswer) {
        int requestCode = nextRequestCode++;
        pendingPermissionRequests.put(requestCode, onAnswer);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BiConsumer<String[], int[]> onAnswer = pendingPermissionRequests.get(requestCode);
        if (onAnswer != null) {
            pendingPermissionRequests.remove(requestCode);
            onAnswer.accept(permissions, grantResults);
        }
    }
}
