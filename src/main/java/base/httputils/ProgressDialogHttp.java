package base.httputils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHttp {

    /**
     * One dialog is shared by all screens; it stays bound to the first Context until dismissed or
     * cancelled.
     */
    private static ProgressDialog m_progressBar = null;

    public static void showProgressDialog(Context ctx) {
        // 单例方式创建对象
        if (m_progressBar == null) {
            synchronized (ProgressDialogHttp.class) {
                if (m_progressBar == null) {
                    m_progressBar = new ProgressDialog(ctx);
                    m_progressBar.setTitle("请稍等...");
                    m_progressBar.setMessage("获取数据中...");
                    // Cancelable, so the user can close it; cancelling clears the field like
                    // disMissDialog, so the next show call builds a dialog for its own Context.
                    m_progressBar.setCancelable(true);
                    m_progressBar.setOnCancelListener(dialog -> {
                        if (m_progressBar == dialog) {
                            m_progressBar = null;
                        }
                    });
                    m_progressBar.show();
                }
            }
        }
        if (m_progressBar != null && !m_progressBar.isShowing()) {
            m_progressBar.show();
        }

    }

    public static void disMissDialog() {
        if (m_progressBar != null) {
            m_progressBar.dismiss();
            // Clearing the field makes the next show call build a dialog for its own Context.
            m_progressBar = null;
        }
    }
}
