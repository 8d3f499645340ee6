/*
 * Adds a name id, a description id and a package name to a reward entry, each filled in later by
 * its setter. The ids are turned into text against a Context only when they are read.
 */
package com.lordavia.common.reward.item;

import android.content.Context;

/**
 * 推荐应用: 名称、描述、图标和在应用商店打开的包名
 */
public class AppPromotionItem extends RewardItem {

    private int nameResId;
    private int descriptionResId;
    private String packageName;

    public AppPromotionItem(int iconResId, int titleResId, int chance) {
        super(iconResId, titleResId, chance);
    }

    public void setName(int nameResId) {
        this.nameResId = nameResId;
    }

    public void setDescription(int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }

    /**
     * Overwrites the icon id that the constructor passed up, through RewardItem's protected field,
     * so getIconResId reports the new one.
     */
    public void setIcon(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * An id that was never set stays 0, which names no resource, so getString would throw.
     */
    public String getName(Context context) {
        return context.getString(nameResId);
    }

    public String getDescription(Context context) {
        return context.getString(descriptionResId);
    }

    /**
     * The package name, which StoreUtils.openStoreApp opens in the store.
     */
    public String getUrl() {
        return packageName;
    }
}
