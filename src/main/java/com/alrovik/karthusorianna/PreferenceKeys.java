/*
 * Names the preference keys the app uses for default values, whether the user has rated the app,
 * the remaining count of uses without a rating, and page-switch ads.
 */
package com.alrovik.karthusorianna;

public class PreferenceKeys {
    public static String  defaultKey = "PRE_DEFAULT";//默认key
    public static String commentedKey = "KEY_IS_COMMENTED";//评价了没有
    public static String  remainNoCommentCountKey = "KEY_REMAIN_NO_COMMENT_COUNT";//不评价可用时间剩余次数
    public static String  showPageSwitchAdKey = "KEY_SHOW_PAGE_SWITCH_AD";//显示翻页广告
}
