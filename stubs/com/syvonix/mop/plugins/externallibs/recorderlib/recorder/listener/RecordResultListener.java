// Stand-in for the recorder library's result listener (see RecordConfig): the finished file and
// the length of its audio in milliseconds, on the main thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    void onResult(File result, long duration);
}
