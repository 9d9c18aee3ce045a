/*
 * Runs text-embedding queries against a remote service: sentence and word vectors, a batch of word
 * vectors, cosine similarities, top similar words and the vocabulary version. Each public analyse
 * method returns a Task whose background Callable builds a request carrying the language from
 * setting and then follows the same sequence. It asks the shared HttpManager's prepareUrls for an
 * early result; otherwise it tries each of its https URLs until one answers 200, and turns any
 * failure into a response object with a retCode. A retCode other than "0" becomes an
 * MLTextEmbeddingException; otherwise the response data is returned, reshaped for the batch and
 * version calls.
 */
package com.huawei.hms.mlsdk.textembedding;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.textembedding.http.entity.RequstBody;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.Sentence2VectorReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.SentenceCosineSimilarityReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.Word2VectorBatchReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.Word2VectorReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.WordCosineSimilarityReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.req.WordTopKSimilarityReq;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.DictionaryVersionInformationResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.DictionaryVersionVo;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.Text2VectorResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.TextCosineSimilarityResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.Word2VectorBatchResp;
import com.huawei.hms.mlsdk.textembedding.http.entity.resp.WordTopKSimilarityResp;
import com.huawei.hms.network.httpclient.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class MLTextEmbeddingAnalyzer {
    /**
     * Read inside every background call rather than when an analyse method is invoked, so
     * reassigning this public field before a Task runs changes the setting, and so the language,
     * that Task sends.
     */
    public MLTextEmbeddingSetting setting;

    /**
     * Stores the setting as given; a null setting is accepted here and only fails later, inside
     * the background call that reads its language.
     */
    public MLTextEmbeddingAnalyzer(MLTextEmbeddingSetting setting) {
        this.setting = setting;
    }

    /**
     * Static factory equivalent to the constructor: it returns a new analyzer on every call, and
     * the class-level lock only serialises that construction.
     */
    public static synchronized MLTextEmbeddingAnalyzer create(MLTextEmbeddingSetting setting) {
        return new MLTextEmbeddingAnalyzer(setting);
    }

    /**
     * Copies version number, dictionary dimension and dictionary size from the response's data
     * block into a new MLVocabularyVersion; both success returns of getVocabularyVersion go
     * through here.
     */
    public final MLVocabularyVersion toVocabularyVersion(DictionaryVersionInformationResp versionInformationResp) {
        MLVocabularyVersion version = new MLVocabularyVersion();
        DictionaryVersionVo data = versionInformationResp.getData();
        // When the response has no data block, the version object is still returned, holding
        // whatever values its constructor leaves, instead of failing.
        if (data != null) {
            version.setVersionNo(data.getVersionNo());
            version.setDictionaryDimension(data.getDictionaryDimension());
            version.setDictionarySize(data.getDictionarySize());
        }
        return version;
    }

    /**
     * Returns a Task resolving to the embedding of one sentence; all network I/O runs in the
     * Callable on a background thread, and an MLTextEmbeddingException thrown there is what fails
     * the Task.
     */
    public Task<Float[]> analyseSentenceVector(final String sentence) {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "analyseSentenceVector begin");
        return Tasks.callInBackground(new Callable<Float[]>() {
            @Override
            public Float[] call() throws Exception {
                // The request is built inside call(), so the language is read from the setting
                // when the background work starts, not when this method was called.
                Sentence2VectorReq req = new Sentence2VectorReq();
                req.setSentence(sentence);
                req.setLanguage(setting.getLanguage());

                // A single shared HttpManager serves every analyzer and every call. Its URL list
                // and API are the same for all requests.
                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                // A non-null result from prepareUrls replaces the whole network loop: that object
                // goes straight to the retCode check at the end, so its retCode alone decides
                // between returning its data and throwing.
                Text2VectorResp vectorResp = httpManager.prepareUrls(Text2VectorResp.class);
                if (vectorResp == null) {
                    Response response = null;
                    boolean received = false;
                    // URLs are tried in list order and the first 200 ends the loop. A non-200
                    // answer does not stop it; it is only remembered in response, so after the
                    // loop response holds the last answer any URL returned. With an empty list the
                    // loop does nothing and response stays null.
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            // The endpoint path is appended directly to each base URL, so each
                            // entry of httpsUrls must end with a slash to form a valid path;
                            // headers are rebuilt for every attempt.
                            response = httpManager.api
                                .sentenceToVector(url + "v1/nlp/sentence2Vector", httpManager.buildHeaders(), req).execute();
                            // Only status 200 counts as success; any other code, including other
                            // 2xx codes, moves on to the next URL.
                            if (response != null && response.getCode() == 200) {
                                vectorResp = (Text2VectorResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            // The next URL is then tried. Because the assignment never happened,
                            // response keeps the answer from an earlier URL, if any. Example: with
                            // two URLs, a 503 from the first and an IOException from the second
                            // leave response holding the 503.
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseSentenceVector IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        // A null response here means no URL ever returned an answer, either
                        // because every attempt threw or because httpsUrls was empty.
                        if (response != null) {
                            // The code returned by logAndGetCode is compared with 401; only a 401
                            // that carries an error body gets that body parsed, and every other
                            // code goes straight to the generic failure below.
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseSentenceVector failed. Error:"), "MLTE_SDK_HttpManager")
                                == 401 && response.getErrorBody() != null) {
                                // The 401 error body is parsed into the same response type as a
                                // normal answer, so the service's own retCode can be reported
                                // instead of a bare HTTP status.
                                vectorResp = httpManager.parseResponse(Text2VectorResp.class, response.getErrorBody());
                                if (vectorResp != null) {
                                    // Comparing as "0".equals(code) makes a null retCode count as
                                    // a failure too.
                                    if (!"0".equals(vectorResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper.createBuilder("Tasks call analyseSentenceVector error:")
                                                .append(vectorResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(vectorResp.getRetCode()),
                                            NetworkHelper.toErrorCode(vectorResp.getRetCode()));
                                    }
                                    // A 401 whose body still reports retCode "0" is treated as
                                    // success and its data returned.
                                    return vectorResp.getData();
                                }
                            }
                            // Reached when the last answer was not a 401, had no error body, or
                            // its body did not parse. The HTTP status is mapped by toHttpErrorCode
                            // into the retCode of a synthetic failure response. Example: a final
                            // 500 gives retCode toHttpErrorCode(500), which the check below turns
                            // into an exception.
                            vectorResp = new Text2VectorResp("analyseSentenceVector failed.",
                                HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            // No answer at all is reported with the fixed retCode "-999", which
                            // the check below turns into an exception.
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseSentenceVector failed. Error:-999");
                            vectorResp = new Text2VectorResp("analyseSentenceVector failed.", "-999");
                        }
                    }
                }
                // Common exit check for every path that reaches it: a prepareUrls result, a 200
                // body or a synthetic failure. Any retCode other than "0" is logged and mapped
                // through NetworkHelper into the exception's message and error code.
                if (!"0".equals(vectorResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call analyseSentenceVector error:")
                            .append(vectorResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(vectorResp.getRetCode()),
                        NetworkHelper.toErrorCode(vectorResp.getRetCode()));
                }
                // Returns the vector exactly as the response holds it; its length is whatever the
                // service sends.
                return vectorResp.getData();
            }
        });
    }

    /**
     * Returns a Task resolving to the service's cosine similarity of two sentences; it follows the
     * same prepareUrls, URL loop and retCode path as analyseSentenceVector, differing only in
     * request type, endpoint and response type.
     */
    public Task<Float> analyseSentencesSimilarity(final String firstSentence, final String secondSentence) {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "analyseSentencesSimilarity begin");
        return Tasks.callInBackground(new Callable() {
            @Override
            public Float call() throws Exception {
                SentenceCosineSimilarityReq req = new SentenceCosineSimilarityReq();
                req.setFirstSentence(firstSentence);
                req.setSecondSentence(secondSentence);
                req.setLanguage(setting.getLanguage());

                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                // TextCosineSimilarityResp is also used by analyseWordsSimilarity, so both
                // similarity calls ask prepareUrls for the same class and share its early result
                // shape.
                TextCosineSimilarityResp similarityResp = httpManager.prepareUrls(TextCosineSimilarityResp.class);
                if (similarityResp == null) {
                    Response response = null;
                    boolean received = false;
                    // Same rule as the other methods: stop at the first 200, otherwise keep the
                    // last answer that arrived for the error handling below.
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            response = httpManager.api
                                .sentenceCosineSimilarity(url + "v1/nlp/sentenceCosineSimilarity",
                                    httpManager.buildHeaders(), req).execute();
                            if (response != null && response.getCode() == 200) {
                                similarityResp = (TextCosineSimilarityResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseSentencesSimilarity IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        if (response != null) {
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseSentencesSimilarity failed. Error:"),
                                "MLTE_SDK_HttpManager") == 401 && response.getErrorBody() != null) {
                                similarityResp = httpManager
                                    .parseResponse(TextCosineSimilarityResp.class, response.getErrorBody());
                                if (similarityResp != null) {
                                    if (!"0".equals(similarityResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper
                                                .createBuilder("Tasks call analyseSentencesSimilarity error:")
                                                .append(similarityResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(similarityResp.getRetCode()),
                                            NetworkHelper.toErrorCode(similarityResp.getRetCode()));
                                    }
                                    return similarityResp.getData();
                                }
                            }
                            // Example: if every URL answers 404, response holds the last 404,
                            // which is not 401, so the Task fails with the code derived from
                            // toHttpErrorCode(404).
                            similarityResp = new TextCosineSimilarityResp("analyseSentencesSimilarity failed.",
                                HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseSentencesSimilarity failed. Error:-999");
                            similarityResp = new TextCosineSimilarityResp("analyseSentencesSimilarity failed.", "-999");
                        }
                    }
                }
                if (!"0".equals(similarityResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call analyseSentencesSimilarity error:")
                            .append(similarityResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(similarityResp.getRetCode()),
                        NetworkHelper.toErrorCode(similarityResp.getRetCode()));
                }
                // The similarity value is returned as the service sent it; no range check is made
                // on it here.
                return similarityResp.getData();
            }
        });
    }

    /**
     * Returns a Task resolving to the words the service lists as most similar to word; number is
     * passed to the service unchanged, with no local check for zero or negative values, and the
     * returned list is not trimmed to it.
     */
    public Task<List<String>> analyseSimilarWords(final String word, final int number) {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "analyseSimilarWords begin");
        return Tasks.callInBackground(new Callable() {
            @Override
            public List<String> call() throws Exception {
                WordTopKSimilarityReq req = new WordTopKSimilarityReq();
                req.setWord(word);
                req.setNumber(number);
                req.setLanguage(setting.getLanguage());

                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                // Within this class only this method asks prepareUrls for WordTopKSimilarityResp.
                WordTopKSimilarityResp similarityResp = httpManager.prepareUrls(WordTopKSimilarityResp.class);
                if (similarityResp == null) {
                    Response response = null;
                    boolean received = false;
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            response = httpManager.api
                                .wordTopKSimilarity(url + "v1/nlp/wordTopKSimilarity",
                                    httpManager.buildHeaders(), req).execute();
                            if (response != null && response.getCode() == 200) {
                                similarityResp = (WordTopKSimilarityResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseSimilarWords IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        if (response != null) {
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseSimilarWords failed. Error:"), "MLTE_SDK_HttpManager")
                                == 401 && response.getErrorBody() != null) {
                                similarityResp = httpManager
                                    .parseResponse(WordTopKSimilarityResp.class, response.getErrorBody());
                                if (similarityResp != null) {
                                    if (!"0".equals(similarityResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper.createBuilder("Tasks call analyseSimilarWords error:")
                                                .append(similarityResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(similarityResp.getRetCode()),
                                            NetworkHelper.toErrorCode(similarityResp.getRetCode()));
                                    }
                                    return similarityResp.getData();
                                }
                            }
                            // Example: a 401 whose error body fails to parse also lands here,
                            // giving a failure whose retCode is toHttpErrorCode(401).
                            similarityResp = new WordTopKSimilarityResp("analyseSimilarWords failed.",
                                HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseSimilarWords failed. Error:-999");
                            similarityResp = new WordTopKSimilarityResp("analyseSimilarWords failed.", "-999");
                        }
                    }
                }
                if (!"0".equals(similarityResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call analyseSimilarWords error:")
                            .append(similarityResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(similarityResp.getRetCode()),
                        NetworkHelper.toErrorCode(similarityResp.getRetCode()));
                }
                // The list is returned in the order the service gave it.
                return similarityResp.getData();
            }
        });
    }

    /**
     * Same flow as analyseSentenceVector, for one word against the word2Vector endpoint; it reuses
     * Text2VectorResp, so both vector calls share one response shape and the same error handling.
     */
    public Task<Float[]> analyseWordVector(final String word) {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "analyseWordVector begin");
        return Tasks.callInBackground(new Callable<Float[]>() {
            @Override
            public Float[] call() throws Exception {
                Word2VectorReq req = new Word2VectorReq();
                req.setWord(word);
                req.setLanguage(setting.getLanguage());

                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                // prepareUrls is asked for Text2VectorResp, the same class as the sentence vector
                // call.
                Text2VectorResp vectorResp = httpManager.prepareUrls(Text2VectorResp.class);
                if (vectorResp == null) {
                    Response response = null;
                    boolean received = false;
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            response = httpManager.api
                                .wordToVector(url + "v1/nlp/word2Vector", httpManager.buildHeaders(), req).execute();
                            if (response != null && response.getCode() == 200) {
                                vectorResp = (Text2VectorResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseWordVector IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        if (response != null) {
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseWordVector failed. Error:"), "MLTE_SDK_HttpManager")
                                == 401 && response.getErrorBody() != null) {
                                vectorResp = httpManager.parseResponse(Text2VectorResp.class, response.getErrorBody());
                                if (vectorResp != null) {
                                    if (!"0".equals(vectorResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper.createBuilder("Tasks call analyseWordVector error:")
                                                .append(vectorResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(vectorResp.getRetCode()),
                                            NetworkHelper.toErrorCode(vectorResp.getRetCode()));
                                    }
                                    return vectorResp.getData();
                                }
                            }
                            vectorResp = new Text2VectorResp("analyseWordVector failed.",
                                HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseWordVector failed. Error:-999");
                            vectorResp = new Text2VectorResp("analyseWordVector failed.", "-999");
                        }
                    }
                }
                if (!"0".equals(vectorResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call analyseWordVector error:")
                            .append(vectorResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(vectorResp.getRetCode()),
                        NetworkHelper.toErrorCode(vectorResp.getRetCode()));
                }
                return vectorResp.getData();
            }
        });
    }

    /**
     * Returns a Task resolving to a map from each input word to its vector, fetched in one
     * request. The map is keyed by position: the i-th vector returned is stored under the i-th
     * word of the list sent, so correct pairing relies on the service answering in request order.
     */
    public Task<Map<String, Float[]>> analyseWordVectorBatch(final Set<String> words) {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "analyseWordsVector begin");
        return Tasks.callInBackground(new Callable() {
            @Override
            public Map<String, Float[]> call() throws Exception {
                // The set is turned into a list once, and that same list is both sent and used for
                // keying, so the order sent and the order used to pair vectors always match,
                // whatever the set's own iteration order. A Set holds no duplicates, so every key
                // in the result is distinct.
                List<String> wordList = Arrays.asList(words.toArray(new String[0]));
                // Logs only counts, not the words themselves; the two counts match by
                // construction.
                SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer",
                    HttpLogHelper.createBuilder("words:")
                        .append(words.size())
                        .append("  wordList:")
                        .append(wordList.size())
                        .toString());
                Word2VectorBatchReq req = new Word2VectorBatchReq();
                // The request carries the whole list in one call, so one failure fails the Task
                // for every word.
                req.setWords(wordList);
                req.setLanguage(setting.getLanguage());

                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                Word2VectorBatchResp batchResp = httpManager.prepareUrls(Word2VectorBatchResp.class);
                if (batchResp == null) {
                    Response response = null;
                    boolean received = false;
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            response = httpManager.api
                                .wordToVectorBatch(url + "v1/nlp/word2VectorBatch",
                                    httpManager.buildHeaders(), req).execute();
                            if (response != null && response.getCode() == 200) {
                                batchResp = (Word2VectorBatchResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseWordsVector IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        if (response != null) {
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseWordsVector failed. Error:"), "MLTE_SDK_HttpManager")
                                == 401 && response.getErrorBody() != null) {
                                batchResp = httpManager
                                    .parseResponse(Word2VectorBatchResp.class, response.getErrorBody());
                                if (batchResp != null) {
                                    if (!"0".equals(batchResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper.createBuilder("Tasks call analyseWordsVector error:")
                                                .append(batchResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(batchResp.getRetCode()),
                                            NetworkHelper.toErrorCode(batchResp.getRetCode()));
                                    }
                                    // The 401 path reshapes its data the same way as the normal
                                    // exit below, so the caller gets a map whichever path
                                    // succeeds.
                                    Map<String, Float[]> wordVectorMap = new HashMap<>();
                                    List<List<Float>> res = batchResp.getData();
                                    // Loops over the returned vectors, not over the words, so the
                                    // map has one entry per vector returned; each List<Float> is
                                    // copied into a Float[].
                                    for (int i = 0; i < res.size(); i++) {
                                        wordVectorMap.put(wordList.get(i), res.get(i).toArray(new Float[0]));
                                    }
                                    return wordVectorMap;
                                }
                            }
                            batchResp = new Word2VectorBatchResp("analyseWordsVector failed.",
                                HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseWordsVector failed. Error:-999");
                            batchResp = new Word2VectorBatchResp("analyseWordsVector failed.", "-999");
                        }
                    }
                }
                if (!"0".equals(batchResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call analyseWordsVector error:")
                            .append(batchResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(batchResp.getRetCode()),
                        NetworkHelper.toErrorCode(batchResp.getRetCode()));
                }
                // A new HashMap is built on every call; its iteration order carries no meaning.
                Map<String, Float[]> wordVectorMap = new HashMap<>();
                List<List<Float>> res = batchResp.getData();
                // Example: words sent as [a, b] with data [[0.1, 0.2], [0.3, 0.4]] give a mapped
                // to [0.1, 0.2] and b mapped to [0.3, 0.4].
                for (int i = 0; i < res.size(); i++) {
                    wordVectorMap.put(wordList.get(i), res.get(i).toArray(new Float[0]));
                }
                return wordVectorMap;
            }
        });
    }

    /**
     * Cosine similarity of two words; identical in flow to analyseSentencesSimilarity, with the
     * word request type and the wordCosineSimilarity endpoint.
     */
    public Task<Float> analyseWordsSimilarity(final String firstWord, final String secondWord) {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "analyseWordsSimilarity begin");
        return Tasks.callInBackground(new Callable() {
            @Override
            public Float call() throws Exception {
                WordCosineSimilarityReq req = new WordCosineSimilarityReq();
                req.setFirstWord(firstWord);
                req.setSecondWord(secondWord);
                req.setLanguage(setting.getLanguage());

                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                // Shares TextCosineSimilarityResp with the sentence similarity call, so a
                // prepareUrls result of that class serves both.
                TextCosineSimilarityResp similarityResp = httpManager.prepareUrls(TextCosineSimilarityResp.class);
                if (similarityResp == null) {
                    Response response = null;
                    boolean received = false;
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            response = httpManager.api
                                .wordCosineSimilarity(url + "v1/nlp/wordCosineSimilarity",
                                    httpManager.buildHeaders(), req).execute();
                            if (response != null && response.getCode() == 200) {
                                similarityResp = (TextCosineSimilarityResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseWordsSimilarity IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        if (response != null) {
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseWordsSimilarity failed. Error:"),
                                "MLTE_SDK_HttpManager") == 401 && response.getErrorBody() != null) {
                                similarityResp = httpManager
                                    .parseResponse(TextCosineSimilarityResp.class, response.getErrorBody());
                                if (similarityResp != null) {
                                    if (!"0".equals(similarityResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper
                                                .createBuilder("Tasks call analyseWordsSimilarity error:")
                                                .append(similarityResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(similarityResp.getRetCode()),
                                            NetworkHelper.toErrorCode(similarityResp.getRetCode()));
                                    }
                                    return similarityResp.getData();
                                }
                            }
                            similarityResp = new TextCosineSimilarityResp("analyseWordsSimilarity failed.",
                                HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseWordsSimilarity failed. Error:-999");
                            similarityResp = new TextCosineSimilarityResp("analyseWordsSimilarity failed.", "-999");
                        }
                    }
                }
                if (!"0".equals(similarityResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call analyseWordsSimilarity error:")
                            .append(similarityResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(similarityResp.getRetCode()),
                        NetworkHelper.toErrorCode(similarityResp.getRetCode()));
                }
                // The value is returned as sent, with no range check.
                return similarityResp.getData();
            }
        });
    }

    /**
     * Returns a Task resolving to the dictionary version for the configured language; unlike the
     * other calls, its request body carries only the language.
     */
    public Task<MLVocabularyVersion> getVocabularyVersion() {
        SmartLog.i("MLTE_SDK_MLTextEmbeddingAnalyzer", "getVocabularyVersion begin");
        return Tasks.callInBackground(new Callable() {
            @Override
            public MLVocabularyVersion call() throws Exception {
                // RequstBody is the plain body type here, with the language as its only field set.
                RequstBody body = new RequstBody();
                body.setLanguage(setting.getLanguage());

                HttpManager httpManager = HttpManager.SingletonHolder.INSTANCE;
                DictionaryVersionInformationResp informationResp = httpManager
                    .prepareUrls(DictionaryVersionInformationResp.class);
                if (informationResp == null) {
                    Response response = null;
                    boolean received = false;
                    for (String url : httpManager.httpsUrls) {
                        try {
                            SmartLog.i("MLTE_SDK_HttpManager", "request start, url = " + url, false);
                            response = httpManager.api
                                .getDictionaryVersion(url + "v1/nlp/dictionaryVersionInformation",
                                    httpManager.buildHeaders(), body).execute();
                            if (response != null && response.getCode() == 200) {
                                informationResp = (DictionaryVersionInformationResp) response.getBody();
                                received = true;
                                break;
                            }
                        } catch (IOException io) {
                            // The log text names the dictionaryVersionInformation request rather
                            // than the public method, which matters when searching logs.
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseDictionaryVersionInformation IOException");
                        }
                    }
                    // Error handling only applies when no url answered with 200
                    if (!received) {
                        if (response != null) {
                            if (HttpLogHelper.logAndGetCode(response,
                                HttpLogHelper.createBuilder("analyseDictionaryVersionInformation failed. Error:"),
                                "MLTE_SDK_HttpManager") == 401 && response.getErrorBody() != null) {
                                informationResp = httpManager
                                    .parseResponse(DictionaryVersionInformationResp.class, response.getErrorBody());
                                if (informationResp != null) {
                                    if (!"0".equals(informationResp.getRetCode())) {
                                        SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                                            HttpLogHelper
                                                .createBuilder("Tasks call getVocabularyVersion error:")
                                                .append(informationResp.getRetCode())
                                                .toString());
                                        throw new MLTextEmbeddingException(
                                            NetworkHelper.getErrorMessage(informationResp.getRetCode()),
                                            NetworkHelper.toErrorCode(informationResp.getRetCode()));
                                    }
                                    // Converted through toVocabularyVersion so both success paths
                                    // hand the caller the same MLVocabularyVersion shape.
                                    return toVocabularyVersion(informationResp);
                                }
                            }
                            informationResp = new DictionaryVersionInformationResp(
                                "analyseDictionaryVersionInformation failed.", HttpManager.toHttpErrorCode(response.getCode()));
                        } else {
                            SmartLog.e("MLTE_SDK_HttpManager", "analyseDictionaryVersionInformation failed. Error:-999");
                            informationResp = new DictionaryVersionInformationResp(
                                "analyseDictionaryVersionInformation failed.", "-999");
                        }
                    }
                }
                if (!"0".equals(informationResp.getRetCode())) {
                    SmartLog.e("MLTE_SDK_MLTextEmbeddingAnalyzer",
                        HttpLogHelper.createBuilder("Tasks call getVocabularyVersion error:")
                            .append(informationResp.getRetCode())
                            .toString());
                    throw new MLTextEmbeddingException(
                        NetworkHelper.getErrorMessage(informationResp.getRetCode()),
                        NetworkHelper.toErrorCode(informationResp.getRetCode()));
                }
                // A success whose response has no data block still yields a version object, filled
                // by toVocabularyVersion with constructor defaults.
                return toVocabularyVersion(informationResp);
            }
        });
    }
}
