// Stand-in for the recorder library's result listener in its short-named form (see
// listener/RecordResultListener, which it is).
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.d;

import java.io.File;

public interface c {
    void a(File file, long duration);
}
