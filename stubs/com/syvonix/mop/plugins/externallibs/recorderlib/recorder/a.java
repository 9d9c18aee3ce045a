// Stand-in for the recorder library's config in its short-named form (the form an obfuscated copy
// of the library has; see RecordConfig, which it is): c = sample rate, a(int) = audio source,
// a(String) = folder, a(a_2) = format, f() = format, b = channel config, a(long) = longest
// recording in ms, i() = folder.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

public class a extends RecordConfig {
    public enum a_2 {
        MP3(RecordFormat.MP3), WAV(RecordFormat.WAV), PCM(RecordFormat.PCM), AAC(RecordFormat.AAC);

        final RecordFormat format;

        a_2(RecordFormat format) {
            this.format = format;
        }

        /** The file name's extension, such as ".mp3". */
        public String a() {
            return format.getExtension();
        }
    }

    public a c(int sampleRate) {
        setSampleRate(sampleRate);
        return this;
    }

    public a a(int androidAudioSource) {
        setAndroidAudioSource(androidAudioSource);
        return this;
    }

    public a a(String recordDir) {
        setRecordDir(recordDir);
        return this;
    }

    public a a(a_2 format) {
        setRecordFormat(format.format);
        return this;
    }

    public a_2 f() {
        for (a_2 f : a_2.values()) {
            if (f.format == getFormat()) {
                return f;
            }
        }
        throw new IllegalStateException(String.valueOf(getFormat()));
    }

    public a b(int channelConfig) {
        setChannelConfig(channelConfig);
        return this;
    }

    public a a(long recordTime) {
        setRecordTime(recordTime);
        return this;
    }

    public String i() {
        return getRecordDir();
    }
}
