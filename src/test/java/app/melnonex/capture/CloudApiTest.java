package app.melnonex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudApiStub;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    @Test
    public void firstStartAsksForKeyAndRemovesExpiredCaptureFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File expired = CaptureFileProvider.newCaptureFile(context, "old.jpg");
        expired.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        File fresh = CaptureFileProvider.newCaptureFile(context, "new.jpg");

        TestHost.launch(new Intent(Intent.ACTION_MAIN));

        assertFalse(expired.exists());
        assertTrue(fresh.exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void savingTheKeyStoresItEncryptedAndConnects() throws Exception {
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("API key is required", input.getError().toString());
        assertTrue(dialog.isShowing());

        input.setText(TestHost.KEY);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        String stored = activity.getSharedPreferences("token_vault", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains(TestHost.KEY));
        assertEquals(TestHost.KEY, TokenVault.load(activity));

        Screen.waitForApi(activity);
        Spinner brains = activity.findViewById(R.id.brainSpinner);
        assertEquals(2, brains.getCount());
        assertEquals("Work", brains.getItemAtPosition(0));
        assertEquals("Connected. Select a parent thought.", Screen.text(activity, R.id.statusText));

        activity.findViewById(R.id.settingsButton).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestHost.KEY, ((EditText) shadowOf(settings).getView()).getText().toString());
        assertEquals("Cancel", settings.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void wrongKeyShowsTheServersDetailAndLeavesNoBrainToUse() throws Exception {
        TokenVault.save(RuntimeEnvironment.getApplication(), "wrong-key");
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        Screen.waitForApi(activity);
        assertEquals("Connection failed: The API key is not valid.", Screen.text(activity, R.id.statusText));

        ((TextView) activity.findViewById(R.id.parentSearch)).setText("Plan");
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals("Connect and select a brain first.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.createChildButton).performClick();
        assertEquals("Select a destination brain.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchLabelsDuplicatesAndPickingSetsTheParent() throws Exception {
        MainActivity activity = connected();
        AutoCompleteTextView search = activity.findViewById(R.id.parentSearch);

        search.setText("p");
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals("Enter at least 2 characters", search.getError().toString());
        search.setText("x".repeat(201));
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals("Search text is too long", search.getError().toString());
        assertEquals("Connected. Select a parent thought.", Screen.text(activity, R.id.statusText));

        search.setText("PLA");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screen.waitForApi(activity);
        ListAdapter results = search.getAdapter();
        assertEquals(3, results.getCount());
        assertEquals(Arrays.asList("Plan", "Plan (2)", "Plan (3)"),
                Arrays.asList(results.getItem(0), results.getItem(1), results.getItem(2)));

        Screen.pick(search, 1);
        assertEquals("Child of: Plan", Screen.text(activity, R.id.selectedParent));
    }

    @Test
    public void createsTheChildWithNoteAndAttachmentsThenClearsTheForm() throws Exception {
        MainActivity activity = connected();
        activity.findViewById(R.id.createChildButton).performClick();
        assertEquals("Search for and select a parent thought.", ShadowToast.getTextOfLatestToast());
        choosePlan(activity, 1);

        EditText title = activity.findViewById(R.id.titleInput);
        EditText note = activity.findViewById(R.id.noteInput);
        note.setText("Milestones for spring");
        File text = TestHost.capture(activity, "agenda.txt", "first item\n");
        File image = TestHost.capture(activity, "sketch.png", "\u0089PNG bytes");
        Screen.pickFiles(activity, CaptureFileProvider.uriFor(text), CaptureFileProvider.uriFor(image));

        activity.findViewById(R.id.createChildButton).performClick();
        assertEquals("A thought name is required", title.getError().toString());

        title.setText("Roadmap");
        activity.findViewById(R.id.createChildButton).performClick();
        // Added while the create runs: neither uploaded nor removed when it succeeds.
        File later = TestHost.capture(activity, "later.txt", "later");
        Screen.pickFiles(activity, CaptureFileProvider.uriFor(later));
        Screen.waitForApi(activity);

        assertEquals("Created “Roadmap” with 2 attachments.", Screen.text(activity, R.id.statusText));
        CloudApiStub.Thought child = TestHost.API.find("b-work", "Roadmap");
        assertEquals("w-plan-2", child.parentId);
        assertEquals("Milestones for spring", child.note);
        assertEquals("agenda.txt", child.attachments.get(0).filename);
        assertEquals("text/plain", child.attachments.get(0).contentType);
        assertEquals("first item\n", new String(child.attachments.get(0).bytes, StandardCharsets.UTF_8));
        assertEquals("sketch.png", child.attachments.get(1).filename);
        assertEquals("\u0089PNG bytes", new String(child.attachments.get(1).bytes, StandardCharsets.UTF_8));
        assertEquals("", title.getText().toString());
        assertEquals("", note.getText().toString());
        assertEquals(2, child.attachments.size());
        assertEquals("1 attachment: later.txt", Screen.text(activity, R.id.attachmentSummary));
        assertFalse(text.exists());
        assertFalse(image.exists());
        assertTrue(later.exists());
    }

    @Test
    public void aServerErrorLeavesTheFormAsItWas() throws Exception {
        MainActivity activity = connected();
        choosePlan(activity, 0);
        EditText title = activity.findViewById(R.id.titleInput);
        title.setText("Kept");
        File text = TestHost.capture(activity, "kept.txt", "kept");
        Screen.pickFiles(activity, CaptureFileProvider.uriFor(text));
        TokenVault.save(activity, "revoked-key");

        activity.findViewById(R.id.createChildButton).performClick();
        Screen.waitForApi(activity);

        assertEquals("Capture failed: The API key is not valid.", Screen.text(activity, R.id.statusText));
        assertEquals("Kept", title.getText().toString());
        assertEquals("1 attachment: kept.txt", Screen.text(activity, R.id.attachmentSummary));
        assertTrue(text.exists());
        assertNull(TestHost.API.find("b-work", "Kept"));
    }

    private static MainActivity connected() throws Exception {
        TokenVault.save(RuntimeEnvironment.getApplication(), TestHost.KEY);
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        Screen.waitForApi(activity);
        return activity;
    }

    private static void choosePlan(MainActivity activity, int position) throws Exception {
        AutoCompleteTextView search = activity.findViewById(R.id.parentSearch);
        search.setText("Plan");
        activity.findViewById(R.id.searchButton).performClick();
        Screen.waitForApi(activity);
        Screen.pick(search, position);
    }
}
