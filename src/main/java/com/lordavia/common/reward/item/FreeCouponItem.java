/*
 * Reward entry known only by its type; it adds no fields or methods to RewardItem.
 */
package com.lordavia.common.reward.item;

/**
 * 免费优惠券: 中奖时生成一个优惠码
 */
public class FreeCouponItem extends RewardItem {

    public FreeCouponItem(int iconResId, int titleResId, int chance) {
        super(iconResId, titleResId, chance);
    }
}
