/*
 * Provides a mixer whose one source line accepts audio, sleeps for as long as playing it would
 * take, and throws it away. getMixer and line each build a dynamic proxy whose handler switches on
 * the called method's name. Any method not named there falls through to empty, which answers with
 * zero, false or null to suit the return type. The line's format is shared by open, write,
 * getFormat and the state checks, so write relies on open having run first.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for machines that have none: its output line takes audio at the pace it would play
 * and discards it. With it MicroEmulator's MIDI players open, so the tests see the game's sound calls
 * reach them. Registered in META-INF/services for the tests only.
 */
public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") { };
    /**
     * No formats are listed, and the buffer size ranges from 0 to 65536 bytes.
     */
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], 0, 1 << 16);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getSourceLineInfo":
                    return new Line.Info[] {LINE};
                case "isLineSupported":
                    // a[0] is the requested Line.Info, and only SourceDataLine requests are
                    // accepted.
                    return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                case "getLine":
                    return line();
                case "getMaxLines":
                    // -1 is AudioSystem.NOT_SPECIFIED, meaning there is no limit on the number of
                    // lines.
                    return -1;
                default:
                    return empty(m.getReturnType());
            }
        });
    }

    static Object line() {
        // A one-element array lets the handler assign the format. It stays null until open, so
        // isOpen, isActive and isRunning report false before then.
        AudioFormat[] format = {null};
        return proxy(SourceDataLine.class, (p, m, a) -> {
            switch (m.getName()) {
                case "open":
                    // With no arguments, open uses 44.1 kHz, 16-bit, stereo, signed, little-endian
                    // audio, which makes a frame 4 bytes.
                    format[0] = a == null || a.length == 0 ? new AudioFormat(44100, 16, 2, true, false) : (AudioFormat) a[0];
                    return null;
                case "write":
                    // blocks as long as playing the bytes would take
                    Thread.sleep((long) (1000.0 * (Integer) a[2] / format[0].getFrameSize() / format[0].getFrameRate()));
                    return a[2];
                case "getFormat":
                    return format[0];
                case "getLineInfo":
                    return LINE;
                case "getBufferSize":
                case "available":
                    // The line always reports 65536 bytes free, the same as its buffer size.
                    return 1 << 16;
                case "isOpen":
                case "isActive":
                case "isRunning":
                    return format[0] != null;
                case "getLevel":
                    return -1f;
                case "getControls":
                    return new Control[0];
                case "getControl":
                    // A line with no controls throws for any requested control type, as the Line
                    // contract expects.
                    throw new IllegalArgumentException("no controls");
                default:
                    return empty(m.getReturnType());
            }
        });
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    static Object empty(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        // Any other return type, whether an object or void, gets null.
        return type == float.class ? 0f : null;
    }
}
