package payPakage.aliPayPing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果: PayTask.pay answers "resultStatus={9000};memo={...};result={...}"; 9000 is paid,
 * 8000 is being processed, 6001 is cancelled, anything else failed. A value may itself hold ';' or
 * '}' (result is JSON), so each one runs up to the "};" that starts the next key.
 */
public class QReaderAliPayResult {
    private static final Pattern FIELD =
            Pattern.compile("(resultStatus|result|memo)=\\{(.*?)\\}(?=;(?:resultStatus|result|memo)=\\{|$)", Pattern.DOTALL);
    private String resultStatus;
    private String result;
    private String memo;

    public QReaderAliPayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher m = FIELD.matcher(rawResult);
        while (m.find()) {
            if ("resultStatus".equals(m.group(1))) {
                resultStatus = m.group(2);
            } else if ("result".equals(m.group(1))) {
                result = m.group(2);
            } else {
                memo = m.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
