/*
 * Shows a reward popup promoting another app with its name, description, icon and store link. show
 * packs the AppPromotionItem fields into ARG_ keys, removes any dialog already under the
 * AwardMoreAppDlg tag, and shows the new one in the same transaction. onCreateDialog reads those
 * arguments back to build the view, so it depends on the arguments that show sets. Both buttons
 * open the store link; only OK also dismisses.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.sharing.StoreUtils;
import com.lordavia.common.reward.item.AppPromotionItem;

/**
 * 获得更多应用
 */
public class AwardMoreAppDialog extends DialogFragment {

    private String appName;
    private String appDesc;
    private int appIcon;
    private String appUrl;
    private TextView appNameView;
    private TextView appDescView;
    private ImageView appIconView;
    private Button okButton;
    private Button installButton;

    /**
     * The ContextMenuDialog style set here is separate from the LuckyRollerFragmentDialog style of
     * the Dialog built in onCreateDialog.
     */
    public static AwardMoreAppDialog createInstance() {
        AwardMoreAppDialog dialog = new AwardMoreAppDialog();
        dialog.setStyle(R.style.ContextMenuDialog, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is assumed non-null; show always supplies it.
        appName = getArguments().getString("ARG_APP_NAME");
        appDesc = getArguments().getString("ARG_APP_DESC");
        // A drawable resource id, which is 0 if the key is absent.
        appIcon = getArguments().getInt("ARG_APP_ICON");
        appUrl = getArguments().getString("ARG_APP_URL");

        View root = View.inflate(getContext(), R.layout.dlg_award_more_app, null);
        appNameView = (TextView) root.findViewById(R.id.app_name);
        appNameView.setText(appName);
        appDescView = (TextView) root.findViewById(R.id.app_desc);
        appDescView.setText(appDesc);
        appIconView = (ImageView) root.findViewById(R.id.app_icon);
        appIconView.setImageResource(appIcon);

        installButton = (Button) root.findViewById(R.id.btn_install);
        // Install opens the store and leaves the popup open.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtils.openStoreApp(getContext(), appUrl);
            }
        });

        okButton = (Button) root.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtils.openStoreApp(getContext(), appUrl);
                dismiss();
            }
        });
        Dialog dlg = new Dialog(getActivity(), R.style.LuckyRollerFragmentDialog);
        dlg.setContentView(root);
        return dlg;
    }

    /**
     * Title and description are resolved with the caller's context before the fragment is
     * attached.
     */
    public static AwardMoreAppDialog show(Context context, FragmentManager fm, AppPromotionItem award) {
        FragmentTransaction ft = fm.beginTransaction();
        AwardMoreAppDialog previous = (AwardMoreAppDialog) fm.findFragmentByTag("AwardMoreAppDlg");
        if (previous != null) {
            ft.remove(previous);
        }

        AwardMoreAppDialog dialog = createInstance();
        Bundle bundle = new Bundle();
        bundle.putCharSequence("ARG_APP_NAME", award.getName(context));
        bundle.putInt("ARG_APP_ICON", award.getIconResId());
        // The URL is passed unchanged to StoreUtils.openStoreApp by both buttons.
        bundle.putString("ARG_APP_URL", award.getUrl());
        bundle.putString("ARG_APP_DESC", award.getDescription(context));
        dialog.setArguments(bundle);
        dialog.show(ft, "AwardMoreAppDlg");
        return dialog;
    }
}
