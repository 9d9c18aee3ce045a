package evsaVan.wxzhibo.bean;

/**
 * 支付宝支付 (pay/payment with aliapp): the signed order string handed to PayTask.
 */
public class PlayDataAl1 {
    private String data;

    public String getData() {
        return data;
    }
}
