/*
 * Stand-in for android.hardware.SerialManager as the Nautiz X81's framework has it (the stock
 * class has neither member): what SerialPort calls. The serial service behind it is the
 * handheld's; here the manager only takes the call.
 */
package android.hardware;

public class SerialManager {

    public enum SERIAL_MODE { MODE_RS232, MODE_POWER_OFF }

    public void setSerialMode(String path, SERIAL_MODE mode) {
    }
}
