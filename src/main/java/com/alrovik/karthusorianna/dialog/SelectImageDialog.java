/*
 * Shows a two-button dialog whose buttons keep the layout's text and visibility until they are
 * configured. The dialog handles clicks on both buttons itself: it dismisses first, then passes
 * the click to the listener the caller stored for that button.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.alrovik.karthusorianna.R;

public class SelectImageDialog extends Dialog implements View.OnClickListener {

    /**
     * Caller-supplied callback for the first button; while null, a click only dismisses the
     * dialog.
     */
    private View.OnClickListener firstListener;

    private View.OnClickListener secondListener;

    private Button firstButton;

    private Button secondButton;

    public SelectImageDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public SelectImageDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_select_image_layout);

       firstButton = (Button) findViewById(R.id.but1);
       secondButton = (Button) findViewById(R.id.but2);
        // Both buttons route to this dialog's onClick, so dismissal always comes before any caller
        // code.
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
    }



    /**
     * Sets the label from a string resource and forces the button visible, so a button the layout
     * hides can still be shown.
     */
    public void setFirstButton(int resId, View.OnClickListener listener) {
        firstButton.setText(resId);
        firstButton.setVisibility(View.VISIBLE);
        firstListener = listener;
    }

    public void setSecondButton(int resId, View.OnClickListener listener) {
        secondButton.setText(resId);
        secondButton.setVisibility(View.VISIBLE);
        secondListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.but1) {
            // The dialog closes whether or not a listener is set.
            dismiss();

            if (firstListener != null)
                firstListener.onClick(v);
        } else if (v.getId() == R.id.but2) {
            dismiss();

            if (secondListener != null)
                secondListener.onClick(v);
        }

    }
}
