/*
 * The start: MainActivity in its host here, Robolectric, launched as Android launches it and used
 * as a person would, against the cloud API at -Dcapture.api (start stubs/CloudApiStub.java first).
 * Each step prints what the screen shows; the README gives the command.
 */
package app.melnonex.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.KeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class StartCapture {
    @Test
    public void run() throws Exception {
        Security.addProvider(new KeyStoreStub());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(System.getProperty("capture.key", ""));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        show(activity);

        String query = System.getProperty("capture.search");
        if (query == null) return;
        AutoCompleteTextView search = activity.findViewById(R.id.parentSearch);
        search.setText(query);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        show(activity);
        if (search.getAdapter() == null || search.getAdapter().isEmpty()) return;
        Screen.pick(search, 0);

        String title = System.getProperty("capture.title");
        if (title == null) return;
        ((EditText) activity.findViewById(R.id.titleInput)).setText(title);
        ((EditText) activity.findViewById(R.id.noteInput)).setText(System.getProperty("capture.note", ""));
        String files = System.getProperty("capture.files", "");
        if (!files.isEmpty()) {
            String[] paths = files.split(",");
            Uri[] uris = new Uri[paths.length];
            for (int i = 0; i < paths.length; i++) uris[i] = Uri.fromFile(new File(paths[i]).getAbsoluteFile());
            Screen.pickFiles(activity, uris);
        }
        activity.findViewById(R.id.createChildButton).performClick();
        show(activity);
    }

    private static void show(MainActivity activity) throws InterruptedException {
        Screen.waitForApi(activity);
        Spinner brains = activity.findViewById(R.id.brainSpinner);
        AutoCompleteTextView search = activity.findViewById(R.id.parentSearch);
        StringBuilder screen = new StringBuilder("[screen] status: " + Screen.text(activity, R.id.statusText));
        screen.append("\n[screen] brains:");
        for (int i = 0; i < brains.getCount(); i++) screen.append(" ").append(brains.getItemAtPosition(i)).append(";");
        screen.append("\n[screen] results:");
        for (int i = 0; search.getAdapter() != null && i < search.getAdapter().getCount(); i++) {
            screen.append(" ").append(search.getAdapter().getItem(i)).append(";");
        }
        screen.append("\n[screen] ").append(Screen.text(activity, R.id.selectedParent))
                .append("\n[screen] ").append(Screen.text(activity, R.id.attachmentSummary));
        System.out.println(screen);
    }
}
