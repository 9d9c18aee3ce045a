package payPakage.wxH5Play;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 微信H5支付: loads the order's payUrl (mweb_url); the page hands the payment to WeChat through a
 * weixin:// link, which this screen opens in the WeChat app.
 */
public class WXH5PlayActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        // Scripts and DOM storage in the loaded page work only with these two settings turned on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    try {
                        // If no installed app takes the link, startActivity throws, and the catch
                        // shows a toast instead of crashing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(WXH5PlayActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });
        String payUrl = getIntent().getStringExtra("payUrl");
        // With no payUrl the screen stays blank.
        if (payUrl != null) {
            webView.loadUrl(payUrl);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Frees the WebView's resources when the screen closes.
            webView.destroy();
        }
        super.onDestroy();
    }
}
