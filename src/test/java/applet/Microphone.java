package applet;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's microphone under Robolectric: hands each AudioRecord a 440 Hz tone, paced about ten
 * times faster than real time, and counts the samples it handed out.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    final AtomicLong samples = new AtomicLong();
    private final int sampleRate;

    Microphone(int sampleRate) {
        this.sampleRate = sampleRate;
        ShadowAudioRecord.setSourceProvider(record -> this);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        long first = samples.getAndAdd(sizeInShorts);
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (first + i) / sampleRate));
        }
        try {
            Thread.sleep(Math.max(1, sizeInShorts * 100L / sampleRate));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }

    void unplug() {
        ShadowAudioRecord.clearSource();
    }
}
