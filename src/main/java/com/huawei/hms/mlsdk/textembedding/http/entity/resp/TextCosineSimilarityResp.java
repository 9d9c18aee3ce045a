/*
 * Response subclass that holds a single Float payload next to the inherited retCode and retMsg.
 */
package com.huawei.hms.mlsdk.textembedding.http.entity.resp;

import com.huawei.hms.mlsdk.textembedding.http.entity.Response;

/**
 * Data returned by each server
 *
 */
public class TextCosineSimilarityResp extends Response {
    public Float data;

    public TextCosineSimilarityResp() {
    }

    public TextCosineSimilarityResp(String retMsg, String retCode) {
        super(retMsg, retCode);
    }

    public Float getData() {
        return data;
    }

    /**
     * Takes a primitive float that is boxed when stored, so data can be null only before it is
     * first set.
     */
    public void setData(float data) {
        this.data = data;
    }
}
