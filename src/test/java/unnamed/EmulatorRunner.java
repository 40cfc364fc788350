package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs each test inside MicroEmulator, as the phone runs the game: a headless device with
 * in-memory record stores (emptied for each test) and the JAD properties of Flatout3D.jad, the
 * test and game classes loaded by a MIDlet class loader of their own (fresh static state for each
 * test, resources found the way the game asks for them), and the MIDlet created and made current,
 * ready in Phone.midlet. The loader drops annotations, so the tests are found on the class as
 * given and run on its copy; @Before and @After are not supported.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    private static Common emulator;

    public EmulatorRunner(Class<?> klass) throws Exception {
        super(klass);
    }

    private static synchronized MIDletClassLoader newLoader() throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            Method loadJad = Common.class.getDeclaredMethod("loadJadProperties", String.class);
            loadJad.setAccessible(true);
            Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            jad.set(emulator, loadJad.invoke(null, new File("Flatout3D.jad").toURI().toString()));
        }
        Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
        create.setAccessible(true);
        MIDletClassLoader loader = (MIDletClassLoader) create.invoke(emulator, Boolean.FALSE);
        loader.addURL(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation());
        return loader;
    }

    protected Object createTest() throws Exception {
        MIDletClassLoader loader = newLoader();
        MIDletResourceLoader.classLoader = loader;
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDletBridge.getRecordStoreManager().deleteStores();
        MIDlet midlet = (MIDlet) loader.loadClass("com.sellaza.Flatout3D.Flatout3D").newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        Field phoneMidlet = loader.loadClass(Phone.class.getName()).getDeclaredField("midlet");
        phoneMidlet.setAccessible(true);
        phoneMidlet.set(null, midlet);
        return loader.loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
