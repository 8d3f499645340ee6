/*
 * Reward entry that also carries a duration, which stays 0 until setDuration is called.
 */
package com.lordavia.common.reward.item;

/**
 * 免广告: 中奖时免广告时间延长 duration 毫秒
 */
public class NoAdItem extends RewardItem {

    private long duration;

    public NoAdItem(int iconResId, int titleResId, int chance) {
        super(iconResId, titleResId, chance);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
