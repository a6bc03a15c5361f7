// Stand-in for androidx.fragment (Fragment): the androidx libraries are not served to this build,
// so this is a framework Fragment with the androidx members that the app calls.
package androidx.fragment.app;

import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS;
import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

public class Fragment extends android.app.Fragment {

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    /**
     * The launcher asks the host activity for the permissions in its input and hands the system's
     * answer, parsed by the contract, to the callback.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                String[] permissions = contract.createIntent(requireContext(), input)
                        .getStringArrayExtra(EXTRA_PERMISSIONS);
                ((AppCompatActivity) getActivity()).requestPermissionsFor(permissions, (answered, grantResults) -> {
                    Intent answer = new Intent()
                            .putExtra(EXTRA_PERMISSIONS, answered)
                            .putExtra(EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
                    callback.onActivityResult(contract.parseResult(Activity.RESULT_OK, answer));
                });
            }
        };
    }
}
