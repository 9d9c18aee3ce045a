/*
 * Plain holder for dictionary version details: three string fields with matching getters and
 * setters, no validation or derived values.
 */
package com.huawei.hms.mlsdk.textembedding;

/**
 * Represents the dictionary version.
 *
 */
@SuppressWarnings("unused")
public class MLVocabularyVersion {
    /**
     * Dictionary version No
     */
    public String versionNo;

    /**
     * Dictionary Dimension
     */
    public String dictionaryDimension;

    /**
     * Dictionary Size
     */
    public String dictionarySize;

    /**
     * Fields are public, so they can be read or written directly as well as through these
     * accessors.
     */
    @SuppressWarnings("unused")
    public String getVersionNo() {
        return versionNo;
    }

    @SuppressWarnings("unused")
    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    /**
     * Dimension and size are kept as text; nothing here parses them, so any string, null included,
     * passes through unchanged.
     */
    @SuppressWarnings("unused")
    public String getDictionaryDimension() {
        return dictionaryDimension;
    }

    @SuppressWarnings("unused")
    public void setDictionaryDimension(String dictionaryDimension) {
        this.dictionaryDimension = dictionaryDimension;
    }

    @SuppressWarnings("unused")
    public String getDictionarySize() {
        return dictionarySize;
    }

    @SuppressWarnings("unused")
    public void setDictionarySize(String dictionarySize) {
        this.dictionarySize = dictionarySize;
    }
}
