package com.alrovik.karthusorianna;

import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;

/**
 * Each constant captures its title string once, when the enum is first loaded, so
 * ElectronicMusicPadsApp.getAppContext() must already return a live application by then, and a later locale
 * change does not update the title.
 */
public class BillingItems {
    public enum Product {
        REMOVE_AD("function_application_remove_ad", "KEY_IS_BUY_REMOVE_AD", ElectronicMusicPadsApp.getAppContext().getResources().getString(R.string.remove_ad_forever)),
        REMOVE_LOGO("function_application_remove_logo", "KEY_IS_BUY_REMOVE_LOGO", ElectronicMusicPadsApp.getAppContext().getResources().getString(R.string.remove_logo));

        private String featureKey;
        private String purchaseKey;
        private String title;

        /**
         * The first argument is stored as the feature key, the second as the purchase key used to
         * record that the item was bought.
         */
        Product(String key, String purchaseKey, String title) {
            this.featureKey = key;
            this.purchaseKey = purchaseKey;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getFeatureKey() {
            return featureKey;
        }

        public String getPurchaseKey() {
            return purchaseKey;
        }
    }
}
