/*
 * Download listener: finished file, failure message and progress updates.
 */
package base.httputils;

import com.lzy.okgo.model.Progress;

import java.io.File;

public interface OnDownloadCallBack {

    public void success(File file);

    public void failed(String msg);

    public void progress(Progress progress);
}
