/*
 * Exercises SerialPort against a pair of linked pseudo-terminals and against fakes for each
 * model's power path, under Robolectric with the model string and API level set per test. The
 * fakes are broadcasts captured by the shadow application, a host file read back as the
 * power-control node, and local binder services or a serial manager that append calls to a shared
 * list. Each test starts from an empty node file and an empty list, and ends with the API level
 * put back, because both the node and SDK_INT outlive a single test.
 */
package com.dortarix.serialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.SerialManager;
import android.os.Build;

import com.lovdream.ILovdreamDevice;
import com.mmi.IMmiDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(SerialPortTest.Runner.class)
public class SerialPortTest {

    /** Loads the X81 framework's SerialManager from stubs/ instead of android-all's. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Nested classes load on their own, so the enum must be excluded as well as its outer
         * class, or it would still come from android-all.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("android.hardware.SerialManager")
                    .doNotAcquireClass("android.hardware.SerialManager$SERIAL_MODE").build();
        }
    }

    /**
     * The prefixes end in "=" so that they match the "file=data" entries the fakes record, e.g. V3
     * + 1 gives ".../ext_dev_3v3_enable=1".
     */
    private static final String V3 = "/sys/class/ext_dev/function/ext_dev_3v3_enable=";
    private static final String V5 = "/sys/class/ext_dev/function/ext_dev_5v_enable=";

    /** The file that the host build makes the X2's power-control node. */
    private final Path node = Path.of("target/power_node");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before any test changes it, so restoreSdk can put back
     * the runner's level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * Filled by the fake services as "path=value" in call order; the assertions compare order as
     * well as content.
     */
    private final List<String> written = new ArrayList<>();

    @Before
    public void emptyNode() throws IOException {
        // Truncates the node so that assertNode sees only what the current test wrote.
        Files.write(node, new byte[0]);
    }

    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    private static void setSdk(int sdk) {
        // SDK_INT is a static final field, so it can only be changed by reflection; the change
        // lasts until set again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void assertNode(String regex) throws IOException {
        String ioctls = Files.readString(node);
        // Matches the whole file, so any extra line fails; the failure message shows what was
        // actually written.
        assertTrue(ioctls, ioctls.matches(regex));
    }

    private static String read4(SerialPort port) throws IOException {
        byte[] bytes = new byte[4];
        // readFully blocks until exactly four bytes arrive, since a pty may deliver a word in
        // pieces; it throws EOFException if the stream ends first.
        new DataInputStream(port.getInputStream()).readFully(bytes);
        return new String(bytes);
    }

    @Test
    public void portsOnAPtyPairTalkBothWaysAndClose() throws Exception {
        File a = new File("target/ttyA"), b = new File("target/ttyB");
        a.delete();
        b.delete();
        // Needs socat on the PATH; raw mode with echo off makes bytes written to one link appear
        // only on the other, unchanged.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        try {
            // Polls for up to 100 × 50 ms = 5 s for both links; if they never appear, the
            // SerialPort constructors below fail.
            for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) {
                Thread.sleep(50);
            }
            SerialPort portA = new SerialPort(a, 115200, 0);
            SerialPort portB = new SerialPort(b, 115200, 0);
            portA.getOutputStream().write("ping".getBytes());
            assertEquals("ping", read4(portB));
            portB.getOutputStream().write("pong".getBytes());
            assertEquals("pong", read4(portA));
            portA.close();
            // After close, writing to the port's stream must fail with IOException rather than be
            // dropped.
            assertThrows(IOException.class, () -> portA.getOutputStream().write(1));
            portB.close();
        } finally {
            // Destroyed in finally so that socat does not outlive a failed assertion.
            socat.destroy();
        }
    }

    @Test
    public void openFailsOnAMissingNodeAndARefusedBaudrate() {
        IOException missing = assertThrows(IOException.class, () -> new SerialPort(new File("/dev/no_tty"), 9600, 0));
        assertEquals("/dev/no_tty not found", missing.getMessage());
        // /dev/ptmx exists, so this failure can only come from the refused rate of 12345.
        assertThrows(IOException.class, () -> new SerialPort(new File("/dev/ptmx"), 12345, 0));
    }

    @Test
    public void serialPathFollowsModelAndApiLevel() {
        // Parallel arrays: index i pairs a model with its expected path.
        String[] models = {"NAUTIZ_X6", "NAUTIZ_X6P", "Nautiz X81", "NAUTIZ_X2"};
        String[] paths = {"/dev/ttyHSL1", "/dev/ttyHSL1", "/dev/ttyS1", "/dev/ttyS0"};
        for (int i = 0; i < models.length; i++) {
            ShadowBuild.setModel(models[i]);
            assertEquals(paths[i], SerialPort.getSerialPath());
        }
        setSdk(25);
        // The model is still the last entry here, so this shows that the API level alone changes
        // the path.
        assertEquals("/dev/ttyMT3", SerialPort.getSerialPath());
    }

    @Test
    public void x2WithWorkaroundBroadcastsThenSwitchesPowerAndBothUarts() throws IOException {
        ShadowBuild.setModel("Nautiz X2");
        SerialPort.setDevicePower(app, true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("android.intent.extra.EMSH_REQUEST", sent.get(i).getAction());
            assertEquals("emsh.REQUEST_ENABLE_EMSH_SERVICE", sent.get(i).getStringExtra("cmd"));
            // 1 - i expects arg1 to be 1 in the first broadcast and 0 in the second.
            assertEquals(1 - i, sent.get(i).getIntExtra("arg1", -1));
        }
        // The first line accepts any integer, negative included; the four lines after it must
        // carry exactly 1.
        assertNode("0x17 -?\\d+\n0x20 1\n0x22 1\n0x30 1\n0x32 1\n");

        emptyNode();
        SerialPort.setDevicePower(app, false);
        // The count stays at 2, so powering off sends no broadcast.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertNode("0x18 -?\\d+\n0x21 0\n0x23 0\n0x31 0\n0x33 0\n");
    }

    @Test
    public void x2BroadcastsOnlyForItsExactModelWithTheWorkaround() {
        ShadowBuild.setModel("NAUTIZ_X2");
        SerialPort.setDevicePower(app, true);
        ShadowBuild.setModel("Nautiz X2");
        // The third argument false turns the broadcasts off even for the model string that
        // otherwise sends them.
        SerialPort.setDevicePower(app, true, false);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void x2BelowApi26SwitchesOnlyUart3() throws IOException {
        ShadowBuild.setModel("Nautiz X2");
        setSdk(25);
        SerialPort.setDevicePower(app, true);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Below API 26 only two lines follow the first, and no broadcast is sent.
        assertNode("0x17 -?\\d+\n0x30 1\n0x32 1\n");
    }

    @Test
    public void x6SwitchesBothRailsThroughLovdDevice() {
        // The Stub attaches itself as its own local interface, so the lookup returns this object
        // directly and calls reach it without marshalling.
        ShadowServiceManager.addBinderService("lovd_device", ILovdreamDevice.class, new ILovdreamDevice.Stub() {
            @Override
            public void writeToFile(String file, String data) {
                written.add(file + "=" + data);
            }
        });
        ShadowBuild.setModel("NAUTIZ_X6");
        SerialPort.setDevicePower(app, true);
        SerialPort.setDevicePower(app, false);
        // For this model the 3v3 rail is switched before the 5v rail, both when powering on and
        // when powering off.
        assertEquals(List.of(V3 + 1, V5 + 1, V3 + 0, V5 + 0), written);
    }

    @Test
    public void x6pSwitchesBothRailsAndWritesBackNodesThroughMmiDevice() {
        ShadowServiceManager.addBinderService("mmi_device", IMmiDevice.class, new IMmiDevice.Stub() {
            @Override
            public void writeForBackNode(String file, String data) {
                written.add(file + "=" + data);
            }
        });
        ShadowBuild.setModel("NAUTIZ_X6P");
        SerialPort.setDevicePower(app, true);
        SerialPort.setDevicePower(app, false);
        SerialPort.setNx6pBackNode("/sys/node", "7");
        // For this model the order is reversed, with the 5v rail first, and setNx6pBackNode passes
        // its path and value through unchanged.
        assertEquals(List.of(V5 + 1, V3 + 1, V5 + 0, V3 + 0, "/sys/node=7"), written);
    }

    @Test
    public void x81SetsTheSerialModeOfTtyS1() {
        SerialManager manager = new SerialManager() {
            @Override
            public void setSerialMode(String path, SERIAL_MODE mode) {
                written.add(path + "=" + mode);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the serial service is replaced; every other lookup goes to the real
                // application.
                return Context.SERIAL_SERVICE.equals(name) ? manager : super.getSystemService(name);
            }
        };
        ShadowBuild.setModel("Nautiz X81");
        SerialPort.setDevicePower(context, true);
        SerialPort.setDevicePower(context, false);
        assertEquals(List.of("/dev/ttyS1=MODE_RS232", "/dev/ttyS1=MODE_POWER_OFF"), written);
    }

    @Test
    public void unknownModelThrowsBeforeAnythingIsPowered() throws IOException {
        ShadowBuild.setModel("Pixel");
        assertThrows(RuntimeException.class, () -> SerialPort.setDevicePower(app, true));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The node stays empty and no broadcast is sent, so the model check comes before anything
        // is written.
        assertNode("");
    }
}
