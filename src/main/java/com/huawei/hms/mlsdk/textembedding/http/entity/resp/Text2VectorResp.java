/*
 * Response subclass that holds a Float array payload next to the inherited retCode and retMsg.
 */
package com.huawei.hms.mlsdk.textembedding.http.entity.resp;

import com.huawei.hms.mlsdk.textembedding.http.entity.Response;

/**
 * Data returned by each server
 *
 */
public class Text2VectorResp extends Response {

    public Float[] data;

    public Text2VectorResp() {
    }

    public Text2VectorResp(String retMsg, String retCode) {
        super(retMsg, retCode);
    }

    /**
     * Both accessors copy the array, so later edits to a passed or returned array leave the stored
     * one unchanged.
     */
    public Float[] getData() {
        return data == null ? null : data.clone();
    }

    public void setData(Float[] data) {
        this.data = data == null ? null : data.clone();
    }
}
