// Stand-in for the recorder library's recorder in its short-named form (the form an obfuscated copy
// of the library has; see RecordHelper, which does the work): f() = the recorder, a(listener) sets
// a listener, a(path, config) starts, d() stops; j = the states.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;

public final class b {
    public enum j { IDLE, RECORDING, PAUSE, STOP, FINISH }

    private static final b INSTANCE = new b();

    public static b f() {
        return INSTANCE;
    }

    private final RecordHelper helper = new RecordHelper();

    private b() {
    }

    public void a(final com.syvonix.mop.plugins.externallibs.recorderlib.recorder.d.a listener) {
        helper.setRecordDataListener(listener == null ? null : new RecordDataListener() {
            @Override
            public void onData(byte[] data) {
                listener.a(data);
            }
        });
    }

    public void a(final com.syvonix.mop.plugins.externallibs.recorderlib.recorder.d.e listener) {
        helper.setRecordStateListener(listener == null ? null : new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                listener.a(j.valueOf(state.name()));
            }

            @Override
            public void onError(String error) {
                listener.a(error);
            }
        });
    }

    public void a(final com.syvonix.mop.plugins.externallibs.recorderlib.recorder.d.c listener) {
        helper.setRecordResultListener(listener == null ? null : new RecordResultListener() {
            @Override
            public void onResult(File result, long duration) {
                listener.a(result, duration);
            }
        });
    }

    public void a(String filePath, a config) {
        helper.startRecord(filePath, config);
    }

    public void d() {
        helper.stopRecord();
    }
}
