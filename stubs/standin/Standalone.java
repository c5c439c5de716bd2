// Lets the app's encoding helpers run in the stand-in server's own JVM, where no phone runs: the app's
// StringUtils (UTF-8 of every string field, used by TlvValue and Md5Digest) reads
// MORANGE.instance.getAppProperty("LANG") and a font width in its static initialiser. Used only by
// MorangeServer.main; a test JVM that runs the app already has both and never calls this.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import Main.MORANGE;

final class Standalone {

    private Standalone() {
    }

    static void prepare() throws Exception {
        if (MORANGE.instance != null) {
            return;
        }
        // MicroEmulator's own headless device, as org.microemu.app.Headless sets it up before a MIDlet starts
        // (fonts and images work; no window). No JAD is loaded, so every app property reads as unset.
        Object headless = Class.forName("org.microemu.app.Headless").getConstructor().newInstance();
        Field f = headless.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        org.microemu.app.Common common = (org.microemu.app.Common) f.get(headless);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new org.microemu.app.util.DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        // A MORANGE object that is never started (its constructor would start the whole app): only its
        // getAppProperty is used, which asks MicroEmulator.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
        MORANGE.instance = (MORANGE) allocate.invoke(theUnsafe.get(null), MORANGE.class);
    }
}
