/*
 * Runs the APK publishing flow, from picking a file through upload, server scan and publish.
 * onActivityResult checks the picked document and shows the form. startUpload checks category and
 * description, then streams the file to /api/scan. Its success callback stores scanId and starts
 * pollTask, which calls tick every two seconds on the main thread until the scan is complete or
 * failed. onScanComplete fills the details card and may offer to prefill from an existing app.
 * publish then sends scanId with the form fields to /api/publish, and reset returns every view and
 * state field to the intro screen.
 */
package store.appsdone.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.util.Cats;
import store.appsdone.android.util.Fmt;

/** Upload tab with prefill and persistent storage permission. */
public class UploadFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult in pickFile; onActivityResult handles only
     * results carrying this code.
     */
    private static final int REQ_PICK = 41001;

    // views
    private View introCard, pickedRow, uploadArea, scanArea, formCard, resultCard;
    private View aiDetailsCard;
    private TextView fileName, fileSize, uploadText, scanText, scanText2;
    private ProgressBar uploadBar, scanBar;
    private EditText nameInput, descInput, whatsInput;
    private TextView categoryValue, uploadStartBtn, publishBtn, resultTitle, resultText, viewBtn, doneBtn;
    private View updateBanner;
    private TextView updateText;
    private TextView aiPkg, aiVersion, aiSize, aiMinsdk, aiTargetsdk, aiSigned;

    // state
    private Prefs prefs;
    /**
     * Null means nothing has been picked yet, so startUpload opens the picker instead of
     * uploading.
     */
    private Uri fileUri;
    private String displayName = "app.apk";
    private long sizeBytes = 0;
    /**
     * Set from the upload response; while it is non-null and the fragment is added, pollTask keeps
     * rescheduling itself.
     */
    private String scanId;
    /**
     * Empty means no category has been chosen; startUpload and publish both refuse to continue
     * until one is set.
     */
    private String category = "";
    private String resultSlug = "";
    /**
     * App name reported by the scan. When non-empty it overrides the name field in publish and
     * stops onActivityResult from deriving a name from the file name.
     */
    private String apkLabel = "";
    /**
     * True only when the scan reports an existing app owned by this user; publish uses it together
     * with versionAdded to pick the update result text.
     */
    private boolean isUpdatePublish = false;
    private boolean descAutofilled = false;
    /**
     * Bound to the main looper so tick, and the view updates in its callbacks, run on the UI
     * thread.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    /**
     * Each run reschedules itself 2000 ms later, so cancelling the chain needs removeCallbacks or
     * clearing scanId. A detached fragment or a null scanId ends the chain without posting again.
     */
    private final Runnable pollTask = new Runnable() { public void run() {
        if (!isAdded() || scanId == null) return;
        tick();
        poll.postDelayed(this, 2000);
    }};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_upload, container, false);
        prefs = PrefsHolder.get(requireContext());

        introCard = v.findViewById(R.id.intro_card);
        pickedRow = v.findViewById(R.id.picked_row);
        fileName = v.findViewById(R.id.file_name);
        fileSize = v.findViewById(R.id.file_size);
        uploadArea = v.findViewById(R.id.upload_area);
        uploadBar = v.findViewById(R.id.upload_bar);
        uploadText = v.findViewById(R.id.upload_text);
        scanArea = v.findViewById(R.id.scan_area);
        scanBar = v.findViewById(R.id.scan_bar);
        scanText = v.findViewById(R.id.scan_text);
        formCard = v.findViewById(R.id.form_card);
        nameInput = v.findViewById(R.id.name_input);
        updateBanner = v.findViewById(R.id.update_banner);
        updateText = v.findViewById(R.id.update_text);
        View updateClose = v.findViewById(R.id.update_close);
        if (updateClose != null) updateClose.setOnClickListener(x -> { if (updateBanner != null) updateBanner.setVisibility(View.GONE); });
        categoryValue = v.findViewById(R.id.category_value);
        whatsInput = v.findViewById(R.id.whats_input);
        descInput = v.findViewById(R.id.desc_input);
        uploadStartBtn = v.findViewById(R.id.upload_start_btn);
        publishBtn = v.findViewById(R.id.publish_btn);
        aiDetailsCard = v.findViewById(R.id.ai_details_card);
        aiPkg = v.findViewById(R.id.ai_pkg);
        aiVersion = v.findViewById(R.id.ai_version);
        aiSize = v.findViewById(R.id.ai_size);
        aiMinsdk = v.findViewById(R.id.ai_minsdk);
        aiTargetsdk = v.findViewById(R.id.ai_targetsdk);
        aiSigned = v.findViewById(R.id.ai_signed);
        scanText2 = v.findViewById(R.id.scan_text2);
        resultCard = v.findViewById(R.id.result_card);
        resultTitle = v.findViewById(R.id.result_title);
        resultText = v.findViewById(R.id.result_text);
        viewBtn = v.findViewById(R.id.view_btn);
        doneBtn = v.findViewById(R.id.done_btn);

        // Makes the name field read-only, because the name only comes from the file name or from
        // the scan's appName.
        nameInput.setInputType(InputType.TYPE_NULL);
        nameInput.setFocusable(false);
        nameInput.setClickable(false);
        nameInput.setLongClickable(false);

        v.findViewById(R.id.back_btn).setOnClickListener(x -> {
            MainActivity a = (MainActivity) requireActivity();
            if (a != null) a.popOverlay();
        });
        v.findViewById(R.id.pick_btn).setOnClickListener(x -> pickFile());
        v.findViewById(R.id.change_btn).setOnClickListener(x -> pickFile());
        categoryValue.setOnClickListener(x -> chooseCategory());
        uploadStartBtn.setOnClickListener(x -> startUpload());
        publishBtn.setOnClickListener(x -> publish());
        viewBtn.setOnClickListener(x -> {
            // resultSlug stays empty until a publish response carries an app slug, so the button
            // does nothing before then.
            if (!resultSlug.isEmpty()) {
                MainActivity a = (MainActivity) requireActivity();
                if (a != null) a.openDetail(resultSlug, null);
            }
        });
        doneBtn.setOnClickListener(x -> reset());

        Ui.pressScale(uploadStartBtn);
        Ui.pressScale(publishBtn);
        Ui.pressScale(viewBtn);
        Ui.pressScale(doneBtn);

        // Only warns a logged-out user; picking and uploading are still reachable.
        if (!prefs.loggedIn()) {
            Toast.makeText(getContext(), R.string.login_to_upload, Toast.LENGTH_LONG).show();
        }
        return v;
    }

    @Override
    public void onActivityResult(int req, int code, @Nullable Intent data) {
        super.onActivityResult(req, code, data);
        if (req == REQ_PICK && code == Activity.RESULT_OK && data != null && data.getData() != null) {
            // persist read permission for safe access after activity changes
            try {
                requireContext().getContentResolver().takePersistableUriPermission(
                        data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            // A rejected file leaves the earlier pick as the upload target.
            Uri picked = data.getData();
            // The name is read before the size checks, but state changes only after both checks
            // pass.
            String name = queryName(data);
            long size = querySize(picked);
            // A size of 0, which querySize returns on any failure, is rejected here as invalid.
            // For example a 1,500-byte file is refused, while a file of exactly 1,073,741,824
            // bytes (1 GiB) passes the upper check.
            if (size < 2048) { Toast.makeText(getContext(), R.string.upload_invalid, Toast.LENGTH_LONG).show(); return; }
            if (size > 1_073_741_824L) { Toast.makeText(getContext(), R.string.upload_too_big, Toast.LENGTH_LONG).show(); return; }
            fileUri = picked; displayName = name; sizeBytes = size;

            fileName.setText(displayName);
            fileSize.setText(Fmt.bytes(sizeBytes));
            introCard.setVisibility(View.GONE);
            pickedRow.setVisibility(View.VISIBLE);
            // Derives a name only when the field is empty and no scan label exists. For example
            // "my_app.apk" becomes "my app".
            if (nameInput.getText().toString().trim().isEmpty() && apkLabel.isEmpty()) {
                nameInput.setText(displayName.replace(".apk", "").replace('_', ' '));
            }
            formCard.setVisibility(View.VISIBLE);
            publishBtn.setVisibility(View.GONE);
            uploadStartBtn.setVisibility(View.VISIBLE);
            Ui.pop(formCard);
        }
    }

    private String queryName(Intent data) {
        String n = null;
        try {
            // Reads DISPLAY_NAME from the provider; a missing column or an empty cursor leaves n
            // null so that the fallbacks below apply.
            Cursor c = requireContext().getContentResolver().query(data.getData(), null, null, null, null);
            if (c != null) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && c.moveToFirst()) n = c.getString(idx);
                c.close();
            }
        } catch (Exception ignored) {}
        // Falls back to the URI's last path segment, then to a fixed default.
        if (n == null) n = data.getData().getLastPathSegment();
        if (n == null) n = "app.apk";
        // A name without an .apk suffix, checked case-insensitively, has every character outside
        // letters, digits, dot, underscore and hyphen replaced. For example "My App (1)" becomes
        // "My_App__1_.apk", while "GAME.APK" is kept unchanged.
        if (!n.toLowerCase().endsWith(".apk")) n = n.replaceAll("[^a-zA-Z0-9._-]", "_") + ".apk";
        return n;
    }

    private long querySize(Uri uri) {
        // getStatSize reports -1 when the size is unknown, and any exception gives 0; the
        // minimum-size check in onActivityResult rejects both.
        try (ParcelFileDescriptor pfd = requireContext().getContentResolver().openFileDescriptor(uri, "r")) {
            return pfd.getStatSize();
        } catch (Exception e) { return 0; }
    }

    public void pickFile() {
        // ACTION_OPEN_DOCUMENT returns a URI that can hold the persistable permission taken in
        // onActivityResult.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // The type is the wildcard, and EXTRA_MIME_TYPES narrows the picker to APK and generic
        // binary files.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/vnd.android.package-archive","application/octet-stream"});
        startActivityForResult(i, REQ_PICK);
    }

    /** Uploads the picked file by streaming it to the scan endpoint. */
    public void startUpload() {
        if (fileUri == null) { pickFile(); return; }
        if (category.isEmpty()) { Toast.makeText(getContext(), R.string.category_required, Toast.LENGTH_SHORT).show(); return; }
        // The description must have at least 20 characters after trimming; publish applies the
        // same limit.
        if (descInput.getText().toString().trim().length() < 20) {
            descInput.setError(getString(R.string.desc_required_first));
            Toast.makeText(getContext(), R.string.desc_required_first, Toast.LENGTH_LONG).show();
            return;
        }
        uploadStartBtn.setVisibility(View.GONE);
        uploadArea.setVisibility(View.VISIBLE);
        uploadBar.setProgress(0);
        uploadText.setText(getString(R.string.uploading, displayName));

        // Captured so the stream keeps reading the file picked now, even if fileUri is changed or
        // cleared during the upload.
        final Uri uri = this.fileUri;
        Api.UploadSource src = new Api.UploadSource() {
            // Reports the size measured at pick time, not a fresh measurement of the document.
            public long size() { return sizeBytes; }
            // Copies in 16 KiB chunks until read returns no more bytes; try-with-resources closes
            // the input stream even when writing fails.
            public void write(OutputStream out) throws Exception {
                try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        };
        Api.uploadMultipart("/api/scan", null, "file", displayName, src, new Api.Progress() {
            public void onProgress(long done, long total) {
                if (!isAdded() || total <= 0) return;
                // The multiplication is done in long, so it cannot overflow for files up to the 1
                // GiB limit. For example 5,000,000 of 20,000,000 bytes shows 25.
                uploadBar.setProgress((int) (done * 100 / total));
                uploadText.setText(getString(R.string.uploading, Fmt.bytes(done) + " / " + Fmt.bytes(total)));
            }
        }, new Api.Callback() {
            public void ok(JSONObject r) {
                if (!isAdded()) return;
                // optString gives an empty string when "id" is missing, which still counts as
                // non-null and keeps polling alive.
                scanId = r.optString("id");
                uploadBar.setProgress(100);
                startScanPhase();
            }
            public void err(String m) {
                if (!isAdded()) return;
                // Restores the start button so the user can retry with the same file and form
                // values.
                uploadArea.setVisibility(View.GONE);
                uploadStartBtn.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void startScanPhase() {
        uploadArea.setVisibility(View.GONE);
        scanArea.setVisibility(View.VISIBLE);
        scanText.setText(R.string.scan_running);
        // Removing first guarantees a single polling chain even if a run was already scheduled.
        poll.removeCallbacks(pollTask);
        poll.post(pollTask);
    }

    public void tick() {
        Api.get("/api/scan/" + scanId, null, new Api.Callback() {
            public void ok(JSONObject r) {
                // Requests already in flight can return after a reset or after completion; a
                // hidden scan area makes such late responses do nothing.
                if (!isAdded() || scanArea.getVisibility() != View.VISIBLE) return;
                // Accepts status fields either nested under "scan" or at the top level of the
                // response.
                JSONObject scan = r.optJSONObject("scan"); if (scan == null) scan = r;
                String status = scan.optString("status", "");
                int p = scan.optInt("progress", 0);
                String stage = scan.optString("stage", "");
                // Progress is clamped to the range 5 to 100. For example 0 shows 5 and 130 shows
                // 100.
                scanBar.setProgress(Math.min(100, Math.max(5, p)));
                // Because phase defaults to "fast", a response without a phase shows the static
                // label for every stage except "upload". The AI label is reached only when stage
                // is "ai" and phase is present and not "fast".
                String lbl = "upload".equals(stage) ? getString(R.string.scan_stage_upload)
                    : ("static".equals(stage) || "fast".equals(scan.optString("phase","fast"))) ? getString(R.string.scan_stage_static)
                    : "ai".equals(stage) ? getString(R.string.scan_stage_ai) : getString(R.string.scan_running);
                scanText.setText(lbl + " · " + Math.min(100, Math.max(5, p)) + "%");
                if ("complete".equals(status)) {
                    poll.removeCallbacks(pollTask);
                    onScanComplete(r, scan);
                } else if ("failed".equals(status)) {
                    // Stops polling before reset, which also clears scanId, so no further ticks
                    // are posted.
                    poll.removeCallbacks(pollTask);
                    scanArea.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getString(R.string.scan_failed, scan.optString("error","")), Toast.LENGTH_LONG).show();
                    reset();
                }
            }
            // The next run was already posted by pollTask, so a failed request is simply retried
            // two seconds later.
            public void err(String m) { /* transient; keep polling */ }
        });
    }

    public void onScanComplete(JSONObject r, JSONObject scan) {
        scanArea.setVisibility(View.GONE);
        aiDetailsCard.setVisibility(View.VISIBLE);
        Ui.pop(aiDetailsCard);

        // The scan's app name becomes apkLabel, which publish prefers over whatever the name field
        // holds.
        String aiName = scan.optString("appName", "");
        if (!aiName.isEmpty()) {
            apkLabel = aiName;
            nameInput.setText(aiName);
            nameInput.setError(null);
        }

        JSONObject ex = scan.optJSONObject("existingApp");
        // A missing existingApp object or a missing isMine flag both count as a new app.
        boolean isOwnerUpdate = (ex != null && ex.optBoolean("isMine", false));
        if (isOwnerUpdate) {
            isUpdatePublish = true;
            String exName = ex.optString("name", "");
            String exVer = ex.optString("version", "");
            String exCat = ex.optString("category", "");
            String exDesc = ex.optString("description", "");
            String newVer = scan.optString("versionName", "");

            updateBanner.setVisibility(View.VISIBLE);
            updateText.setText(getString(R.string.update_banner_fmt, exName,
                    newVer.isEmpty() ? "this build" : newVer));
            Ui.pop(updateBanner);
            // The prefill dialog is shown only on the owner-update path, after the banner is
            // visible.
            askPrefill(exCat, exDesc, exName, exVer);
        } else {
            isUpdatePublish = false;
            updateBanner.setVisibility(View.GONE);
        }

        JSONObject report = scan.optJSONObject("report");
        // minSdk, targetSdk and isSigned are read from report.manifest; if either object is
        // missing, the fields show a dash or "not signed".
        JSONObject m = report != null ? report.optJSONObject("manifest") : null;
        aiPkg.setText(orDash(scan.optString("packageName", "")));
        aiVersion.setText(orDash(scan.optString("versionName", "")));
        // Falls back to the size measured at pick time when the scan omits sizeBytes.
        aiSize.setText(Fmt.bytes(scan.optLong("sizeBytes", sizeBytes)));
        aiMinsdk.setText(orDash(m != null ? m.optString("minSdk", "") : ""));
        aiTargetsdk.setText(orDash(m != null ? m.optString("targetSdk", "") : ""));
        aiSigned.setText(getString(m != null && m.optBoolean("isSigned", false) ? R.string.ai_signed_yes : R.string.ai_signed_no));
        scanText2.setText(getString(R.string.scan_done));

        publishBtn.setVisibility(View.VISIBLE);
        Ui.pop(publishBtn);
        Toast.makeText(getContext(), R.string.scan_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Treats null and empty values alike, so absent scan fields show a dash instead of a blank.
     */
    private String orDash(String s) { return (s == null || s.isEmpty()) ? "—" : s; }

    /** Asks user whether to prefill category + description from existing app. */
    private void askPrefill(String exCategory, String exDescription, String exName, String exVer) {
        // The negative button has no listener, so choosing it only dismisses the dialog and leaves
        // the form untouched.
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.prefill_title)
            .setMessage(getString(R.string.prefill_msg, exName, exVer))
            .setPositiveButton(R.string.prefill_yes, (d, w) -> applyPrefill(exCategory, exDescription, exVer))
            .setNegativeButton(R.string.prefill_no, null)
            .show();
    }

    private void applyPrefill(String cat, String desc, String exVer) {
        // Only fills an unchosen category, and only with one that Cats recognises, so the user's
        // own choice is never overwritten.
        if (category.isEmpty() && cat != null && !cat.isEmpty() && Cats.isKnown(cat)) {
            category = cat;
            categoryValue.setText(Cats.display(cat));
            updateCategoryNote();
        }
        // Replaces the description only when the current one is too short to pass validation and
        // the existing one is long enough to pass it.
        if (descInput.getText().toString().trim().length() < 20 && desc != null && desc.length() >= 20) {
            descInput.setText(desc);
            descAutofilled = true;
            Toast.makeText(getContext(), getString(R.string.prefilled, exVer == null ? "" : exVer), Toast.LENGTH_SHORT).show();
        }
    }

    public void chooseCategory() {
        List<String> display = Cats.displayList();
        // Held in a one-element array so the item listener's lambda can update the selection. A
        // negative index preselects the first item.
        final int[] sel = { Cats.indexOf(category) };
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.field_category)
            .setSingleChoiceItems(display.toArray(new String[0]), sel[0] >= 0 ? sel[0] : 0,
                    (d, w) -> sel[0] = w)
            .setPositiveButton(R.string.save, (d, w) -> {
                // Maps the display position back through Cats.names(), so the code relies on that
                // list and displayList sharing the same order.
                int i = sel[0] < 0 ? 0 : sel[0];
                category = Cats.names().get(i);
                categoryValue.setText(Cats.display(category));
                updateCategoryNote();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    public void updateCategoryNote() {
        // Looks the note up in the current view hierarchy each time and does nothing once the view
        // is gone.
        TextView n = getView() != null ? getView().findViewById(R.id.category_note) : null;
        if (n == null) return;
        if (Cats.isAdult(category)) {
            n.setText(R.string.adult_category_note);
            // ARGB colour 0xFFE53935, a fully opaque red.
            n.setTextColor(0xFFE53935);
            n.setVisibility(View.VISIBLE);
        } else {
            n.setVisibility(View.GONE);
        }
    }

    /** Finalizes publish or version-update. */
    public void publish() {
        String name = nameInput.getText().toString().trim();
        // A non-empty scan label always wins over the name field.
        if (apkLabel != null && !apkLabel.trim().isEmpty()) name = apkLabel.trim();
        if (name.isEmpty()) { Toast.makeText(getContext(), R.string.name_from_apk_pending, Toast.LENGTH_LONG).show(); return; }
        if (category.isEmpty()) { Toast.makeText(getContext(), R.string.category_required, Toast.LENGTH_SHORT).show(); return; }

        String desc = descInput.getText().toString().trim();
        // Repeats the 20-character check from startUpload, since prefill or the user may have
        // changed the description after the upload.
        if (desc.length() < 20) { Toast.makeText(getContext(), R.string.desc_required_first, Toast.LENGTH_SHORT).show(); return; }

        String whats = whatsInput.getText().toString().trim();
        JSONObject b = new JSONObject();
        try {
            b.put("scanId", scanId); b.put("name", name);
            b.put("category", category); b.put("whatsNew", whats); b.put("description", desc);
        } catch (Exception ignored) {}

        // Disabled until the callback arrives so repeated taps cannot send duplicate publish
        // requests; both callbacks re-enable it.
        publishBtn.setEnabled(false); publishBtn.setText(R.string.publishing);
        final String fName = name;
        Api.post("/api/publish", b, false, new Api.Callback() {
            public void ok(JSONObject r) {
                if (!isAdded()) return;
                publishBtn.setEnabled(true); publishBtn.setText(R.string.publish_btn);
                boolean moderation = r.optBoolean("moderation");
                JSONObject app = r.optJSONObject("app");
                resultSlug = app != null ? app.optString("slug") : "";
                boolean added = r.optBoolean("versionAdded", false);
                formCard.setVisibility(View.GONE); aiDetailsCard.setVisibility(View.GONE);
                resultCard.setVisibility(View.VISIBLE); Ui.pop(resultCard);
                // Three outcomes: the app is held for moderation, a version is added to an
                // existing app on the update path, or the app goes live directly.
                if (moderation) {
                    resultTitle.setText(R.string.published_pending);
                    resultText.setText(Cats.isAdult(category) ? getString(R.string.published_adult_note) : getString(R.string.published_pending_note));
                } else if (isUpdatePublish && added) {
                    resultTitle.setText(R.string.published_update);
                    resultText.setText(getString(R.string.version_added_fmt, app != null ? app.optString("version","") : "") + " — " + fName + " ka page update ho gaya, purane versions bhi available hain.");
                } else {
                    resultTitle.setText(R.string.published_live);
                    resultText.setText(fName + " is now live on marketplace.example");
                }
                // The view button is hidden only when the app went to moderation and no slug came
                // back; otherwise it opens the app detail page.
                viewBtn.setVisibility(moderation && resultSlug.isEmpty() ? View.GONE : View.VISIBLE);
            }
            public void err(String m) {
                if (!isAdded()) return;
                publishBtn.setEnabled(true); publishBtn.setText(R.string.publish_btn);
                Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clearing scanId makes pollTask stop at its next run. displayName and sizeBytes are left as
     * is and get overwritten on the next accepted pick.
     */
    public void reset() {
        fileUri = null; scanId = null; category = ""; resultSlug = ""; apkLabel = "";
        isUpdatePublish = false; descAutofilled = false;
        nameInput.setText(""); descInput.setText(""); whatsInput.setText("");
        categoryValue.setText(R.string.field_category);
        updateBanner.setVisibility(View.GONE);
        // Runs after category has been cleared, so the note is updated to match the empty
        // category.
        updateCategoryNote();
        pickedRow.setVisibility(View.GONE); uploadArea.setVisibility(View.GONE);
        scanArea.setVisibility(View.GONE); formCard.setVisibility(View.GONE);
        aiDetailsCard.setVisibility(View.GONE); publishBtn.setVisibility(View.GONE);
        uploadStartBtn.setVisibility(View.VISIBLE); resultCard.setVisibility(View.GONE);
        introCard.setVisibility(View.VISIBLE);
    }

    /**
     * Drops any pending tick so no scan requests are sent while paused; onResume() starts polling
     * again while the scan screen is up.
     */
    @Override public void onPause() { super.onPause(); poll.removeCallbacks(pollTask); }
    @Override public void onResume() {
        super.onResume();
        // An upload that finished while paused has already started a chain; it is replaced, not doubled.
        if (scanId != null && scanArea.getVisibility() == View.VISIBLE) { poll.removeCallbacks(pollTask); poll.post(pollTask); }
    }
}
