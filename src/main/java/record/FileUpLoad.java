/*
 * Holds a file upload response: code and msg, plus a list of entries that each carry a fileName,
 * realFileName, fileUrl and fileType.
 */
package record;

import java.util.List;

/**
 * 功能描述：文件上传的返回
 */
public class FileUpLoad {
    private int code;
    private String msg;
    /**
     * Nothing here turns a null list into an empty one, so check data before iterating over it.
     */
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String fileName;
        private String fileUrl;
        private String realFileName;
        private String fileType;

        public String getFileName() {
            return fileName;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public String getRealFileName() {
            return realFileName;
        }

        public String getFileType() {
            return fileType;
        }
    }
}
