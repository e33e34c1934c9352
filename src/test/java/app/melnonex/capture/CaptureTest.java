package app.melnonex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Test
    public void pickedFilesAreAttachedInOrderWithoutDuplicates() throws Exception {
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        Uri a = CaptureFileProvider.uriFor(TestHost.capture(activity, "a.txt", "a"));
        Uri b = CaptureFileProvider.uriFor(TestHost.capture(activity, "b.pdf", "b"));

        Screen.pickFiles(activity, new Intent().setData(a));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Screen.pickFiles(activity, a, b);

        assertEquals("2 attachments: a.txt, b.pdf", Screen.text(activity, R.id.attachmentSummary));
    }

    @Test
    public void photoAsksForCameraThenAttachesOrDeletesTheCaptureFile() {
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.cameraButton).performClick();
        int request = shadow.getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(request, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Camera permission is needed to take a photo.", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(request, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent camera = shadow.getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(CaptureFileProvider.AUTHORITY, photo.getAuthority());
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("1 attachment: " + photo.getLastPathSegment(), Screen.text(activity, R.id.attachmentSummary));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.cameraButton).performClick();
        camera = shadow.getNextStartedActivity();
        File cancelled = new File(CaptureFileProvider.captureDir(activity),
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment());
        assertTrue(cancelled.exists());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());
        assertEquals("1 attachment: " + photo.getLastPathSegment(), Screen.text(activity, R.id.attachmentSummary));
    }

    @Test
    public void voiceNoteIsAttachedWhenStoppedAndDiscardedWhenLeaving() {
        ActivityController<MainActivity> controller = TestHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        TextView audio = activity.findViewById(R.id.audioButton);
        audio.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Stop recording", audio.getText().toString());
        audio.performClick();
        assertEquals("Record voice", audio.getText().toString());
        String summary = Screen.text(activity, R.id.attachmentSummary);
        assertTrue(summary, summary.matches("1 attachment: VoiceNote-\\d+\\.m4a"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audio.performClick();
        assertEquals(2, CaptureFileProvider.captureDir(activity).listFiles().length);
        controller.pause().stop();
        assertEquals(1, CaptureFileProvider.captureDir(activity).listFiles().length);
        assertEquals(summary, Screen.text(activity, R.id.attachmentSummary));
    }

    @Test
    public void handwrittenNoteNeedsStrokesAndIsAttachedAsPng() {
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.handwritingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        ViewGroup buttons = (ViewGroup) handwriting(dialog).getChildAt(1);
        DrawingView canvas = (DrawingView) handwriting(dialog).getChildAt(2);

        buttons.getChildAt(2).performClick();
        assertEquals("Write something before attaching the note.", ShadowToast.getTextOfLatestToast());
        stroke(canvas);
        assertFalse(canvas.isBlank());
        buttons.getChildAt(1).performClick();
        assertTrue(canvas.isBlank());
        stroke(canvas);
        buttons.getChildAt(2).performClick();

        assertFalse(dialog.isShowing());
        String summary = Screen.text(activity, R.id.attachmentSummary);
        assertTrue(summary, summary.matches("1 attachment: HandwrittenNote-\\d+\\.png"));
        File png = new File(CaptureFileProvider.captureDir(activity), summary.substring(14));
        assertTrue(png.length() > 0);

        activity.findViewById(R.id.handwritingButton).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        ((ViewGroup) handwriting(second).getChildAt(1)).getChildAt(0).performClick();
        assertFalse(second.isShowing());
    }

    @Test
    public void sendToBrainBoxBuildsTheSendIntentForWhatWasCaptured() throws Exception {
        MainActivity activity = TestHost.launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.brainBoxButton).performClick();
        assertEquals("Enter a note or add an attachment first.", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.titleInput)).setText("Idea");
        ((TextView) activity.findViewById(R.id.noteInput)).setText("Details");
        activity.findViewById(R.id.brainBoxButton).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Idea", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Idea\n\nDetails", text.getStringExtra(Intent.EXTRA_TEXT));

        Uri a = CaptureFileProvider.uriFor(TestHost.capture(activity, "a.txt", "a"));
        Uri b = CaptureFileProvider.uriFor(TestHost.capture(activity, "b.txt", "b"));
        Screen.pickFiles(activity, new Intent().setData(a));
        activity.findViewById(R.id.brainBoxButton).performClick();
        Intent one = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(a, one.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        ComponentName target = new ComponentName("com.example.thebrain", "com.example.thebrain.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        Screen.pickFiles(activity, new Intent().setData(b));
        activity.findViewById(R.id.brainBoxButton).performClick();
        Intent several = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("com.example.thebrain", several.getPackage());
        assertEquals(Arrays.asList(a, b), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(b, several.getClipData().getItemAt(1).getUri());
        assertTrue((several.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharesFillEmptyFieldsAndAttachOtherAppsContentOnly() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_SUBJECT, "Report")
                .putExtra(Intent.EXTRA_TEXT, "Quarterly numbers")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.docs/files/report.pdf"));
        ActivityController<MainActivity> controller = TestHost.start(send);
        MainActivity activity = controller.get();
        assertEquals("Report", Screen.text(activity, R.id.titleInput));
        assertEquals("Quarterly numbers", Screen.text(activity, R.id.noteInput));

        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(
                Uri.parse("content://com.example.photos/media/photo.jpg"),
                Uri.parse("content://" + CaptureFileProvider.AUTHORITY + "/own.png"),
                Uri.parse("file:///sdcard/notes.txt")));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putExtra(Intent.EXTRA_SUBJECT, "Other")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

        assertEquals("Report", Screen.text(activity, R.id.titleInput));
        assertEquals("2 attachments: report.pdf, photo.jpg", Screen.text(activity, R.id.attachmentSummary));
    }

    /** The dialog's column: heading, the Cancel, Clear and Attach buttons, then the canvas. */
    private static ViewGroup handwriting(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void stroke(DrawingView canvas) {
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80, 90, 0));
    }
}
