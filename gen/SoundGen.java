import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes "/sound" as loadSounds reads it: one count byte, then per sound a big-endian int length
 * and its bytes. Sounds 0-11 are short MIDI files (bgmPlayer), 12-18 short 8 kHz WAV files
 * (sfxPlayer and the preloaded players). Each track gets its own notes so they can be told apart.
 */
final class SoundGen {
    static final int COUNT = 19;

    static void write() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(COUNT);
        for (int i = 0; i < COUNT; i++) {
            byte[] sound = i < 12 ? midi(i) : wav(i);
            out.writeInt(sound.length);
            out.write(sound);
        }
        DataGen.put("/sound", bytes.toByteArray());
    }

    // A type-0 standard MIDI file: four quarter notes rising from a note that depends on the track.
    static byte[] midi(int track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        for (int n = 0; n < 4; n++) {
            int note = 48 + track * 2 + n * 4;
            events.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
            events.write(new byte[]{(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0});
        }
        events.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return file.toByteArray();
    }

    // A mono 8-bit 8 kHz PCM WAV file: a 0.15 s square tone whose pitch depends on the sound.
    static byte[] wav(int sound) throws IOException {
        int samples = 1200;
        int period = 8 + (sound - 12) * 3;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.writeByte((i / period) % 2 == 0 ? 160 : 96);
        }
        return file.toByteArray();
    }
}
