/*
 * Holds the live course detail response as a data object whose private fields are read through
 * getters only, with no setters.
 */
package evsaVan.wxzhibo.bean;

/**
 * 直播详情 (live/detail): status 0 预告, 1 直播中, 2 已结束; buy_status and apply_status 1 when this
 * user has bought or booked it; price "0.00" is free.
 */
public class WxZhiBoDetailBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;
        private String title;
        private int status;
        /**
         * These are ints, so a value that is never set is 0, the same as not bought or not booked.
         */
        private int buy_status;
        private int apply_status;
        /**
         * price is text, so a free check compares it with the string "0.00"; "0" or "0.0" would
         * not match. originalPrice is text as well.
         */
        private String price;
        private String originalPrice;
        private String cover;
        /**
         * The class keeps three stream addresses side by side and doesn't choose among them.
         */
        private String video_url;
        private String pull_url;
        private String record_url;
        /**
         * begin_time is kept as text; nothing here parses it or applies a time zone.
         */
        private String begin_time;
        private String agent_name;
        private String teacher_intro;
        private String teacher_avatar;
        private String teacher_truename;
        private String content;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getStatus() {
            return status;
        }

        public int getBuy_status() {
            return buy_status;
        }

        public int getApply_status() {
            return apply_status;
        }

        public String getPrice() {
            return price;
        }

        public String getOriginalPrice() {
            return originalPrice;
        }

        public String getCover() {
            return cover;
        }

        public String getVideo_url() {
            return video_url;
        }

        public String getPull_url() {
            return pull_url;
        }

        public String getRecord_url() {
            return record_url;
        }

        public String getBegin_time() {
            return begin_time;
        }

        public String getAgent_name() {
            return agent_name;
        }

        public String getTeacher_intro() {
            return teacher_intro;
        }

        public String getTeacher_avatar() {
            return teacher_avatar;
        }

        public String getTeacher_truename() {
            return teacher_truename;
        }

        public String getContent() {
            return content;
        }
    }
}
