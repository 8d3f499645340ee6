/*
 * Asks for a file name, an output format from a two-entry spinner, and a fade in/out choice, then
 * passes them to a SaveCallback. The constructor pre-fills the name with the common app name plus
 * a timestamp and loads the wav and mp3 labels into the spinner. The save listener appends "." and
 * the selected label to the name before calling onSave. The cancel listener calls onCancel without
 * a null check, so setCallback must run before the dialog is shown; save checks for null and
 * dismisses either way.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.lordavia.common.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SaveFileDialog extends Dialog {

    /**
     * The box's state is read only when saving; its change listener only logs.
     */
    private CheckBox fadeCheckBox;
    /**
     * The type spinner.
     */
    private Spinner typeSpinner;
    private int selectedType;
    /**
     * The callback.
     */
    private SaveCallback callback;
    /**
     * The type names.
     */
    private ArrayList<String> typeNames;

    private EditText fileNameEdit;

    /**
     * @param context   the context
     * @param resources the resources
     */
    public SaveFileDialog(Context context, Resources resources) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.file_save);
        fadeCheckBox = (CheckBox) findViewById(R.id.rbFadeInOut);
        fadeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.debug("checke:" + isChecked);
            }
        });
        // Locale.US keeps the digits ASCII on any device, and the pattern uses hyphens only, with
        // no spaces or colons.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        // The default name is the common app name, an underscore, then the timestamp.
        String defaultName = ElectronicMusicPadsApp.getAppContext().getString(R.string.app_name_common) + "_" + dateFormat.format(new Date());
        fileNameEdit = (EditText) findViewById(R.id.filename);
        fileNameEdit.setText(defaultName);
        typeNames = new ArrayList<String>();
        // Order matters: save looks up the label by spinner position, so position 0 is the wav
        // label and position 1 the mp3 label.
        typeNames.add(resources.getString(R.string.wav));
        typeNames.add(resources.getString(R.string.mp3));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context,
                R.layout.audio_type_spinner_item, typeNames);
        typeAdapter
                .setDropDownViewResource(R.layout.audio_type_spinner_dropdown_item);
        typeSpinner = (Spinner) findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(typeAdapter);
        // The first format is selected by default.
        typeSpinner.setSelection(0);
        selectedType = 0;
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button okBtn = (Button) findViewById(R.id.save);
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        okBtn.setOnClickListener(saveClickListener);
        cancelBtn.setOnClickListener(cancelClickListener);
    }

    /**
     * ok 监听.
     */
    private android.view.View.OnClickListener saveClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String fileName = fileNameEdit.getText().toString();
            // An empty name shows a toast and keeps the dialog open; a name made only of spaces
            // passes, since only length is checked.
            if (TextUtils.isEmpty(fileName)) {
                Toast.makeText(getContext(), R.string.file_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                if (callback != null) {
                    // For the name "beat" with position 1 selected, onSave receives "beat."
                    // followed by the mp3 label, plus the checkbox state.
                    callback.onSave(fileName + "." + typeNames.get(typeSpinner.getSelectedItemPosition()), fadeCheckBox.isChecked());
                }
                dismiss();
            }

        }
    };

    /**
     * Cancel的监听.
     */
    private android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The callback runs before dismissal and is required to be non-null here.
            callback.onCancel();
            dismiss();
        }
    };

    /**
     * 设置callback.
     *
     * @param callback the new callback
     */
    public void setCallback(SaveCallback callback) {
        // Replaces any earlier callback; the cancel listener requires it to be set.
        this.callback = callback;
    }

    /**
     * Receives the result of the dialog: onSave with the full file name once a non-empty name is
     * confirmed, or onCancel from the cancel button.
     */
    public interface SaveCallback {

        /**
         * On save.
         *
         * @param fileName     the entered file name with the selected extension
         * @param isFading     whether fade in/out is checked
         */
        void onSave(String fileName, boolean isFading);

        /**
         * On cancel.
         */
        void onCancel();

    }

}
