/*
 * Runs a document picker through a headless fragment and passes the outcome to a callback.
 * launchFilePicker keeps the callback and the text to write in static fields, attaches a new
 * fragment and starts the picker from it. onActivityResult later takes those fields back: for
 * request code 1 it reads the chosen file as UTF-8 text, for request code 2 it writes the stored
 * text into it, and then it removes the fragment. Because the fields are static, a second launch
 * overwrites the first.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.OutputStream;

public final class KeyFilePickerFragment extends Fragment {
    public static ResultCallback pendingCallback;
    public static String pendingText;

    public static void launchFilePicker(Activity activity, Intent intent, int requestCode, ResultCallback resultCallback, String text) {
        pendingCallback = resultCallback;
        pendingText = text;
        try {
            KeyFilePickerFragment keyFilePickerFragment = new KeyFilePickerFragment();
            activity.getFragmentManager().beginTransaction().add(keyFilePickerFragment, "keyfilepick").commitAllowingStateLoss();
            // Runs the add at once so the fragment is attached before it starts the picker,
            // because Fragment.startActivityForResult fails on an unattached fragment.
            activity.getFragmentManager().executePendingTransactions();
            keyFilePickerFragment.startActivityForResult(intent, requestCode);
        } catch (Exception unused) {
            // On a launch failure the pending callback is cleared, so a later stray result cannot
            // reach it, and the caller gets null text with success false.
            pendingCallback = null;
            resultCallback.onResult(null, false);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ResultCallback resultCallback = pendingCallback;
        pendingCallback = null;
        // A cancelled pick or a missing intent leaves data null. Then neither branch runs and the
        // callback is not called at all, while other request codes still call it with success
        // false.
        Uri data = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
        boolean success = false;
        String text = null;
        try {
            if (data != null) {
                if (requestCode == 1) {
                    text = new String(MidiDeviceManager.readStream(getActivity().getContentResolver().openInputStream(data)), "UTF-8");
                    success = true;
                }
            }
        } catch (Exception unused) {
        }
        try {
            if (data != null && requestCode == 2 && pendingText != null) {
                OutputStream openOutputStream = getActivity().getContentResolver().openOutputStream(data);
                try {
                    openOutputStream.write(pendingText.getBytes("UTF-8"));
                } finally {
                    openOutputStream.close();
                }
                success = true;
            }
        } catch (Exception unused2) {
        }
        pendingText = null;
        try {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Exception unused3) {
        }
        if (resultCallback == null || data == null) {
            return;
        }
        resultCallback.onResult(text, success);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            try {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception unused) {
            }
        }
    }
}
