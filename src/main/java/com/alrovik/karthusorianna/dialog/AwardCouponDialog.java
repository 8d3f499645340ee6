/*
 * Shows a non-cancelable coupon reward popup whose code is read from shared preferences under
 * KEY_COUPON_CODE. show removes any fragment already under the AwardCouponDlg tag in the same
 * transaction that adds the new one, so a repeated call replaces the earlier dialog.
 * onCreateDialog inflates the layout, fills in the code and congratulation text, and wraps them in
 * a plain Dialog with the LuckyRollerFragmentDialog style. The OK button dismisses, and the copy
 * button puts the displayed code on the clipboard.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.lordavia.common.reward.item.FreeCouponItem;

/**
 * 免费优惠券对话框
 */
public class AwardCouponDialog extends DialogFragment {

    private TextView couponCodeView;
    private TextView descView;

    /**
     * Removal and display share one transaction, and show commits it.
     */
    public static AwardCouponDialog show(FragmentManager fm, FreeCouponItem couponInfo) {
        FragmentTransaction ft = fm.beginTransaction();
        AwardCouponDialog previous = (AwardCouponDialog) fm.findFragmentByTag("AwardCouponDlg");
        if (previous != null) {
            ft.remove(previous);
        }

        AwardCouponDialog dialog = createInstance();
        dialog.show(ft, "AwardCouponDlg");
        return dialog;
    }

    private static AwardCouponDialog createInstance() {
        return new AwardCouponDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside touches cannot close it; only the OK button does.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.dlg_award_coupon, null);
        couponCodeView = (TextView) root.findViewById(R.id.coupon_code);
        SharedPreferences sharedPreferences = ElectronicMusicPadsApp.getAppContext().getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
        // Missing key yields null, and a TextView given null shows empty text.
        String couponCode = sharedPreferences.getString("KEY_COUPON_CODE", null);
        couponCodeView.setText(couponCode);

        descView = (TextView) root.findViewById(R.id.desc);
        // Fills the congratulation template with the free-coupon label.
        descView.setText(String.format(getString(R.string.note_congratulation), getString(R.string.label_free_coupon)));

        root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        root.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // Copies whatever the code view currently shows, not a re-read of preferences.
                ClipData clip = ClipData.newPlainText("coupon code", couponCodeView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.note_copy_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
        Dialog dlg = new Dialog(getActivity(), R.style.LuckyRollerFragmentDialog);
        dlg.setContentView(root);
        return dlg;
    }
}
