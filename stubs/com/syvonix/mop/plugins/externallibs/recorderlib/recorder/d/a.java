// Stand-in for the recorder library's data listener in its short-named form (see
// listener/RecordDataListener, which it is).
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.d;

public interface a {
    void a(byte[] data);
}
