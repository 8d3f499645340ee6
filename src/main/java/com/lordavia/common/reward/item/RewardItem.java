/*
 * Base reward entry whose title and chance are fixed at construction. The icon id is protected and
 * not final, so subclasses can replace it.
 */
package com.lordavia.common.reward.item;

import android.content.Context;

/**
 * 抽奖奖品: 图标、标题和几率 (chance 为 N 时中奖几率为 1/N, 0 表示不参与抽取)
 */
public class RewardItem {

    protected int iconResId;
    private final int titleResId;
    private final int chance;

    public RewardItem(int iconResId, int titleResId, int chance) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.chance = chance;
    }

    /**
     * The title is looked up on each call, so it follows the resources of the given Context.
     */
    public String getTitle(Context context) {
        return context.getString(titleResId);
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getChance() {
        return chance;
    }
}
