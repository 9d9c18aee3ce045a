/*
 * Response subclass that holds a DictionaryVersionVo payload next to the inherited retCode and
 * retMsg.
 */
package com.huawei.hms.mlsdk.textembedding.http.entity.resp;

import com.huawei.hms.mlsdk.textembedding.http.entity.Response;

/**
 * Data returned by each server
 *
 */
public class DictionaryVersionInformationResp extends Response {

    public DictionaryVersionVo data;

    public DictionaryVersionInformationResp() {
    }

    /**
     * Arguments go to Response as message first, then code, the same order as its two-argument
     * constructor.
     */
    public DictionaryVersionInformationResp(String retMsg, String retCode) {
        super(retMsg, retCode);
    }

    public DictionaryVersionVo getData() {
        return data;
    }

    public void setData(DictionaryVersionVo data) {
        this.data = data;
    }
}
