// Stand-in for the recorder library's data listener (see RecordConfig): the recorded samples (16-bit
// little-endian PCM, channels interleaved), as they come, on the recording thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

public interface RecordDataListener {
    void onData(byte[] data);
}
