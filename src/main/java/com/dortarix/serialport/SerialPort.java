/*
 * Opens a serial device node through a native library and exposes its single file descriptor as an
 * input and an output stream. Static helpers switch power to the external serial hardware
 * according to Build.MODEL. Each supported model goes its own way: a native power command plus
 * per-port controls, a binder service fetched by reflection, or the SerialManager system service.
 * getSerialPath picks the device node from the SDK level and the model. Power switching and path
 * lookup do not need a SerialPort instance.
 */
package com.dortarix.serialport;

import android.content.Context;
import android.content.Intent;
import android.hardware.SerialManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.lovdream.ILovdreamDevice;
import com.mmi.IMmiDevice;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

public class SerialPort {

	private static final String TAG = "serial_port";

	/**
	 * Milliseconds to sleep after each of the two workaround broadcasts, so the workaround blocks
	 * the caller for about 1200 ms.
	 */
	private static final int EMSH_REQUEST_DELAY = 600; //ms

	/**
	 * Shared by both streams; close() acts on the port natively, and the streams are not closed
	 * separately here.
	 */
	private final FileDescriptor mFd;
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

    /**
     * Fails early with IOException if the node is missing and SecurityException if it is not both
     * readable and writable, before the native open is attempted.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
    	/* Check access permission */
    	if (!device.exists()) {
    		throw new IOException(device + " not found");
    	}
    	if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("Can't access " + device);
    	}
    	
        // Baud rate and flags go to the native open unchanged; a null result is turned into an
        // IOException.
        mFd = open(device.getAbsolutePath(), baudrate, flags);
        if (mFd == null) {
    		Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        // Both streams wrap the same descriptor, so reads and writes share one open port.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }
    
    // Getters
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    static native FileDescriptor open(String path, int baudrate, int flags) throws IOException;

    public native void close();

    static native void setPower(int command);

    static native void setControl(int control, int state);

    /**
     * Defaults to running the Nautiz X2 workaround.
     */
    public static void setDevicePower(Context context, boolean state) {
        setDevicePower(context, state, true);
    }

    /**
     * Models are matched by exact string; the X2 accepts two spellings. Any other model throws
     * RuntimeException. The workaround flag only matters on the X2 path.
     */
    public static void setDevicePower(Context context, boolean state, boolean workaround) {
        if ("NAUTIZ_X6".equals(Build.MODEL)) {
            setNx6PowerState(state);
        } else if ("NAUTIZ_X6P".equals(Build.MODEL)) {
            setNx6pPowerState(state);
        } else if ("NAUTIZ_X2".equals(Build.MODEL) || "Nautiz X2".equals(Build.MODEL)) {
            setNx2PowerState(context, state, workaround);
        } else if ("Nautiz X81".equals(Build.MODEL)) {
            setNx81PowerState(context, state);
        } else {
            throw new RuntimeException("Library does not support device \"" + Build.MODEL + "\"");
        }
    }

    /**
     * Starts at /dev/ttyMT3, switches to /dev/ttyS0 on Android O and later, then model-specific
     * paths override both. For example, an X6 on O gives /dev/ttyHSL1, an X2 on O gives
     * /dev/ttyS0, and an X2 before O keeps /dev/ttyMT3.
     */
    public static String getSerialPath() {
        String path = "/dev/ttyMT3";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            path = "/dev/ttyS0";
        }
        if ("NAUTIZ_X6".equals(Build.MODEL) || "NAUTIZ_X6P".equals(Build.MODEL)) {
            path = "/dev/ttyHSL1";
        } else if ("Nautiz X81".equals(Build.MODEL)) {
            path = "/dev/ttyS1";
        }

        return path;
    }

    private static void setNx2PowerState(Context context, boolean state, boolean workaround) {
        // Runs only when powering on with the workaround requested, on the model spelled exactly
        // "Nautiz X2", on O or later. It broadcasts the request with arg1 1 and then arg1 0,
        // sleeping after each one.
        if (state && workaround && Build.MODEL.equals("Nautiz X2") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "setNx2PowerState: EMSH-WO for " + Build.DISPLAY);
            Intent emshIntent = new Intent("android.intent.extra.EMSH_REQUEST");
            emshIntent.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
            emshIntent.putExtra("arg1", 1);
            context.sendBroadcast(emshIntent);
            SystemClock.sleep(EMSH_REQUEST_DELAY);
            emshIntent = new Intent("android.intent.extra.EMSH_REQUEST");
            emshIntent.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
            emshIntent.putExtra("arg1", 0);
            context.sendBroadcast(emshIntent);
            SystemClock.sleep(EMSH_REQUEST_DELAY);
        }

        // One of two native power commands, chosen by state.
        setPower(state ? 0x17 : 0x18);

        // Port 2 is switched only on O and later; port 3 is always switched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setPortPower(2, state);
        }
        setPortPower(3, state);
    }

    private static void setNx6PowerState(boolean state) {
        try {
            // ServiceManager is reached through reflection. Any failure, including a missing
            // class, a null binder or a remote error, is caught and only logged, so the caller
            // gets no error signal.
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            IBinder remoteService = (IBinder) getServiceMethod.invoke(null, "lovd_device");
            ILovdreamDevice service = ILovdreamDevice.Stub.asInterface(remoteService);
            // Writes the same value to the 3v3 node and then the 5v node.
            service.writeToFile("/sys/class/ext_dev/function/ext_dev_3v3_enable", state ? "1" : "0");
            service.writeToFile("/sys/class/ext_dev/function/ext_dev_5v_enable", state ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get system service,is System ready?");
        }
    }

    private static void setNx6pPowerState(boolean state) {
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            IBinder remoteService = (IBinder) getServiceMethod.invoke(null,"mmi_device");
            IMmiDevice service = IMmiDevice.Stub.asInterface(remoteService);
            // Same nodes as the X6 path but in the opposite order: 5v first, then 3v3.
            service.writeForBackNode("/sys/class/ext_dev/function/ext_dev_5v_enable", state ? "1" : "0");
            service.writeForBackNode("/sys/class/ext_dev/function/ext_dev_3v3_enable", state ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get mmi_device service,is System ready?");
        }
    }

    /**
     * Writes any caller-supplied node and value through the mmi_device service; failures are only
     * logged.
     */
    public static void setNx6pBackNode(String file, String data) {
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            IBinder remoteService = (IBinder) getServiceMethod.invoke(null,"mmi_device");
            IMmiDevice service = IMmiDevice.Stub.asInterface(remoteService);
            service.writeForBackNode(file,data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get mmi_device service,is System ready?");
        }
    }

    private static void setNx81PowerState(Context context, boolean state) {
        try {
            // The on state selects RS232 mode and the off state powers the port off. The path is
            // fixed and matches what getSerialPath returns for this model.
            final SerialManager manager = (SerialManager) context.getSystemService(Context.SERIAL_SERVICE);
            manager.setSerialMode("/dev/ttyS1", state ?
                    SerialManager.SERIAL_MODE.MODE_RS232 :
                    SerialManager.SERIAL_MODE.MODE_POWER_OFF);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get serial service,is System ready?");
        }
    }

    /**
     * Maps a port to its enable and PMU commands for the on state. Any port other than 2 or 3
     * throws InvalidParameterException.
     */
    private static void setPortPower(int port, boolean state) {
        int enableCommand;
        int pmuCommand;

        switch (port)
        {
            case 2:
                enableCommand = IOCTL.IOCTL_EXT_UART2_ENABLE;
                pmuCommand = IOCTL.IOCTL_EXT_UART2_PMU_ON;
                break;

            case 3:
                enableCommand = IOCTL.IOCTL_EXT_UART3_ENABLE;
                pmuCommand = IOCTL.IOCTL_EXT_UART3_PMU_ON;
                break;

            default:
                throw new InvalidParameterException("Only port 2 or 3 can be controlled");
        }

        // Relies on each off command being the on command plus one. For example, port 3 off turns
        // 0x30 into 0x31 (DISABLE) and 0x32 into 0x33 (PMU_OFF), both sent with value 0.
        if (!state) {
            enableCommand++;
            pmuCommand++;
        }

        Log.d(TAG, "setPortPower: ioctl(" + IOCTL.getName(enableCommand) + ", " + (state ? 1 : 0) + ")");
        // The enable command is sent before the PMU command for both on and off.
        setControl(enableCommand, state ? 1 : 0);
        Log.d(TAG, "setPortPower: ioctl(" + IOCTL.getName(pmuCommand) + ", " + (state ? 1 : 0) + ")");
        setControl(pmuCommand, state ? 1 : 0);
    }

	static {
		// Runs when the class loads, so the native methods are bound before any constructor or
		// static helper uses them.
		System.loadLibrary("serial_port");
	}

	/**
	 * Each port's commands are laid out as ENABLE, DISABLE, PMU_ON, PMU_OFF in consecutive values,
	 * which setPortPower's increment depends on.
	 */
	static class IOCTL {
        public static final int IOCTL_EXT_UART2_ENABLE  = 0x20;
        public static final int IOCTL_EXT_UART2_DISABLE = 0x21;
        public static final int IOCTL_EXT_UART2_PMU_ON  = 0x22;
        public static final int IOCTL_EXT_UART2_PMU_OFF = 0x23;

        public static final int IOCTL_EXT_UART3_ENABLE  = 0x30;
        public static final int IOCTL_EXT_UART3_DISABLE = 0x31;
        public static final int IOCTL_EXT_UART3_PMU_ON  = 0x32;
        public static final int IOCTL_EXT_UART3_PMU_OFF = 0x33;

        /**
         * Used only for log text; an unknown command returns null, which string concatenation
         * prints as "null".
         */
        static String getName(int command) {
            switch (command) {
                case IOCTL_EXT_UART2_ENABLE:
                    return "IOCTL_EXT_UART2_ENABLE";
                case IOCTL_EXT_UART2_DISABLE:
                    return "IOCTL_EXT_UART2_DISABLE";
                case IOCTL_EXT_UART2_PMU_ON:
                    return "IOCTL_EXT_UART2_PMU_ON";
                case IOCTL_EXT_UART2_PMU_OFF:
                    return "IOCTL_EXT_UART2_PMU_OFF";

                case IOCTL_EXT_UART3_ENABLE:
                    return "IOCTL_EXT_UART3_ENABLE";
                case IOCTL_EXT_UART3_DISABLE:
                    return "IOCTL_EXT_UART3_DISABLE";
                case IOCTL_EXT_UART3_PMU_ON:
                    return "IOCTL_EXT_UART3_PMU_ON";
                case IOCTL_EXT_UART3_PMU_OFF:
                    return "IOCTL_EXT_UART3_PMU_OFF";
                default:
                    return null;
            }
        }
    }
}
