/*
 * Drives the screen as a person would: waits for API work, answers the document picker and picks
 * a search result. Shared by the tests and the start.
 */
package app.melnonex.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

final class Screen {
    private Screen() { }

    /** Answers the document picker with these files, as several picked files arrive (ClipData). */
    static void pickFiles(Activity activity, Uri... uris) {
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        pickFiles(activity, result);
    }

    static void pickFiles(Activity activity, Intent result) {
        activity.findViewById(R.id.fileButton).performClick();
        Intent picker = shadowOf(activity).peekNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    static void pick(AutoCompleteTextView search, int position) {
        search.setListSelection(position);
        search.performCompletion();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the UI thread until the API work started by the last action has finished. */
    static void waitForApi(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() != View.VISIBLE) return;
            Thread.sleep(10);
        }
        throw new AssertionError("The API call did not finish");
    }
}
