/*
 * Dialog for importing channels from a file and exporting them to one, with a progress bar and
 * status text for each direction. Each button starts an ImportTask or ExportTask on
 * BackgroundTask.executor. While those tasks run, ChannelImporter or ChannelXml report each
 * channel back through this dialog as ChannelListener, and every view update is posted through the
 * activity's runOnUiThread. After a task finishes, its result message stays visible for 1.5
 * seconds; the views are then reset and the button is enabled again. dismiss clears the activity
 * reference, which stops all later posted updates.
 */
package com.draviria.apple1.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.ChannelImporter;
import com.draviria.apple1.account.ChannelListener;
import com.draviria.apple1.account.ChannelXml;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;

public class ImportExportDialog extends Dialog implements ChannelListener, View.OnClickListener {

    /**
     * Not final because dismiss() clears it. Every callback checks it for null and isFinishing
     * before touching views, so progress that arrives after the dialog is dismissed is dropped. An
     * update already posted reads its texts through the dialog's own context.
     */
    private Activity activity;

    private final View exportButton;
    private final AutoCompleteTextView exportFilenameField;
    private final ProgressBar exportProgressBar;
    private final TextView exportProgressText;
    private final CheckBox overwriteFileCheckBox;
    private final CheckBox sendMailCheckBox;

    private final View importButton;
    private final AutoCompleteTextView importFilenameField;
    private final ProgressBar importProgressBar;
    private final TextView importProgressText;
    private final CheckBox overwriteChannelCheckBox;

    public ImportExportDialog(Context context, int theme, Uri importUri) {
        super(context, theme);

        // The context must be an Activity; the cast fails for any other context.
        activity = (Activity) context;

        // Inflation uses a separate themed context, so the dialog's views take their styling from
        // theme_dialog_remote rather than from the theme passed to super.
        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.theme_dialog_remote);
        LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);

        View view = inflater.inflate(R.layout.import_export_layout, null);
        // Android requires window features to be requested before content is added, so this call
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(view);

        exportButton = view.findViewById(R.id.import_export_fragment_export_button);
        exportButton.setOnClickListener(this);

        exportFilenameField = (AutoCompleteTextView) view.findViewById(R.id.import_export_fragment_export_filename_edittext);
        // Both filename fields start with the last name used; a resolvable importUri then replaces
        // the import name.
        exportFilenameField.setText(ChannelXml.getLastExportFileName(context));

        exportProgressBar = (ProgressBar) view.findViewById(R.id.export_progress_bar);
        exportProgressText = (TextView) view.findViewById(R.id.export_progress_text);

       overwriteFileCheckBox = (CheckBox) view.findViewById(R.id.overwrite_file_checkbox);
        sendMailCheckBox = (CheckBox) view.findViewById(R.id.send_mail_checkbox);


        importButton = view.findViewById(R.id.import_export_fragment_import_button);
        importButton.setOnClickListener(this);

        importFilenameField = (AutoCompleteTextView) view.findViewById(R.id.import_export_fragment_import_filename_edittext);
        importFilenameField.setText(ChannelImporter.getLastImportFileName(context));

        importProgressBar = (ProgressBar) view.findViewById(R.id.import_progress_bar);
        importProgressText = (TextView) view.findViewById(R.id.import_progress_text);

        overwriteChannelCheckBox = (CheckBox) view.findViewById(R.id.overwrite_channel_checkbox);

        setupFilenameSuggestions();

        if (importUri != null) {
            final String importFileName = ChannelXml.getFileNameFromUri(context, importUri);
            if (importFileName != null) {
                importFilenameField.setText(importFileName);
            }
        }
    }

    private void setupFilenameSuggestions() {
        if (activity != null && !activity.isFinishing()) {
            // One adapter serves both fields, so import and export suggest the same list of files,
            // read from ChannelImporter.listImportFiles() each time this runs.
            ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, ChannelImporter.listImportFiles());
            importFilenameField.setAdapter(adapter);
            exportFilenameField.setAdapter(adapter);
        }
    }

    private void startImport() {
        final String importFilePath = importFilenameField.getText().toString();
        // An empty filename does nothing at all: no progress views are shown and the button stays
        // enabled.
        if (TextUtils.isEmpty(importFilePath)) {
            return;
        }

        AppUtils.hideKeyboard(activity, importProgressText);

        importProgressBar.setVisibility(View.VISIBLE);
        importProgressText.setVisibility(View.VISIBLE);

        // The button stays disabled until ImportTask.onPostExecute, so a second import cannot
        // start while one is running.
        importButton.setEnabled(false);

        new ImportTask().executeOnExecutor(BackgroundTask.executor);
    }

    private void startExport() {
        final String exportFilePath = exportFilenameField.getText().toString();
        if (TextUtils.isEmpty(exportFilePath)) {
            return;
        }

        AppUtils.hideKeyboard(activity, exportProgressText);

        exportProgressBar.setVisibility(View.VISIBLE);
        exportProgressText.setVisibility(View.VISIBLE);

        exportButton.setEnabled(false);

        new ExportTask().executeOnExecutor(BackgroundTask.executor);

    }

    // interface
    @Override
    public void onChannelExported(final int progress, final String channelName) {
        // Called from the worker thread while channels are written; the update is posted to the UI
        // thread, and it is dropped once the dialog is dismissed or the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exportProgressBar.setProgress(progress);
                    exportProgressText.setText(getContext().getString(R.string.import_export_fragment_export_progress, channelName));
                }
            });
        }
    }

    @Override
    public void onChannelImported(final int progress, final String channelName) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    importProgressBar.setProgress(progress);
                    importProgressText.setText(getContext().getString(R.string.import_export_fragment_import_progress, channelName));
                }
            });
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the reference makes every later callback and reset skip its UI work, including
        // those from a task that is still running.
        this.activity = null;
    }

    // listeners

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.import_export_fragment_import_button:
                startImport();
                break;

            case R.id.import_export_fragment_export_button:
                startExport();
                break;
        }
    }

    // Import
    private class ImportTask extends BackgroundTask<Void, Void, Void> {

        private void showImportMessage(final int textResId, final int colorResId) {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        importProgressText.setText(textResId);
                        importProgressText.setTextColor(getContext().getResources().getColor(colorResId));
                    }
                });
            }
        }

        private void resetImportViews() {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        importProgressBar.setVisibility(View.INVISIBLE);
                        importProgressBar.setProgress(0);
                        importProgressText.setVisibility(View.INVISIBLE);
                        importProgressText.setText("");
                        importProgressText.setTextColor(getContext().getResources().getColor(R.color.import_export_progress_text_color));
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The path is read again from the field at run time, so the name used is whatever
                // the field holds when the task executes.
                final String importFilePath = importFilenameField.getText().toString();

                final int progressMax = ChannelImporter.countChannels(importFilePath);
                // A count of zero or less imports nothing and shows no message; the task still
                // runs the pause and the reset below.
                if (progressMax > 0) {
                    importProgressBar.setMax(progressMax);

                    final boolean overwrite = overwriteChannelCheckBox.isChecked();
                    int currentChannelOrder = 0;
                    // When not overwriting, imported channels are numbered after the existing
                    // ones: with 12 rows in the provider, numbering starts at 12.
                    if (!overwrite) {
                        final Cursor cursor = activity.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
                        if (cursor != null) {
                            currentChannelOrder = cursor.getCount();
                            cursor.close();
                        }
                    }

                    ChannelImporter.importChannels(activity, importFilePath, currentChannelOrder, ImportExportDialog.this, overwrite);
                    showImportMessage(R.string.import_export_fragment_import_success, R.color.import_export_progress_success_text_color);
                }
            } catch (Exception e) {
                // Any exception here, from counting, querying or importing, shows the failure text
                // in the failure colour; no details are kept.
                showImportMessage(R.string.import_export_fragment_import_failed, R.color.import_export_progress_failed_text_color);
            }

            try {
                if (activity != null && !activity.isFinishing()) {
                    // The pause keeps the success or failure message readable before onPostExecute
                    // clears it; it is skipped when the activity is gone or finishing, and an
                    // interrupt only cuts it short.
                    Thread.sleep(1500);
                }
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            importButton.setEnabled(true);
            resetImportViews();
        }
    }

    // Export
    private class ExportTask extends BackgroundTask<Void, Void, String> {

        private void showExportMessage(final int textResId, final int colorResId) {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exportProgressText.setText(textResId);
                        exportProgressText.setTextColor(getContext().getResources().getColor(colorResId));
                    }
                });
            }
        }

        private void resetExportViews() {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exportProgressBar.setVisibility(View.INVISIBLE);
                        exportProgressBar.setProgress(0);
                        exportProgressText.setVisibility(View.INVISIBLE);
                        exportProgressText.setText("");
                        exportProgressText.setTextColor(getContext().getResources().getColor(R.color.import_export_progress_text_color));
                    }
                });
            }
        }


        @Override
        protected String doInBackground(Void... params) {
            String fileName = null;

            // After dismissal no export happens and null is returned, so onPostExecute sends no
            // mail.
            if (activity != null) {
                Cursor cursor = activity.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");

                final String exportFilePath = exportFilenameField.getText().toString();

                // An empty or null cursor skips the export and the pause; a non-null cursor is
                // still closed.
                if (cursor != null && cursor.getCount() > 0) {
                    exportProgressBar.setMax(cursor.getCount());

                    try {
                        final boolean overwrite = overwriteFileCheckBox.isChecked();
                        // exportChannels returns the written file's name. If it throws, fileName
                        // stays null, which blocks the mail step in onPostExecute.
                        fileName = ChannelXml.exportChannels(activity, cursor, exportFilePath, ImportExportDialog.this, overwrite);
                        showExportMessage(R.string.import_export_fragment_export_success, R.color.import_export_progress_success_text_color);
                    } catch (Exception e) {
                        showExportMessage(R.string.import_export_fragment_export_failed, R.color.import_export_progress_failed_text_color);
                    }

                    try {
                        if (activity != null && !activity.isFinishing()) {
                            Thread.sleep(1500);
                        }
                    } catch (InterruptedException e) {
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                } else if (cursor != null) {
                    cursor.close();
                }
            }
            return fileName;
        }

        @Override
        protected void onPostExecute(final String fileName) {
            exportButton.setEnabled(true);
            resetExportViews();

            // Suggestions are rebuilt so a newly written export file can appear in both dropdowns.
            setupFilenameSuggestions();

            // A mail goes out only when the box is checked and the export returned a name, and not
            // once the dialog was dismissed.
            if (activity != null && sendMailCheckBox.isChecked() && !TextUtils.isEmpty(fileName)) {
                AppUtils.sendFeedbackEmail(activity, activity.getString(R.string.contact_subject_phone),
                        activity.getString(R.string.export_file_type), null, fileName);
            }

        }
    }

}
