/*
 * Prize-wheel screen. A button tap spins the wheel image and at once asks CouponManager for a
 * prize, using this fragment's Random. It then opens the dialog that matches the prize's type. The
 * dialog opens as the animation starts, not after it ends.
 */
package com.alrovik.karthusorianna.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.dialog.AwardCouponDialog;
import com.alrovik.karthusorianna.dialog.AwardMoreAppDialog;
import com.alrovik.karthusorianna.dialog.AwardNativeAdDialog;
import com.alrovik.karthusorianna.dialog.AwardNoAdDialog;
import com.lordavia.common.reward.item.AppPromotionItem;
import com.lordavia.common.reward.item.FreeCouponItem;
import com.lordavia.common.reward.item.NoAdItem;
import com.lordavia.common.reward.item.RewardItem;
import com.lordavia.common.reward.item.ThankYouItem;
import com.lordavia.common.reward.manager.CouponManager;

import java.util.Random;

/**
 * 抽奖片段: 点击按钮抽奖, 并弹出奖品对话框
 */
public class LuckyRollerFragment extends Fragment {

    /**
     * One Random per fragment, reused for every draw rather than created on each tap.
     */
    private final Random random = new Random();

    public static LuckyRollerFragment newInstance() {
        return new LuckyRollerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lucky_roller, container, false);
        final View rollerView = root.findViewById(R.id.roller);
        root.findViewById(R.id.btn_roll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation is only visual; the draw below does not wait for it to finish.
                rollerView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.award));
                showPrize(CouponManager.getInstance().draw(random));
            }
        });
        return root;
    }

    //弹出奖品对应的对话框
    private void showPrize(RewardItem prize) {
        // The manager that holds this fragment, so the prize dialogs are added beside it.
        FragmentManager fm = getFragmentManager();
        // A prize of any other RewardItem type matches no branch and shows nothing.
        if (prize instanceof FreeCouponItem) {
            AwardCouponDialog.show(fm, (FreeCouponItem) prize);
        } else if (prize instanceof NoAdItem) {
            AwardNoAdDialog.show(getContext(), fm, (NoAdItem) prize);
        } else if (prize instanceof AppPromotionItem) {
            AwardMoreAppDialog.show(getContext(), fm, (AppPromotionItem) prize);
        } else if (prize instanceof ThankYouItem) {
            AwardNativeAdDialog.show(fm, (ThankYouItem) prize);
        }
    }
}
