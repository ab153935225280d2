package com.evdelio.android.stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Makes the audio and images the server's answers point at: WAV tones and small PNGs. */
final class Media {
    static final int SAMPLE_RATE = 16000;
    static final double SECONDS = 2.0;
    static final int IMAGE_SIZE = 64;

    private Media() {
    }

    /**
     * A 2 s mono 16-bit WAV: a tone whose pitch follows the song id (one of 24 semitones from
     * A3 up), with its octave mixed in softly and short fades so it does not click.
     */
    static byte[] wav(int songId) {
        int semitone = Math.floorMod(songId * 7, 24);
        double frequency = 220.0 * Math.pow(2, semitone / 12.0);
        int samples = (int) (SAMPLE_RATE * SECONDS);
        int fade = SAMPLE_RATE / 50;
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = (double) i / SAMPLE_RATE;
            double v = 0.75 * Math.sin(2 * Math.PI * frequency * t) + 0.25 * Math.sin(4 * Math.PI * frequency * t);
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            data.putShort((short) Math.round(v * envelope * 0.5 * Short.MAX_VALUE));
        }
        return data.array();
    }

    /** A 64x64 PNG in a colour taken from the name, with lighter diagonal stripes. */
    static byte[] png(String name) {
        float hue = Math.floorMod(name.hashCode(), 360) / 360f;
        int[] base = hsv(hue, 0.55f, 0.80f);
        int[] light = hsv(hue, 0.30f, 0.95f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < IMAGE_SIZE; y++) {
            raw.write(0); // filter type: none
            for (int x = 0; x < IMAGE_SIZE; x++) {
                int[] c = ((x + y) / 8) % 2 == 0 ? base : light;
                raw.write(c[0]);
                raw.write(c[1]);
                raw.write(c[2]);
            }
        }
        ByteBuffer header = ByteBuffer.allocate(13).putInt(IMAGE_SIZE).putInt(IMAGE_SIZE)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", deflate(raw.toByteArray()));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static int[] hsv(float h, float s, float v) {
        float r = v, g = v, b = v;
        int sector = (int) (h * 6) % 6;
        float f = h * 6 - (int) (h * 6);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return new int[] {Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)};
    }
}
