package payPakage.aliPayPing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果: PayTask.pay answers "resultStatus={9000};memo={...};result={...}"; 9000 is paid,
 * 8000 is being processed, 6001 is cancelled, anything else failed.
 */
public class QReaderAliPayResult {
    private static final Pattern STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");
    private String resultStatus;

    public QReaderAliPayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher m = STATUS.matcher(rawResult);
        if (m.find()) {
            resultStatus = m.group(1);
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
