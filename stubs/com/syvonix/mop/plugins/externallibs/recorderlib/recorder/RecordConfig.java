// Stand-in for the recorder library that the applet plug-ins bundle
// (com.syvonix.mop.plugins.externallibs.recorderlib; outside code that no registry serves): how to
// record. Formats: PCM (raw 16-bit little-endian samples), WAV (the same with its RIFF header) and
// MP3 (encoded with jump3r, a Java port of LAME) are written for real. AAC can't be: no AAC encoder
// is served as a library, so asking for it ends in the recorder's error.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class RecordConfig {
    public enum RecordFormat {
        MP3(".mp3"), WAV(".wav"), PCM(".pcm"), AAC(".aac");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private RecordFormat format = RecordFormat.WAV;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int sampleRate = 16000;
    private int androidAudioSource = MediaRecorder.AudioSource.MIC;
    private String recordDir;
    /** The longest recording in milliseconds; 0 or less: no limit. */
    private long recordTime;

    public RecordFormat getFormat() {
        return format;
    }

    public RecordConfig setRecordFormat(RecordFormat format) {
        this.format = format;
        return this;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    /** AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO. */
    public RecordConfig setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }

    public int getChannelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public RecordConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public int getAndroidAudioSource() {
        return androidAudioSource;
    }

    public RecordConfig setAndroidAudioSource(int androidAudioSource) {
        this.androidAudioSource = androidAudioSource;
        return this;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public RecordConfig setRecordDir(String recordDir) {
        this.recordDir = recordDir;
        return this;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public RecordConfig setRecordTime(long recordTime) {
        this.recordTime = recordTime;
        return this;
    }
}
