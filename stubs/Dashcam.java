import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a dashcam on the LAN: announces the name, serial and model given on its command
 * line to this machine's NetworkListener (UDP port 37320) every second, until stopped.
 * Run: java stubs/Dashcam.java NAME SERIAL MODEL
 */
public class Dashcam {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/Dashcam.java NAME SERIAL MODEL");
            System.exit(2);
        }
        byte[] data = ("{\"name\":" + quote(args[0]) + ",\"serial\":" + quote(args[1])
                + ",\"model\":" + quote(args[2]) + "}").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 37320));
                Thread.sleep(1000);
            }
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

}
