/*
 * Holds attribute id arrays for several custom view attribute sets, each paired with index
 * constants that give one attribute's position in that array. LordaViaBannerAdView passes its
 * array to obtainStyledAttributes and reads values from the returned TypedArray at these indices.
 */
package com.lordavia.ad;

/**
 * styleable 属性 id 数组及各属性在数组中的下标
 */
public final class AdAttrIds {
    public static final class Styleables {
        public static final int[] AdsAttrs = new int[]{2130772009, 2130772010, 2130772011};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * The index constants below are not in array order: circleCrop reads slot 2 and
         * imageAspectRatioAdjust reads slot 0.
         */
        public static final int[] LoadingImageView = new int[]{2130772202, 2130772203, 2130772204};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public final static int[] LordaViaBannerAdView =  new int[]{2130772229, 2130772230};
        public static final int LordaViaBannerAdView_adMobSize = 0;
        public static final int LordaViaBannerAdView_adUnitId = 1;
        public static final int[] SignInButton = new int[]{2130772253, 2130772254, 2130772255};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
