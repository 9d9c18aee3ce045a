package com.huawei.hms.mlsdk.textembedding;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * multi-language text embedding configuration information class
 *
 */
@SuppressWarnings({"unused", "WeakerAccess", "FieldCanBeLocal"})
public final class MLTextEmbeddingSetting {
    /**
     * language code information, "zh" represents Chinese, and "en" represents English
     */
    public static final String LANGUAGE_ZH = "zh";
    public static final String LANGUAGE_EN = "en";

    public final String language;

    // Instances are created through the Factory only
    private MLTextEmbeddingSetting(String language) {
        // The language is stored as given, so a null or unknown code set on the Factory passes
        // through unchecked.
        this.language = language;
    }

    /**
     * Obtains the parameter used to set the language.
     *
     * @return String
     */
    @SuppressWarnings("WeakerAccess")
    public final String getLanguage() {
        return language;
    }

    /**
     * factory
     *
     */
    @SuppressWarnings("unused")
    public static final class Factory {

        /**
         * Defaults to Chinese when setLanguage is never called.
         */
        public String language = MLTextEmbeddingSetting.LANGUAGE_ZH;

        /**
         * Set the language code
         *
         * @param language Language code, "zh" represents Chinese, and "en" represents English
         * @return MLTextEmbeddingSetting.Factory
         */
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Factory setLanguage(String language) {
            this.language = language;
            // Returns this so calls can be chained before create().
            return this;
        }

        /**
         * Create MLTextEmbeddingSetting.
         *
         * @return MLTextEmbeddingSetting
         */
        @SuppressWarnings({"unused", "WeakerAccess"})
        public MLTextEmbeddingSetting create() {
            return new MLTextEmbeddingSetting(language);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MLTextEmbeddingSetting)) {
            return false;
        }
        MLTextEmbeddingSetting objSetting = (MLTextEmbeddingSetting) obj;
        // Equality rests on language alone, and TextUtils.equals treats two null languages as
        // equal.
        return TextUtils.equals(objSetting.language, this.language);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal settings give equal hashes;
        // a null language hashes without error.
        return Arrays.hashCode(new Object[] {language});
    }
}
