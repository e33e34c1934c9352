/*
 * What every test starts from: the keystore stand-in registered, one cloud API stand-in on this
 * machine that the app is pointed at before MainActivity is first loaded, a launch as Android
 * would launch the activity, and capture files to attach.
 */
package app.melnonex.capture;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        return start(intent).get();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static File capture(Context context, String name, String content) throws IOException {
        File file = CaptureFileProvider.newCaptureFile(context, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
