// Stand-in for the recorder library's state listener in its short-named form (see
// listener/RecordStateListener, which it is).
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.d;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.b;

public interface e {
    void a(b.j state);

    void a(String error);
}
