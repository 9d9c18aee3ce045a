package selectVideo;

/**
 * These values are passed in as the type argument of SelectMedia.
 */
public class SelectMediaType {
    //图片+视频
    public static final int TYPE_ALL = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int ONLY_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int ONLY_VIDEO = 4;

    public static int getMediaType(int type) {
        // Returns 1 to 4 unchanged; TYPE_ALL and any unknown value give TYPE_ALL.
        switch (type) {
            case SelectMediaType.TYPE_IMAGE://图片
                return TYPE_IMAGE;
            case SelectMediaType.ONLY_IMAGE://单独拍照
                return ONLY_IMAGE;
            case SelectMediaType.TYPE_VIDEO://视频
                return TYPE_VIDEO;
            case SelectMediaType.ONLY_VIDEO://单独录视频
                return ONLY_VIDEO;

        }
        return TYPE_ALL;
    }
}
