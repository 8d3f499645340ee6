package com.lordavia.common.reward.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.reward.item.AppGroupItem;
import com.lordavia.common.reward.item.AppPromotionItem;
import com.lordavia.common.reward.item.FreeCouponItem;
import com.lordavia.common.reward.item.NoAdItem;
import com.lordavia.common.reward.item.RewardItem;

import java.util.List;
import java.util.Random;

/**
 * 抽奖管理: 按奖品列表抽奖, 并把优惠码和免广告到期时间存进偏好设置
 */
public class CouponManager {

    // The ad managers read the same key: ads stay away until this time (ms).
    private static final String KEY_NO_AD_EXPIRE = "KEY_NO_AD_EXPIRE";
    /**
     * A code is couponPrefix followed by CODE_LENGTH characters drawn from these 36.
     */
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int CODE_LENGTH = 8;

    private static CouponManager instance;

    private Context context;
    private String prefsName;
    private String couponKey;
    private String couponPrefix;
    private List<RewardItem> rewardItems;

    private CouponManager() {
    }

    /**
     * Lazily created; init must run before draw, or context and rewardItems are still null.
     */
    public static synchronized CouponManager getInstance() {
        if (instance == null) {
            instance = new CouponManager();
        }
        return instance;
    }

    /**
     * Keeps the given list itself, so later changes to it show up in draws.
     */
    public void init(Context context, String prefsName, String couponKey, String couponPrefix, List<RewardItem> rewardItems) {
        this.context = context;
        this.prefsName = prefsName;
        this.couponKey = couponKey;
        this.couponPrefix = couponPrefix;
        this.rewardItems = rewardItems;
    }

    /**
     * 抽奖: each item with chance N wins with a 1-in-N chance, tried in list order; when none wins,
     * the group of apps (chance 0) gives one of its apps at random. A coupon is stored under
     * couponKey, a no-ad prize extends KEY_NO_AD_EXPIRE by its duration.
     */
    public RewardItem draw(Random random) {
        RewardItem prize = null;
        AppGroupItem appGroup = null;
        // Order matters: earlier items get the first try, so later ones win less than 1/N overall.
        // With chances 10 then 5, the second wins 0.9 × 0.2 = 18% of draws.
        for (RewardItem item : rewardItems) {
            if (item.getChance() > 0) {
                // nextInt(N) == 0 happens with probability 1/N; N = 1 always wins.
                if (random.nextInt(item.getChance()) == 0) {
                    prize = item;
                    break;
                }
            } else if (item instanceof AppGroupItem) {
                // With several chance-0 groups, the last one in the list is used.
                appGroup = (AppGroupItem) item;
            }
        }
        if (prize == null) {
            // When nothing wins, the list must hold an AppGroupItem with apps, or this fails.
            List<AppPromotionItem> apps = appGroup.getItems();
            prize = apps.get(random.nextInt(apps.size()));
        }

        // apply writes in the background; the value is readable from prefs at once.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prize instanceof FreeCouponItem) {
            StringBuilder code = new StringBuilder(couponPrefix);
            for (int i = 0; i < CODE_LENGTH; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            // Overwrites any code stored earlier under couponKey.
            prefs.edit().putString(couponKey, code.toString()).apply();
        } else if (prize instanceof NoAdItem) {
            // 从现在或尚未到期的时间起延长
            long start = Math.max(System.currentTimeMillis(), prefs.getLong(KEY_NO_AD_EXPIRE, -1));
            // With 1 hour still left and a 24-hour duration, the new expiry is 25 hours from now;
            // the default -1 makes max pick the current time.
            prefs.edit().putLong(KEY_NO_AD_EXPIRE, start + ((NoAdItem) prize).getDuration()).apply();
        }
        return prize;
    }
}
