package evsaVan.wxzhibo.bean;

/**
 * 在线人数 (live/view): how many users have come to the course.
 */
public class ZaiXianRenShuBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int count_user;

        public int getCount_user() {
            return count_user;
        }
    }
}
