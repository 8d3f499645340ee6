/*
 * Reward entry known only by its type; it adds nothing to RewardItem.
 */
package com.lordavia.common.reward.item;

/**
 * 谢谢参与: 中奖时展示一个原生广告
 */
public class ThankYouItem extends RewardItem {

    public ThankYouItem(int iconResId, int titleResId, int chance) {
        super(iconResId, titleResId, chance);
    }
}
