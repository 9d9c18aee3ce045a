/*
 * Holds the endpoint strings used by the HTTP helpers, each built by joining a scheme prefix, a
 * host and a path, plus a shared playback position and a default page size.
 */
package base.httputils;

/**
 * 功能描述：常量
 */

public class Constant {
    private static final String ahj_Url = "api.service.example";//正式

    private static final String ahj_Net = "https://";
    private static final String ahj_Ws = "wss://";
    /**
     * Ends with a slash so that a relative path such as getchatmessage can be appended directly.
     */
    public static final String ahj_BaseUrl = ahj_Net+ahj_Url+"/";

    /**
     * Uses the secure WebSocket scheme instead of HTTPS, and no trailing slash is added.
     */
    public static final String jychatAdress = ahj_Ws+"chat.service-test.example";

    public static final String getchatmessage = "platform/v1/live/getchatmessage";

    //发送消息
    public static final String sendchatmessage = "platform/v1/live/sendchatmessage";

    //正式服务器
    private static final String JYUrl ="live-api.service.example";

    /**
     * Every wx endpoint below is this base plus a path, so changing the host here moves all of
     * them together.
     */
    private static final String wxBaseUrl =ahj_Net+JYUrl+"/";

    /**
     * Public alias of the same base string.
     */
    public static final String WXBaseUrl = wxBaseUrl;

    /**
     * Built from the scheme and its own host literal, not from ahj_BaseUrl or wxBaseUrl.
     */
    public static final String fileuoload=ahj_Net+"api.service.example/basics/v1/file";

    //直播详情
    public static final String wxLiveDetail = wxBaseUrl +"v1/live/detail";

    //直播报名
    public static final String wxLiveapplyDetail = wxBaseUrl +"v1/live/apply";

    public static final String wxtokenChange = wxBaseUrl +"v1/live/getChatInfo";

    //支付检查
    public static final String wxpayCheck = wxBaseUrl +"v1/pay/check";

    //订单添加与取消
    public static final String wxpaycreate = wxBaseUrl +"v1/pay/create";

    //支付
    public static final String wxpayPayment = wxBaseUrl +"v1/pay/payment";

    //观看列表
    public static final String wxliveviewe= wxBaseUrl +"v1/live/view";

    //保存直播聊天
    public static final String saveChange= wxBaseUrl +"v1/live/saveLiveChat";

    //当前播放进度状态
    public static int playPosition = -1;

    //  默认分页一页加载条数
    public static final String PAGE_SIZE ="10";

}
