/*
 * Provides a reusable confirm dialog with a title, an optional five-star image and up to two
 * buttons. Callers set the title and buttons after construction, and each setter also makes its
 * view visible. A click dismisses the dialog before running the listener stored by
 * setPositiveButton or setNegativeButton.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovik.karthusorianna.R;

public class CustomDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private Button okButton;
    private Button cancelButton;
    private ImageView fiveStarView;

    /**
     * These stay null until the matching setter runs; a click then only dismisses.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public CustomDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_default_layout);
        titleView = (TextView) findViewById(R.id.tvTitle);
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);
        fiveStarView = (ImageView) findViewById(R.id.dlgIvFiveStar);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Both overrides write to the layout's title view rather than the window title and make that
     * view visible.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the five-star image visible; nothing here hides it again.
     */
    public void showFiveStar() {
        fiveStarView.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int id, View.OnClickListener listener) {
        okButton.setText(id);
        okButton.setVisibility(View.VISIBLE);
        positiveListener = listener;
    }

    public void setNegativeButton(int id, View.OnClickListener listener) {
        cancelButton.setText(id);
        cancelButton.setVisibility(View.VISIBLE);
        negativeListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before the listener, so the listener runs with the dialog already
        // closed.
        if (v.getId() == R.id.butOK) {
            dismiss();
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        }
    }
}
