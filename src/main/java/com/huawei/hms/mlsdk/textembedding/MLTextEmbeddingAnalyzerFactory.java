package com.huawei.hms.mlsdk.textembedding;

/**
 * multi-language text embedding engine factory class
 *
 */
@SuppressWarnings("unused")
public final class MLTextEmbeddingAnalyzerFactory {

    /**
     * Get an instance of the MLTextEmbeddingAnalyzerFactory.
     *
     * @return MLTextEmbeddingAnalyzerFactory
     */
    @SuppressWarnings({"deprecation", "WeakerAccess"})
    public static MLTextEmbeddingAnalyzerFactory getInstance() {
        // Each call builds a new factory; nothing is cached, so callers can keep or drop the
        // instance freely.
        return new MLTextEmbeddingAnalyzerFactory();
    }

    /**
     * Get instance of the MLTextEmbeddingAnalyzer.
     *
     * @param setting This parameter is used to set the engine configuration information.
     * @return MLTextEmbeddingAnalyzer
     */
    @SuppressWarnings({"deprecation", "WeakerAccess", "unused"})
    public MLTextEmbeddingAnalyzer getMLTextEmbeddingAnalyzer(MLTextEmbeddingSetting setting) {
        // The setting is handed to MLTextEmbeddingAnalyzer.create as received.
        return MLTextEmbeddingAnalyzer.create(setting);
    }
}
