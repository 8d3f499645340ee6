/*
 * Groups app promotion items under one reward entry that has its own icon, title and chance.
 * addItem appends in call order, and getItems returns the stored list itself rather than a copy.
 */
package com.lordavia.common.reward.item;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐应用组: 没有其他奖品中奖时, 从组里随机给出一个应用
 */
public class AppGroupItem extends RewardItem {

    private final List<AppPromotionItem> items = new ArrayList<>();

    public AppGroupItem(int iconResId, int titleResId, int chance) {
        super(iconResId, titleResId, chance);
    }

    public void addItem(AppPromotionItem item) {
        items.add(item);
    }

    public List<AppPromotionItem> getItems() {
        return items;
    }
}
