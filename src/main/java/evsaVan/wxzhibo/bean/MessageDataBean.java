/*
 * Holds a chat response: a list of entries, each with the sender's nickname and the message
 * content, read through getters only.
 */
package evsaVan.wxzhibo.bean;

import java.util.List;

/**
 * 聊天记录 (live/getChatInfo): the course's messages, oldest first.
 */
public class MessageDataBean {
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String nickname;
        private String content;

        public String getNickname() {
            return nickname;
        }

        public String getContent() {
            return content;
        }
    }
}
