/*
 * Starts MicroEmulator's default device once for the whole test run and hands every caller the
 * same Common. It does this by reading a Headless launcher's emulator field through reflection and
 * setting it up with in-memory record stores.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's default device once, as its Headless launcher does, so tests can use MIDP classes. */
final class Emulator {
    private static Common common;

    static synchronized Common start() throws Exception {
        // synchronized plus the null check keep the setup to one run, even when several test
        // classes call start.
        if (common == null) {
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            Common c = (Common) emulator.get(new Headless());
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            // memory keeps record stores off the disk, so runs leave no files behind.
            params.add("memory");
            c.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // common is set only after initParams returns, so a setup that throws is tried again
            // on the next call.
            common = c;
        }
        return common;
    }
}
