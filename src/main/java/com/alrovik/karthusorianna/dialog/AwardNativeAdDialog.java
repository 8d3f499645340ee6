/*
 * Shows a non-cancelable thank-you popup that hosts a native ad from NativeAdManager.
 * onCreateDialog asks the manager for an ad view of the fixed short size. A view returned at once
 * goes into the frame immediately, and one delivered later through onAdLoaded replaces whatever
 * the frame holds. show removes any earlier copy under the AwardNativeAdDlg tag before showing the
 * new one.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.lordavia.common.reward.item.ThankYouItem;
import com.lordavia.core.ad.NativeAdService.AdListener2;

/**
 * 原生广告对话框
 */
public class AwardNativeAdDialog extends DialogFragment {

    private Button okButton;

    private static AwardNativeAdDialog createInstance() {
        AwardNativeAdDialog dialog = new AwardNativeAdDialog();
        dialog.setStyle(R.style.ContextMenuDialog, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the OK button can close it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.dlg_award_native_ad, null);
        final FrameLayout adContainer = (FrameLayout) root.findViewById(R.id.frame_ad);
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // getAdView may hand back a view now or null; the listener covers an ad that finishes
        // loading later.
        View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.fixedShortAdSize, new AdListener2() {
                    @Override
                    public void onAdFailed() {

                    }

                    @Override
                    public void onAdLoaded(View adView) {
                        // Clearing first keeps a single ad in the frame, even after one was added
                        // synchronously below.
                        adContainer.removeAllViews();
                        adContainer.addView(adView);

                    }
                }
        );

        if (adView != null) {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
        okButton = (Button) root.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Dialog dlg = new Dialog(getActivity(), R.style.LuckyRollerFragmentDialog);
        dlg.setContentView(root);
        return dlg;
    }

    public static AwardNativeAdDialog show(FragmentManager fm, ThankYouItem nativeAdInfo) {
        FragmentTransaction ft = fm.beginTransaction();
        AwardNativeAdDialog previous = (AwardNativeAdDialog) fm.findFragmentByTag("AwardNativeAdDlg");
        if (previous != null) {
            ft.remove(previous);
        }

        AwardNativeAdDialog dialog = createInstance();
        dialog.show(ft, "AwardNativeAdDlg");
        return dialog;
    }
}
