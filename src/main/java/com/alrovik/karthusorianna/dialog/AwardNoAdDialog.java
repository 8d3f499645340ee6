/*
 * Shows a congratulation popup for a no-ads reward. show reads the item's title with the caller's
 * context, stores it as ARG_TITLE, and replaces any dialog under the AwardNoAdDlg tag.
 * onCreateDialog formats that title into the congratulation string and wraps the layout in a
 * styled Dialog whose OK button dismisses.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.alrovik.karthusorianna.R;
import com.lordavia.common.reward.item.NoAdItem;

/**
 * 免广告对话框
 */
public class AwardNoAdDialog extends DialogFragment {

    private TextView descView;

    /**
     * The context is needed because the title is resolved before the fragment is attached.
     */
    public static AwardNoAdDialog show(Context context, FragmentManager fm, NoAdItem noADInfo) {
        FragmentTransaction ft = fm.beginTransaction();
        AwardNoAdDialog previous = (AwardNoAdDialog) fm.findFragmentByTag("AwardNoAdDlg");
        if (previous != null) {
            ft.remove(previous);
        }

        AwardNoAdDialog dialog = createInstance();
        Bundle bundle = new Bundle();
        bundle.putString("ARG_TITLE", noADInfo.getTitle(context));
        dialog.setArguments(bundle);
        dialog.show(ft, "AwardNoAdDlg");
        return dialog;
    }

    private static AwardNoAdDialog createInstance() {
        AwardNoAdDialog dialog = new AwardNoAdDialog();
        dialog.setStyle(R.style.ContextMenuDialog, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.dlg_award_no_ad, null);
        descView = (TextView) root.findViewById(R.id.desc);
        String title = getArguments().getString("ARG_TITLE");
        // The stored title is inserted into the congratulation template.
        descView.setText(String.format(getString(R.string.note_congratulation), title));
        root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Dialog dlg = new Dialog(getActivity(), R.style.LuckyRollerFragmentDialog);
        dlg.setContentView(root);
        return dlg;
    }
}
