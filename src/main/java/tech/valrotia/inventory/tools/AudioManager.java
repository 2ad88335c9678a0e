/*
 * Plays a short synthesized beep on the notification stream. Each makeBeep call releases the
 * previous AudioTrack, then generates a 16-bit mono PCM tone into a static track and plays it.
 */
package tech.valrotia.inventory.tools;

import android.media.AudioFormat;
import android.media.AudioTrack;

public class AudioManager {
    // PRIVATE CONSTNATS ---------------------------------------------------------------------------------------------------------------
    private static final int stream = android.media.AudioManager.STREAM_NOTIFICATION;

    // PRIVATE PROPERTIES ---------------------------------------------------------------------------------------------------------------
    private AudioTrack beepTrack;

    // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
    public synchronized void makeBeep()
    {
        try {
            if (beepTrack != null)
                beepTrack.release();
            beepTrack = generateTone(450, 350);
            beepTrack.play();
        } catch (Exception ignored) {}
    }

    private AudioTrack generateTone(double freqHz, int durationMs)
    {
        double sampleRate = 32000.0;
        // Byte count is rate × 2 bytes per sample × seconds, rounded down to even: 32000 × 2 ×
        // 0.35 = 22400 bytes, or 11200 samples.
        int count = (int)(sampleRate * 2.0 * (durationMs / 1000.0)) & ~1;
        double x = sampleRate / freqHz;
        byte[] samples = new byte[count];
        for(int i = 0; i < count; i += 2) {
            // Sawtooth wave: the sample index modulo the period x (32000 / 450 ≈ 71.1 samples) is
            // scaled to the range -1 to 1.
            double v = i / 2 % x * 2.0D / x - 1.0;
            // Scaling by 32000 keeps peaks within the short range of ±32767.
            short val = (short)(v * sampleRate);
            // Samples are stored little-endian, low byte first, as ENCODING_PCM_16BIT expects.
            samples[i + 0] = (byte)(val & 255);
            samples[i + 1] = (byte)((0xff00 & val) >>> 8);
        }
        // In MODE_STATIC the whole tone is written once before play() is called.
        AudioTrack track = new AudioTrack(stream, (int)sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, count * 2, AudioTrack.MODE_STATIC);
        track.write(samples, 0, count);
        return track;
    }
}
