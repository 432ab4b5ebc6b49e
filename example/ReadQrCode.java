import com.raltafen.sante.comm.AsyncSerialReader;
import com.raltafen.sante.comm.LoggerCallBack;
import com.raltafen.sante.comm.SerialException;
import com.raltafen.sante.comm.SerialReader;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Example: reads one QR code from a serial port.
 * Arguments: {@code <port> <direct|legacy|async> [splash]}.
 */
public class ReadQrCode {
  /**
   * The port name and the mode are both required; with fewer than two arguments the program ends
   * with an index error.
   */
  public static void main(String[] args) throws InterruptedException {
    String port = args[0];
    boolean splash = args.length > 2 && "splash".equals(args[2]);
    SerialReader.logPortList();
    System.out.println("Ports: " + SerialReader.getPortList());
    try {
      switch (args[1]) {
        case "direct" -> System.out.println(new String(SerialReader.getDirectReader(port).read(30000, splash), StandardCharsets.UTF_8));
        case "legacy" -> System.out.println(new String(SerialReader.getLegacyReader(port).read(30000, splash), StandardCharsets.UTF_8));
        // Any mode other than direct or legacy reads asynchronously.
        default -> {
          AsyncSerialReader reader = SerialReader.getAsyncReader(port);
          CountDownLatch done = new CountDownLatch(1);
          // The LoggerCallBack logs "QRCODE : <code>" when the read is over; the latch lets us wait for it.
          reader.register(new LoggerCallBack() {
            @Override
            public void flush() {
              super.flush();
              done.countDown();
            }
          });
          reader.read(30000, splash);
          // The asynchronous read returns before a code arrives, so the main thread waits here for
          // flush, with no time limit.
          done.await();
        }
      }
    } catch (SerialException e) {
      System.out.println(e.getCode() + ": " + e.getMessage());
    }
    // The splash popup starts Swing threads that would keep the program alive.
    System.exit(0);
  }
}
