// Part of the recorder library's stand-in (see RecordConfig): writes 16-bit samples into the file
// in the format asked.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

abstract class AudioSink {
    final OutputStream out;

    AudioSink(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't make folder " + dir);
        }
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    static AudioSink open(RecordConfig.RecordFormat format, File file, int sampleRate, int channels) throws IOException {
        switch (format) {
            case PCM:
                return new Pcm(file);
            case WAV:
                return new Wav(file, sampleRate, channels);
            case MP3:
                return new Mp3(file, sampleRate, channels);
            default:
                throw new IOException(format + " can't be recorded: no encoder for it");
        }
    }

    /** count samples of samples (channels interleaved). */
    abstract void write(short[] samples, int count) throws IOException;

    void close() throws IOException {
        out.close();
    }

    static byte[] littleEndian(short[] samples, int count) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    static class Pcm extends AudioSink {
        long dataBytes;

        Pcm(File file) throws IOException {
            super(file);
        }

        @Override
        void write(short[] samples, int count) throws IOException {
            out.write(littleEndian(samples, count));
            dataBytes += count * 2L;
        }
    }

    /** PCM after a 44-byte RIFF header, whose sizes are written when the file is closed. */
    static final class Wav extends Pcm {
        private final File file;
        private final int sampleRate;
        private final int channels;

        Wav(File file, int sampleRate, int channels) throws IOException {
            super(file);
            this.file = file;
            this.sampleRate = sampleRate;
            this.channels = channels;
            out.write(header(0));
        }

        private byte[] header(long dataBytes) {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
            b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            b.put("data".getBytes()).putInt((int) dataBytes);
            return b.array();
        }

        @Override
        void close() throws IOException {
            super.close();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(header(dataBytes));
            }
        }
    }

    /** MPEG audio layer III, encoded by jump3r (LAME's encoder in Java). */
    static final class Mp3 extends AudioSink {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final int channels;
        private byte[] buffer = new byte[16384];

        Mp3(File file, int sampleRate, int channels) throws IOException {
            super(file);
            this.channels = channels;
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets presets = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version ver = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            MPGLib mpg = new MPGLib();
            Interface intf = new Interface();
            Common common = new Common();
            lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
            bs.setModules(ga, mpg, ver, vbr);
            id3.setModules(bs, ver);
            presets.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, ver);
            mpg.setModules(intf, common);
            intf.setModules(vbr, common);
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = sampleRate;
            flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
            flags.quality = 5;
            id3.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            flags.findReplayGain = false;
            if (lame.lame_init_params(flags) < 0) {
                out.close();
                throw new IOException("mp3 encoder refuses " + sampleRate + " Hz, " + channels + " channels");
            }
        }

        @Override
        void write(short[] samples, int count) throws IOException {
            int frames = count / channels;
            int[] left = new int[frames];
            int[] right = new int[frames];
            for (int i = 0; i < frames; i++) {
                left[i] = samples[i * channels] << 16;
                right[i] = samples[i * channels + channels - 1] << 16;
            }
            int room = (int) (1.25 * frames) + 7200;
            if (buffer.length < room) {
                buffer = new byte[room];
            }
            int n = lame.lame_encode_buffer_int(flags, left, right, frames, buffer, 0, buffer.length);
            if (n < 0) {
                throw new IOException("mp3 encoder failed: " + n);
            }
            out.write(buffer, 0, n);
        }

        @Override
        void close() throws IOException {
            try {
                int n = lame.lame_encode_flush(flags, buffer, 0, buffer.length);
                if (n > 0) {
                    out.write(buffer, 0, n);
                }
                lame.lame_close(flags);
            } finally {
                super.close();
            }
        }
    }
}
