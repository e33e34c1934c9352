/*
 * What every test starts from: the keystore stand-in registered, one cloud API stand-in on this
 * machine that the app is pointed at before MainActivity is first loaded, and a launch as Android
 * would launch the activity.
 */
package app.melnonex.capture;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.security.Security;

import org.robolectric.Robolectric;

import stubs.CloudApiStub;
import stubs.KeyStoreStub;

final class TestHost {
    static final String KEY = "test-key";
    static final CloudApiStub API;

    static {
        Security.addProvider(new KeyStoreStub());
        try {
            API = new CloudApiStub(0, KEY);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("capture.api", "http://127.0.0.1:" + API.port());
    }

    private TestHost() { }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the UI thread until the API work started by the last action has finished. */
    static void waitForApi(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() != View.VISIBLE) return;
            Thread.sleep(10);
        }
        fail("The API call did not finish");
    }
}
