package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes the stream file the server's stream URLs point at: a Matroska file of SECONDS seconds with two
 * audio tracks of raw PCM (16-bit mono, 8 kHz; a 440 Hz tone in English, a 660 Hz tone in Norwegian), one
 * UTF-8 text subtitle track (one line a second), one cluster a second and cues for seeking.
 */
final class MediaFile {
    static final int SECONDS = 60;
    private static final int RATE = 8000;

    private MediaFile() {}

    static byte[] sampleMkv() {
        byte[] info = element(0x1549A966, concat(uint(0x2AD7B1, 1_000_000), element(0x4489, float64(SECONDS * 1000.0))));
        byte[] tracks = element(0x1654AE6B, concat(
                audioTrack(1, "eng", "English"), audioTrack(2, "nor", "Norsk"),
                element(0xAE, concat(uint(0xD7, 3), uint(0x73C5, 3), uint(0x83, 0x11), string(0x86, "S_TEXT/UTF8"),
                        string(0x22B59C, "eng"), string(0x536E, "English subtitles"), uint(0x88, 0)))));
        byte[][] clusters = new byte[SECONDS][];
        for (int second = 0; second < SECONDS; second++) {
            byte[] subtitle = concat(new byte[] {(byte) 0x83, 0, 0, 0}, ("Second " + (second + 1)).getBytes(StandardCharsets.UTF_8));
            clusters[second] = element(0x1F43B675, concat(uint(0xE7, second * 1000L),
                    element(0xA3, concat(new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, tone(second, 440))),
                    element(0xA3, concat(new byte[] {(byte) 0x82, 0, 0, (byte) 0x80}, tone(second, 660))),
                    element(0xA0, concat(element(0xA1, subtitle), uint(0x9B, 900)))));
        }
        // Every number is written in 8 bytes, so the cues' size does not depend on the positions they hold.
        long position = info.length + tracks.length + element(0x1C53BB6B, new byte[0]).length + (long) SECONDS * cuePoint(0, 0).length;
        ByteArrayOutputStream cues = new ByteArrayOutputStream();
        for (int second = 0; second < SECONDS; second++) {
            cues.writeBytes(cuePoint(second * 1000L, position));
            position += clusters[second].length;
        }
        byte[] header = element(0x1A45DFA3, concat(string(0x4282, "matroska"), uint(0x4287, 2), uint(0x4285, 2)));
        return concat(header, element(0x18538067, concat(info, tracks, element(0x1C53BB6B, cues.toByteArray()), concat(clusters))));
    }

    private static byte[] audioTrack(int number, String language, String name) {
        return element(0xAE, concat(uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2), string(0x86, "A_PCM/INT/LIT"),
                string(0x22B59C, language), string(0x536E, name),
                element(0xE1, concat(element(0xB5, float64(RATE)), uint(0x9F, 1), uint(0x6264, 16)))));
    }

    private static byte[] cuePoint(long timeMs, long clusterPosition) {
        return element(0xBB, concat(uint(0xB3, timeMs), element(0xB7, concat(uint(0xF7, 1), uint(0xF1, clusterPosition)))));
    }

    /** One second of a sine tone at frequency, little-endian 16-bit samples. */
    private static byte[] tone(int second, int frequency) {
        byte[] data = new byte[RATE * 2];
        for (int i = 0; i < RATE; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * (second * RATE + i) / RATE));
            data[2 * i] = (byte) sample;
            data[2 * i + 1] = (byte) (sample >> 8);
        }
        return data;
    }

    private static byte[] element(int id, byte[] data) {
        byte[] idBytes = id > 0xFFFFFF ? bytes(id, 4) : id > 0xFFFF ? bytes(id, 3) : id > 0xFF ? bytes(id, 2) : bytes(id, 1);
        byte[] size = bytes(data.length, 8);
        size[0] = 0x01;
        return concat(idBytes, size, data);
    }

    private static byte[] uint(int id, long value) {
        return element(id, bytes(value, 8));
    }

    private static byte[] float64(double value) {
        return bytes(Double.doubleToLongBits(value), 8);
    }

    private static byte[] string(int id, String value) {
        return element(id, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] bytes(long value, int count) {
        byte[] out = new byte[count];
        for (int i = count - 1; i >= 0; i--, value >>= 8) {
            out[i] = (byte) value;
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
