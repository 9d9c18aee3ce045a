/*
 * Declares the text embedding service calls that HttpManager turns into a RestClient proxy. Every
 * method is a POST whose full URL, header map and body are passed per call; the body is written as
 * JSON and the reply parsed by the Gson converters, and each method returns a Submit for its typed
 * response.
 */
package com.huawei.hms.mlsdk.textembedding;

import com.huawei.hms.mlsdk.textembedding.http.entity.RequstBody;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.Sentence2VectorReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.SentenceCosineSimilarityReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.Word2VectorBatchReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.Word2VectorReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.WordCosineSimilarityReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.WordTopKSimilarityReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.DictionaryVersionInformationResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.Text2VectorResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.TextCosineSimilarityResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.Word2VectorBatchResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.WordTopKSimilarityResp;
import com.huawei.hms.network.httpclient.Submit;
import com.huawei.hms.network.restclient.anno.Body;
import com.huawei.hms.network.restclient.anno.HeaderMap;
import com.huawei.hms.network.restclient.anno.POST;
import com.huawei.hms.network.restclient.anno.Url;

import java.util.Map;

/**
 * Network request API
 */
public interface TextEmbeddingApi {

    /**
     * Sentence embedding; the reply type is shared with wordToVector.
     */
    @POST()
    Submit<Text2VectorResp> sentenceToVector(@Url() String url, @HeaderMap() Map<String, String> headers,
                                            @Body() Sentence2VectorReq req);

    /**
     * Batched word embedding, with its own batch request and response types.
     */
    @POST()
    Submit<Word2VectorBatchResp> wordToVectorBatch(@Url() String url, @HeaderMap() Map<String, String> headers,
                                        @Body() Word2VectorBatchReq req);

    @POST()
    Submit<Text2VectorResp> wordToVector(@Url() String url, @HeaderMap() Map<String, String> headers,
                                         @Body() Word2VectorReq req);

    /**
     * Sentence and word similarity share TextCosineSimilarityResp and differ only in the request
     * type.
     */
    @POST()
    Submit<TextCosineSimilarityResp> sentenceCosineSimilarity(@Url() String url, @HeaderMap() Map<String, String> headers,
                                                         @Body() SentenceCosineSimilarityReq req);

    @POST()
    Submit<TextCosineSimilarityResp> wordCosineSimilarity(@Url() String url, @HeaderMap() Map<String, String> headers,
                                         @Body() WordCosineSimilarityReq req);

    /**
     * Uses its own request and response types, WordTopKSimilarityReq and WordTopKSimilarityResp.
     */
    @POST()
    Submit<WordTopKSimilarityResp> wordTopKSimilarity(@Url() String url, @HeaderMap() Map<String, String> headers,
                                        @Body() WordTopKSimilarityReq req);

    /**
     * Takes the base RequstBody type rather than a dedicated request class.
     */
    @POST()
    Submit<DictionaryVersionInformationResp> getDictionaryVersion(@Url() String url, @HeaderMap() Map<String, String> headers,
                                                                  @Body() RequstBody req);
}
