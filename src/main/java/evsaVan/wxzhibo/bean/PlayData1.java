package evsaVan.wxzhibo.bean;

/**
 * 支付 (pay/check, pay/create, pay/payment with WeChat): the order number each step hands on, and
 * the WeChat H5 page that pays the order.
 */
public class PlayData1 {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String order_no;
        private String ordeNo;
        private String mweb_url;

        public String getOrder_no() {
            return order_no;
        }

        public String getOrdeNo() {
            return ordeNo;
        }

        public String getMweb_url() {
            return mweb_url;
        }
    }
}
