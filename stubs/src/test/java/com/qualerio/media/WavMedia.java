// Stand-in for a device's media decoders and player, which Robolectric leaves empty: it reads a
// 16-bit PCM WAV file and registers it for its path with Robolectric's MediaExtractor (one raw
// track), MediaCodec (a decoder that hands the PCM on in a device's little-endian order) and
// MediaPlayer (its duration; a missing file can't be opened).
package com.qualerio.media;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class WavMedia {
    private static final String MIME = "audio/raw";
    private static final int CODEC_BUFFER_SIZE = 8192;

    public static void register(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        if (!new File(path).isFile()) {
            // As on a device, the player can't open a missing file.
            ShadowMediaPlayer.addException(source, new FileNotFoundException(path));
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int sampleRate = 0;
        byte[] pcm = null;
        // RIFF header (12 bytes), then chunks: 4-byte id, 4-byte size, data padded to even length.
        for (int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
            String id = new String(wav.array(), chunk, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                channels = wav.getShort(chunk + 10);
                sampleRate = wav.getInt(chunk + 12);
            } else if (id.equals("data")) {
                pcm = Arrays.copyOfRange(wav.array(), chunk + 8, Math.min(wav.limit(), chunk + 8 + wav.getInt(chunk + 4)));
            }
        }
        if (pcm == null || channels == 0 || sampleRate == 0) {
            throw new IOException("Not a PCM WAV file: " + path);
        }
        long durationUs = pcm.length / 2 / channels * 1_000_000L / sampleRate;

        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(source, format, pcm);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (durationUs / 1000), 0));
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE,
                (input, output) -> output.order(ByteOrder.LITTLE_ENDIAN).put(input)));
    }
}
