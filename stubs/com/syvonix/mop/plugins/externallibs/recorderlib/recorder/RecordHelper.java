// Stand-in for the recorder library that the applet plug-ins bundle (see RecordConfig): records
// from the microphone (android.media.AudioRecord) into a file, with pause and resume. One
// recording at a time; the state and result listeners are called on the main thread, the data
// listener on the recording thread. The duration is that of the audio written (paused time is
// not in it); a recording stops by itself at the config's recordTime.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;

public class RecordHelper {
    public enum RecordState { IDLE, RECORDING, PAUSE, STOP, FINISH }

    private static final RecordHelper INSTANCE = new RecordHelper();

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile RecordState state = RecordState.IDLE;
    private volatile RecordStateListener stateListener;
    private volatile RecordDataListener dataListener;
    private volatile RecordResultListener resultListener;
    private Recording recording;

    RecordHelper() {
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        dataListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public synchronized void startRecord(String filePath, RecordConfig config) {
        if (state != RecordState.IDLE && state != RecordState.FINISH) {
            notifyError("a recording is already running");
            return;
        }
        if (filePath == null) {
            notifyError("no file to record into");
            return;
        }
        recording = new Recording(new File(filePath), config);
        setState(RecordState.RECORDING);
        recording.start();
    }

    public synchronized void pauseRecord() {
        if (state != RecordState.RECORDING) {
            return;
        }
        recording.setPaused(true);
        setState(RecordState.PAUSE);
    }

    public synchronized void resumeRecord() {
        if (state != RecordState.PAUSE) {
            return;
        }
        recording.setPaused(false);
        setState(RecordState.RECORDING);
    }

    public synchronized void stopRecord() {
        if (state == RecordState.IDLE || state == RecordState.FINISH || state == RecordState.STOP) {
            return;
        }
        setState(RecordState.STOP);
        recording.finish();
    }

    private void setState(final RecordState newState) {
        state = newState;
        main.post(new Runnable() {
            @Override
            public void run() {
                RecordStateListener l = stateListener;
                if (l != null) {
                    l.onStateChange(newState);
                }
            }
        });
    }

    private void notifyError(final String error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                RecordStateListener l = stateListener;
                if (l != null) {
                    l.onError(error);
                }
            }
        });
    }

    private synchronized void ended(Recording which, final File file, final long duration, String error) {
        if (which != recording) {
            return;
        }
        recording = null;
        if (error != null) {
            state = RecordState.IDLE;
            notifyError(error);
            return;
        }
        setState(RecordState.FINISH);
        main.post(new Runnable() {
            @Override
            public void run() {
                RecordResultListener l = resultListener;
                if (l != null) {
                    l.onResult(file, duration);
                }
            }
        });
    }

    private final class Recording extends Thread {
        private final File file;
        private final RecordConfig config;
        private boolean paused;
        private boolean finished;

        Recording(File file, RecordConfig config) {
            super("recorder");
            this.file = file;
            this.config = config;
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            notifyAll();
        }

        synchronized void finish() {
            finished = true;
            notifyAll();
        }

        /** Waits while paused; false once finished. */
        private synchronized boolean goOn(AudioRecord record) throws InterruptedException {
            if (paused && !finished) {
                record.stop();
                while (paused && !finished) {
                    wait();
                }
                if (!finished) {
                    record.startRecording();
                }
            }
            return !finished;
        }

        @Override
        public void run() {
            int rate = config.getSampleRate();
            int channels = config.getChannelCount();
            int minBuffer = AudioRecord.getMinBufferSize(rate, config.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT);
            short[] chunk = new short[Math.max(rate / 50, 1) * channels];   // 20 ms
            AudioRecord record;
            try {
                record = new AudioRecord(config.getAndroidAudioSource(), rate, config.getChannelConfig(),
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunk.length * 2 * 4));
            } catch (IllegalArgumentException | SecurityException e) {
                ended(this, file, 0, "microphone can't be opened: " + e.getMessage());
                return;
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                ended(this, file, 0, "microphone can't be opened");
                return;
            }
            long limit = config.getRecordTime() > 0 ? config.getRecordTime() * rate / 1000 : Long.MAX_VALUE;
            long frames = 0;
            String error = null;
            AudioSink sink = null;
            try {
                sink = AudioSink.open(config.getFormat(), file, rate, channels);
                record.startRecording();
                while (frames < limit && goOn(record)) {
                    int n = record.read(chunk, 0, chunk.length);
                    if (n < 0) {
                        error = "microphone read failed: " + n;
                        break;
                    }
                    n -= n % channels;
                    n = (int) Math.min(n, (limit - frames) * channels);
                    if (n == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    sink.write(chunk, n);
                    frames += n / channels;
                    RecordDataListener l = dataListener;
                    if (l != null) {
                        l.onData(AudioSink.littleEndian(chunk, n));
                    }
                }
            } catch (IOException e) {
                error = e.getMessage();
            } catch (InterruptedException e) {
                error = "recording interrupted";
            } finally {
                record.stop();
                record.release();
                if (sink != null) {
                    try {
                        sink.close();
                    } catch (IOException e) {
                        if (error == null) {
                            error = e.getMessage();
                        }
                    }
                }
            }
            ended(this, file, frames * 1000 / rate, error);
        }
    }
}
