/*
 * Captures a note with a title, text and attachments (picked files, camera photos, recorded audio,
 * finger-drawn images or items shared in from other apps) and either creates it as a child thought
 * under a searched parent through an HTTP JSON API, or hands it to another app through a send
 * intent. All network calls run on one single-thread executor, so they run strictly in order, and
 * their results are posted back with runOnUiThread, which is the only place the brains and
 * searchChoices collections are replaced. The attachments list is the shared state that every
 * capture path appends to through addAttachment and from which clearCapture removes the uploaded
 * files after a successful create. setBusy must run on the UI thread, and background failures
 * reach it through showError.
 */
package app.melnonex.capture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Prefix for every path built in request and upload; the capture.api system property points a
     * run or a test at a stand-in on this machine.
     */
    private static final String API_BASE = System.getProperty("capture.api", "https://api.bra.in");
    /**
     * Request codes compared in onActivityResult and onRequestPermissionsResult; they only need to
     * differ within each callback.
     */
    private static final int PICK_FILES = 100;
    private static final int TAKE_PHOTO = 101;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private static final int REQUEST_AUDIO_PERMISSION = 202;

    /**
     * One worker thread, so a search started while brains are loading, or a second create, waits
     * for the earlier task instead of running alongside it; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept parallel to the spinner's adapter: spinner position i is brains.get(i), which
     * selectedBrain relies on.
     */
    private final List<Brain> brains = new ArrayList<>();
    /**
     * Ordered list of URIs to upload or share; addAttachment skips a URI that is already present,
     * so it holds no duplicates.
     */
    private final List<Uri> attachments = new ArrayList<>();
    /**
     * Maps each label shown in the search dropdown to its thought; insertion order keeps the
     * server's result order, and searchParents makes the labels unique.
     */
    private final Map<String, Thought> searchChoices = new LinkedHashMap<>();

    private Spinner brainSpinner;
    private AutoCompleteTextView parentSearch;
    private EditText titleInput;
    private EditText noteInput;
    private TextView selectedParent;
    private TextView attachmentSummary;
    private TextView statusText;
    private ProgressBar progress;
    private Button createChildButton;
    private Button brainBoxButton;
    private Button audioButton;

    /**
     * Null until the user picks a search result, and createChild refuses to run without it;
     * clearCapture leaves it set, so consecutive children go under the same parent.
     */
    private Thought parentThought;
    /**
     * Output URI handed to the camera app; kept until onActivityResult either attaches or deletes
     * it.
     */
    private Uri pendingCameraUri;
    /**
     * Recording state set together in startAudioRecording and torn down together in
     * stopAudioRecording; the descriptor stays open while the recorder writes through it.
     */
    private Uri pendingAudioUri;
    private MediaRecorder mediaRecorder;
    private ParcelFileDescriptor audioDescriptor;
    private boolean recordingAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Called before any new capture file is created in this instance.
        CaptureFileProvider.removeExpiredFiles(this);
        bindViews();
        bindActions();
        // Runs after bindViews because it writes into the title and note fields; it needs no saved
        // key, since it only fills the form.
        acceptIncomingShare(getIntent());
        // An empty stored key means none has been saved, so the key dialog opens in first-run mode
        // instead of calling the API.
        if (TokenVault.load(this).isEmpty()) {
            showTokenDialog(true);
        } else {
            loadBrains();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share that arrives while the activity already exists is merged into the current form;
        // acceptIncomingShare fills only empty fields, so typed text is kept.
        acceptIncomingShare(intent);
    }

    private void bindViews() {
        brainSpinner = findViewById(R.id.brainSpinner);
        parentSearch = findViewById(R.id.parentSearch);
        titleInput = findViewById(R.id.titleInput);
        noteInput = findViewById(R.id.noteInput);
        selectedParent = findViewById(R.id.selectedParent);
        attachmentSummary = findViewById(R.id.attachmentSummary);
        statusText = findViewById(R.id.statusText);
        progress = findViewById(R.id.progress);
        createChildButton = findViewById(R.id.createChildButton);
        brainBoxButton = findViewById(R.id.brainBoxButton);
        audioButton = findViewById(R.id.audioButton);
    }

    private void bindActions() {
        findViewById(R.id.settingsButton).setOnClickListener(v -> showTokenDialog(false));
        findViewById(R.id.searchButton).setOnClickListener(v -> searchParents());
        // The keyboard's search action starts the same search as the button; other actions return
        // false and get default handling.
        parentSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchParents();
                return true;
            }
            return false;
        });
        parentSearch.setOnItemClickListener((parent, view, position, id) -> {
            // The dropdown shows the unique labels built in searchParents, so each label maps back
            // to exactly one thought.
            String label = (String) parent.getItemAtPosition(position);
            parentThought = searchChoices.get(label);
            // If the label has no entry, parentThought becomes null and createChild asks for a
            // parent again.
            if (parentThought != null) selectedParent.setText("Child of: " + parentThought.name);
        });
        findViewById(R.id.fileButton).setOnClickListener(v -> pickFiles());
        findViewById(R.id.cameraButton).setOnClickListener(v -> takePhoto());
        audioButton.setOnClickListener(v -> toggleAudioRecording());
        findViewById(R.id.handwritingButton).setOnClickListener(v -> showHandwritingDialog());
        createChildButton.setOnClickListener(v -> createChild());
        brainBoxButton.setOnClickListener(v -> sendToBrainBox());
    }

    /**
     * firstRun only changes the negative button's label; closing the dialog without saving leaves
     * the brains unloaded.
     */
    private void showTokenDialog(boolean firstRun) {
        EditText input = new EditText(this);
        input.setHint("Paste TheBrain API key");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        // Prefilled with the stored key so the settings path can edit the current value.
        input.setText(TokenVault.load(this));
        // 20 dp in pixels; at density 2.0 this gives 40 px of padding.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("TheBrain Cloud API")
                .setMessage("Create or copy your API key at api.bra.in. It is encrypted on this device.")
                .setView(input)
                .setPositiveButton("Save and connect", null)
                .setNegativeButton(firstRun ? "Not now" : "Cancel", null)
                .create();
        // getButton only returns the button once the dialog is shown, hence the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String token = input.getText().toString().trim();
            if (token.isEmpty()) {
                input.setError("API key is required");
                return;
            }
            try {
                // Saved before loadBrains, so request reads the new key; if saving throws, the
                // dialog stays open with an error.
                TokenVault.save(this, token);
                dialog.dismiss();
                loadBrains();
            } catch (Exception e) {
                input.setError("Could not secure the API key");
            }
        }));
        dialog.show();
    }

    /**
     * Fetches the brain list on the executor and rebuilds brains and the spinner together on the
     * UI thread, so their positions stay aligned. An entry without an id aborts the whole load
     * with a JSON exception; a missing name becomes a placeholder.
     */
    private void loadBrains() {
        setBusy(true, "Connecting to TheBrain…");
        executor.execute(() -> {
            try {
                JSONArray array = new JSONArray(request("GET", "/brains", null));
                List<Brain> loaded = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    loaded.add(new Brain(item.getString("id"), item.optString("name", "Unnamed brain")));
                }
                // The list is built off-thread and swapped in whole here, so the UI never sees a
                // half-filled list.
                runOnUiThread(() -> {
                    brains.clear();
                    brains.addAll(loaded);
                    List<String> names = new ArrayList<>();
                    for (Brain brain : brains) names.add(brain.name);
                    brainSpinner.setAdapter(new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item, names));
                    setBusy(false, brains.isEmpty() ? "No accessible cloud brains found." : "Connected. Select a parent thought.");
                });
            } catch (Exception e) {
                showError("Connection failed: " + cleanError(e));
            }
        });
    }

    /**
     * Checks on the UI thread before any network call: a brain must be selected and the trimmed
     * query must be 2 to 200 characters; "a" is rejected, "ab" is sent.
     */
    private void searchParents() {
        String query = parentSearch.getText().toString().trim();
        Brain brain = selectedBrain();
        if (brain == null) {
            toast("Connect and select a brain first.");
            return;
        }
        if (query.length() < 2) {
            parentSearch.setError("Enter at least 2 characters");
            return;
        }
        if (query.length() > 200) {
            parentSearch.setError("Search text is too long");
            return;
        }
        setBusy(true, "Searching thoughts…");
        executor.execute(() -> {
            try {
                // The query is URL-encoded, only thought names are searched and at most 30 results
                // come back; brain and query are locals captured before the task starts.
                String path = "/search/" + brain.id + "?queryText="
                        + URLEncoder.encode(query, StandardCharsets.UTF_8)
                        + "&maxResults=30&onlySearchThoughtNames=true";
                JSONArray array = new JSONArray(request("GET", path, null));
                Map<String, Thought> choices = new LinkedHashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject source = array.getJSONObject(i).optJSONObject("sourceThought");
                    // Results with no source thought or no id are skipped rather than failing the
                    // whole search.
                    if (source == null || !source.has("id")) continue;
                    Thought thought = new Thought(source.getString("id"), source.optString("name", "Unnamed thought"));
                    // Makes labels unique for the dropdown: three results named Plan become Plan,
                    // Plan (2) and Plan (3); the counter starts at 2 for each result and rises
                    // until a free key is found.
                    String key = thought.name;
                    int duplicate = 2;
                    while (choices.containsKey(key)) key = thought.name + " (" + duplicate++ + ")";
                    choices.put(key, thought);
                }
                runOnUiThread(() -> {
                    searchChoices.clear();
                    searchChoices.putAll(choices);
                    parentSearch.setAdapter(new ArrayAdapter<>(this,
                            android.R.layout.simple_dropdown_item_1line, new ArrayList<>(choices.keySet())));
                    setBusy(false, choices.isEmpty() ? "No matching thoughts found." : "Choose a parent from the results.");
                    // Opens the dropdown at once so the results show without further typing.
                    if (!choices.isEmpty()) parentSearch.showDropDown();
                });
            } catch (Exception e) {
                showError("Search failed: " + cleanError(e));
            }
        });
    }

    /**
     * Opens the system document picker for any openable type with multi-select; results arrive in
     * onActivityResult under PICK_FILES.
     */
    private void pickFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_FILES);
    }

    private void takePhoto() {
        // Without the permission it asks and returns; onRequestPermissionsResult calls
        // launchCamera when it is granted, so the click is not lost.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
            return;
        }
        launchCamera();
    }

    /**
     * Creates the target file first so the camera app writes the photo into a URI this app owns;
     * if creating it fails, no camera intent is sent.
     */
    private void launchCamera() {
        try {
            File photo = CaptureFileProvider.newCaptureFile(this, "BrainCapture-"
                    + System.currentTimeMillis() + ".jpg");
            pendingCameraUri = CaptureFileProvider.uriFor(photo);
        } catch (Exception e) {
            toast("Could not prepare the camera file.");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
        // The camera app must write to EXTRA_OUTPUT, so it gets both read and write grants for
        // that URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array falls through to the denial toast for its request code.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            toast("Camera permission is needed to take a photo.");
        } else if (requestCode == REQUEST_AUDIO_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAudioRecording();
        } else if (requestCode == REQUEST_AUDIO_PERMISSION) {
            toast("Microphone permission is needed to record a voice note.");
        }
    }

    private void toggleAudioRecording() {
        // One button both starts and stops; stopping from here keeps the recording as an
        // attachment.
        if (recordingAudio) {
            stopAudioRecording(true);
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                    REQUEST_AUDIO_PERMISSION);
            return;
        }
        startAudioRecording();
    }

    /**
     * Records through a descriptor opened on the app's own capture URI. MediaRecorder needs this
     * setter order: source, format, encoder, then rates and output, then prepare and start. Any
     * exception rolls back through stopAudioRecording(false), which deletes the unfinished file.
     */
    private void startAudioRecording() {
        try {
            File audio = CaptureFileProvider.newCaptureFile(this,
                    "VoiceNote-" + System.currentTimeMillis() + ".m4a");
            pendingAudioUri = CaptureFileProvider.uriFor(audio);
            audioDescriptor = getContentResolver().openFileDescriptor(pendingAudioUri, "w");
            if (audioDescriptor == null) throw new Exception("Could not open audio file");

            // The context constructor exists from Android 12 (API 31); older devices use the
            // no-argument one.
            mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this) : new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128_000);
            mediaRecorder.setAudioSamplingRate(44_100);
            mediaRecorder.setOutputFile(audioDescriptor.getFileDescriptor());
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Set only after start succeeds, so a failed start is never treated as a running
            // recording.
            recordingAudio = true;
            audioButton.setText("Stop recording");
            statusText.setText("Recording voice note…");
        } catch (Exception e) {
            stopAudioRecording(false);
            toast("Voice recording could not start.");
        }
    }

    /**
     * Single teardown for every way a recording ends. The file is attached only when attach is
     * true, a recording was running and stop() succeeded; in every other case, such as onStop,
     * onDestroy or a failed start, the prepared file is deleted. The fields are reset every time,
     * so a later start begins clean.
     */
    private void stopAudioRecording(boolean attach) {
        boolean stopped = false;
        if (mediaRecorder != null) {
            try {
                if (recordingAudio && attach) {
                    mediaRecorder.stop();
                    stopped = true;
                }
            } catch (RuntimeException ignored) {
                // stop() fails when no usable audio was captured; the file is discarded below.
            }
            try {
                // reset then release frees the recorder; errors are ignored because the object is
                // dropped either way.
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception ignored) { }
        }
        mediaRecorder = null;
        recordingAudio = false;
        audioButton.setText("Record voice");

        // Closed only after the recorder is released, since the recorder writes through this
        // descriptor until then.
        if (audioDescriptor != null) {
            try { audioDescriptor.close(); } catch (Exception ignored) { }
        }
        audioDescriptor = null;

        if (pendingAudioUri != null) {
            if (stopped) {
                addAttachment(pendingAudioUri);
                statusText.setText("Voice note attached.");
            } else {
                getContentResolver().delete(pendingAudioUri, null, null);
            }
            pendingAudioUri = null;
        }
    }

    /**
     * Builds a full-screen dialog in code: a heading, a row of three equal-width buttons, and the
     * drawing canvas taking the rest of the height. Because it is not cancelable, it closes only
     * through Cancel or a successful Attach.
     */
    private void showHandwritingDialog() {
        DrawingView drawingView = new DrawingView(this);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (14 * density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView heading = new TextView(this);
        heading.setTextSize(22);
        heading.setTextColor(Color.rgb(23, 50, 77));
        heading.setText("Handwritten note\nWrite with your finger or stylus.");
        heading.setPadding(0, 0, 0, (int) (8 * density));
        root.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = handwritingButton("Cancel");
        Button clear = handwritingButton("Clear");
        Button attach = handwritingButton("Attach note");
        buttons.addView(cancel, weightedButtonParams());
        buttons.addView(clear, weightedButtonParams());
        buttons.addView(attach, weightedButtonParams());
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 lets the canvas fill the vertical space that the heading and
        // buttons leave.
        LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        canvasParams.topMargin = (int) (8 * density);
        root.addView(drawingView, canvasParams);

        cancel.setOnClickListener(v -> dialog.dismiss());
        clear.setOnClickListener(v -> drawingView.clearDrawing());
        attach.setOnClickListener(v -> {
            // Attach keeps the dialog open when nothing is drawn or saving fails, so the drawing
            // is not lost.
            if (drawingView.isBlank()) {
                toast("Write something before attaching the note.");
                return;
            }
            Uri image = saveHandwriting(drawingView.toBitmap());
            if (image != null) {
                addAttachment(image);
                statusText.setText("Handwritten note attached.");
                dialog.dismiss();
            }
        });

        dialog.setContentView(root);
        dialog.show();
        // Stretches the dialog window to the full screen; done after show, once the window exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Labels keep their case and each button is at least 48 dp tall, 144 px at density 3.0.
     */
    private Button handwritingButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        return button;
    }

    /**
     * Width 0 with weight 1 splits the row equally among the buttons, with 3 dp side margins.
     */
    private LinearLayout.LayoutParams weightedButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, 0, margin, 0);
        return params;
    }

    /**
     * Writes the bitmap as PNG into a new capture file and returns its URI, or null after deleting
     * a partly written file; PNG is lossless, so the quality of 100 has no effect. The bitmap is
     * recycled in every case, so the caller must not use it afterwards.
     */
    private Uri saveHandwriting(Bitmap bitmap) {
        Uri uri = null;
        try {
            File image = CaptureFileProvider.newCaptureFile(this,
                    "HandwrittenNote-" + System.currentTimeMillis() + ".png");
            uri = CaptureFileProvider.uriFor(image);
            try (OutputStream output = new FileOutputStream(image)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new Exception("Could not save image");
                }
            }
            return uri;
        } catch (Exception e) {
            if (uri != null) getContentResolver().delete(uri, null, null);
            toast("The handwritten note could not be saved.");
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILES && resultCode == RESULT_OK && data != null) {
            // Multi-select results come as ClipData and are checked first; getData is the fallback
            // for a single pick.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    addAttachment(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                addAttachment(data.getData());
            }
        } else if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK && pendingCameraUri != null) {
                addAttachment(pendingCameraUri);
            } else if (pendingCameraUri != null) {
                // Remove the prepared file when the camera did not return a photo.
                getContentResolver().delete(pendingCameraUri, null, null);
            }
            pendingCameraUri = null;
        }
    }

    /**
     * Shared entry point for every attachment source: keeps order, skips a URI already listed, and
     * asks for a persistable read grant so access is not tied to the returning intent. Not getting
     * the grant is tolerated.
     */
    private void addAttachment(Uri uri) {
        if (!attachments.contains(uri)) attachments.add(uri);
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // Not every URI offers a persistable permission.
        }
        updateAttachmentSummary();
    }

    /**
     * Shows count and names, so two files give "2 attachments: a.jpg, b.pdf" and one gives "1
     * attachment: a.jpg"; each name costs one content query on the UI thread.
     */
    private void updateAttachmentSummary() {
        if (attachments.isEmpty()) {
            attachmentSummary.setText("No attachments");
            return;
        }
        List<String> names = new ArrayList<>();
        for (Uri uri : attachments) names.add(displayName(uri));
        attachmentSummary.setText(attachments.size() + " attachment"
                + (attachments.size() == 1 ? "" : "s") + ": "
                + String.join(", ", names));
    }

    /**
     * Checks on the UI thread, then runs three steps in order on the executor: create the thought
     * linked to the parent, write the note, upload each file. A failure stops the remaining steps
     * and leaves the form and attachments untouched, while steps already done remain on the
     * server.
     */
    private void createChild() {
        Brain brain = selectedBrain();
        String title = titleInput.getText().toString().trim();
        String note = noteInput.getText().toString().trim();
        if (brain == null) { toast("Select a destination brain."); return; }
        if (parentThought == null) { toast("Search for and select a parent thought."); return; }
        if (title.isEmpty()) {
            titleInput.setError("A thought name is required");
            return;
        }

        setBusy(true, "Creating child thought…");
        // Snapshot, so files added while the task runs are neither uploaded nor counted in the
        // message.
        List<Uri> filesToUpload = new ArrayList<>(attachments);
        // Also a snapshot, so picking another parent while the task waits does not change the link.
        Thought parent = parentThought;
        executor.execute(() -> {
            try {
                // The numeric fields are passed through unchanged; sourceThoughtId links the new
                // thought to the chosen parent.
                JSONObject creation = new JSONObject()
                        .put("name", title)
                        .put("kind", 1)
                        .put("sourceThoughtId", parent.id)
                        .put("relation", 1)
                        .put("acType", 0);
                JSONObject created = new JSONObject(request("POST", "/thoughts/" + brain.id, creation.toString()));
                // The returned id addresses the note and attachment calls that follow.
                String childId = created.getString("id");
                // An empty note skips the note request entirely.
                if (!note.isEmpty()) {
                    JSONObject noteUpdate = new JSONObject().put("markdown", note);
                    request("POST", "/notes/" + brain.id + "/" + childId + "/update",
                            noteUpdate.toString());
                }
                for (Uri attachment : filesToUpload) {
                    upload(brain.id, childId, attachment);
                }
                runOnUiThread(() -> {
                    // A title of Ideas with two files gives Created “Ideas” with 2 attachments.
                    setBusy(false, "Created “" + title + "”" +
                            (filesToUpload.isEmpty() ? "." : " with " + filesToUpload.size() + " attachment" + (filesToUpload.size() == 1 ? "." : "s.")));
                    // The form is cleared only after every step succeeded.
                    clearCapture(filesToUpload);
                });
            } catch (Exception e) {
                showError("Capture failed: " + cleanError(e));
            }
        });
    }

    /**
     * Hands the capture to another app through a send intent instead of the API; it needs a title,
     * note or attachment but no brain or parent.
     */
    private void sendToBrainBox() {
        String title = titleInput.getText().toString().trim();
        String note = noteInput.getText().toString().trim();
        if (title.isEmpty() && note.isEmpty() && attachments.isEmpty()) {
            toast("Enter a note or add an attachment first.");
            return;
        }

        // Title A and note B give A, a blank line, then B; with only one of the two, that one is
        // used alone.
        String body = note.isEmpty() ? title : title + (title.isEmpty() ? "" : "\n\n") + note;
        Intent intent;
        // More than one attachment needs SEND_MULTIPLE with a URI list; one or none uses SEND.
        if (attachments.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(attachments));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            if (attachments.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
        }
        // A generic type is used once files are attached, since they may be of mixed kinds.
        intent.setType(attachments.isEmpty() ? "text/plain" : "*/*");
        if (!body.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!attachments.isEmpty()) {
            // The URIs also go into ClipData because the read-grant flag applies to URIs listed
            // there, which lets the receiver open them.
            ClipData clipData = ClipData.newUri(getContentResolver(), "BrainBox", attachments.get(0));
            for (int i = 1; i < attachments.size(); i++) clipData.addItem(new ClipData.Item(attachments.get(i)));
            intent.setClipData(clipData);
        }

        // When a matching app handles the intent it is targeted directly; otherwise the system
        // chooser is shown.
        String theBrainPackage = findTheBrainPackage(intent);
        if (theBrainPackage != null) intent.setPackage(theBrainPackage);
        try {
            startActivity(theBrainPackage == null ? Intent.createChooser(intent, "Send to TheBrain BrainBox") : intent);
            statusText.setText(theBrainPackage == null
                    ? "Choose TheBrain to place this in BrainBox."
                    : "Sent to TheBrain’s BrainBox.");
        } catch (Exception e) {
            toast("TheBrain app was not found.");
        }
    }

    /**
     * Returns the package of the first resolving activity whose lowercased label equals the target
     * name or whose package name contains it; null when none match.
     */
    private String findTheBrainPackage(Intent intent) {
        for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String label = String.valueOf(info.loadLabel(getPackageManager())).toLowerCase(Locale.US);
            String packageName = info.activityInfo.packageName.toLowerCase(Locale.US);
            if (label.equals("thebrain") || packageName.contains("thebrain")) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    /**
     * Accepts only send and send-multiple intents. The shared subject and text fill the title and
     * note only when those are empty, and only URIs passing isSharedContentUri become attachments.
     */
    private void acceptIncomingShare(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (subject != null && titleInput.getText().length() == 0) titleInput.setText(subject);
        if (text != null && noteInput.getText().length() == 0) noteInput.setText(text);
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // API 33 added the typed getParcelable overloads; older versions use the untyped ones.
            ArrayList<Uri> uris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) for (Uri uri : uris) if (isSharedContentUri(uri)) addAttachment(uri);
        } else {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (isSharedContentUri(uri)) addAttachment(uri);
        }
    }

    /**
     * Rejects null, non-content schemes, a missing authority and this app's own file authority;
     * clearCapture deletes only URIs of that authority, so items shared in are not deleted by it.
     */
    private boolean isSharedContentUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && uri.getAuthority() != null
                && !"app.melnonex.capture.files".equals(uri.getAuthority());
    }

    private Brain selectedBrain() {
        // Returns null when nothing is selected (position -1) or the position is outside brains.
        int position = brainSpinner.getSelectedItemPosition();
        return position >= 0 && position < brains.size() ? brains.get(position) : null;
    }

    /**
     * Sends one authenticated JSON request and returns the response body; redirects are not
     * followed, so a 3xx reply reaches readResponse as an error. Timeouts are 20 s to connect and
     * 30 s to read, and every caller runs it on the executor.
     */
    private String request(String method, String path, String jsonBody) throws Exception {
        URL url = new URL(API_BASE + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Authorization", "Bearer " + TokenVault.load(this));
        connection.setRequestProperty("Accept", "application/json");
        // A null body opens no output stream, as for the GET calls.
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        return readResponse(connection);
    }

    /**
     * Streams one file as a single multipart part in 64 KB chunks, so a large file is not buffered
     * whole in memory; the read timeout is 60 s.
     */
    private void upload(String brainId, String thoughtId, Uri fileUri) throws Exception {
        // A random boundary makes it unlikely that the file bytes contain it.
        String boundary = "BrainCapture-" + UUID.randomUUID();
        URL url = new URL(API_BASE + "/attachments/" + brainId + "/" + thoughtId + "/file");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(64 * 1024);
        connection.setRequestProperty("Authorization", "Bearer " + TokenVault.load(this));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Quotes are removed so the name cannot close the quoted filename early.
        String filename = displayName(fileUri);
        String contentType = getContentResolver().getType(fileUri);
        // Unknown types fall back to a generic binary type.
        if (contentType == null) contentType = "application/octet-stream";
        try (OutputStream output = connection.getOutputStream()) {
            write(output, "--" + boundary + "\r\n");
            write(output, "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + filename.replace("\"", "") + "\"\r\n");
            write(output, "Content-Type: " + contentType + "\r\n\r\n");
            try (InputStream input = new BufferedInputStream(getContentResolver().openInputStream(fileUri))) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // The closing boundary carries the trailing -- after the CRLF that ends the file data.
            write(output, "\r\n--" + boundary + "--\r\n");
        }
        // The body is unused; only a non-2xx status matters, and it throws.
        readResponse(connection);
    }

    private static void write(OutputStream output, String text) throws Exception {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the input stream for 2xx and the error stream otherwise, joining lines without
     * separators. A non-2xx status throws with the body as message, or "HTTP 401" style text when
     * the body is empty; cleanError later pulls detail or title from a JSON body.
     */
    private static String readResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder response = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
        }
        if (code < 200 || code >= 300) {
            String message = response.length() == 0 ? "HTTP " + code : response.toString();
            throw new Exception(message);
        }
        return response.toString();
    }

    /**
     * Prefers the provider's display name, then the last path segment, then "attachment"; query
     * errors are swallowed so some label is always returned.
     */
    private String displayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (name != null) return name;
                }
            } catch (Exception ignored) { }
        }
        String last = uri.getLastPathSegment();
        return last == null ? "attachment" : last;
    }

    /**
     * Disables both submit buttons while work runs; the audio button stays enabled during a
     * recording so it can still be stopped.
     */
    private void setBusy(boolean busy, String message) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        createChildButton.setEnabled(!busy);
        brainBoxButton.setEnabled(!busy);
        audioButton.setEnabled(!busy || recordingAudio);
        statusText.setText(message);
    }

    private void showError(String message) {
        // Callable from the executor thread, since it posts to the UI thread.
        runOnUiThread(() -> setBusy(false, message));
    }

    /**
     * Shortens an exception to a message: the class name when there is no text, a JSON detail or
     * title field when the text parses as JSON, otherwise the text cut to 220 characters plus an
     * ellipsis, so a 300-character message keeps its first 220.
     */
    private String cleanError(Exception e) {
        String text = e.getMessage();
        if (text == null || text.isBlank()) return e.getClass().getSimpleName();
        try {
            JSONObject json = new JSONObject(text);
            if (json.has("detail")) return json.getString("detail");
            if (json.has("title")) return json.getString("title");
        } catch (Exception ignored) { }
        return text.length() > 220 ? text.substring(0, 220) + "…" : text;
    }

    /**
     * Resets the form after a successful create; the brain and parent stay selected, and files
     * added while the create ran stay attached.
     */
    private void clearCapture(List<Uri> uploaded) {
        titleInput.setText("");
        noteInput.setText("");
        // Only files created by this app are removed from the FileProvider cache.
        for (Uri attachment : uploaded) {
            if ("app.melnonex.capture.files".equals(attachment.getAuthority())) {
                try {
                    getContentResolver().delete(attachment, null, null);
                } catch (Exception ignored) { }
            }
        }
        attachments.removeAll(uploaded);
        updateAttachmentSummary();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen discards an active recording and deletes its file rather than
        // attaching it.
        if (recordingAudio) stopAudioRecording(false);
    }

    @Override
    protected void onDestroy() {
        // Also covers a recorder still allocated while not recording; shutdownNow drops queued
        // tasks and interrupts the running one.
        if (recordingAudio || mediaRecorder != null) stopAudioRecording(false);
        executor.shutdownNow();
        super.onDestroy();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A brain from the list; its id goes into every API path and its name fills the spinner.
     */
    private static final class Brain {
        final String id;
        final String name;
        Brain(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * A search result; only the id is sent to the API, and the name is used for labels.
     */
    private static final class Thought {
        final String id;
        final String name;
        Thought(String id, String name) { this.id = id; this.name = name; }
    }
}
