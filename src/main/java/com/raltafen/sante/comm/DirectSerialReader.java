package com.raltafen.sante.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Popup;

/**
 * Synchronous reader class.
 * <p>
 *    The serial communication is blocking, it means that the thread which read a input
 *    will be in a waiting mode until the end of read.
 * </p>
 */
public class DirectSerialReader implements ISerialReader {
  /**
   * Fallback when the given timeout is zero or negative: 500 ms.
   */
  private static final int READ_TIMEOUT = 500;
  private static final int WRITE_TIMEOUT = 0;
  private Popup popup;
  private String serialPortName;

  protected DirectSerialReader(String serialPortName) {
    this.serialPortName = serialPortName;
    this.popup = ISerialReader.prepareSplashScreen();
  }


  /**
   * Read data from serial port.
   * <p>
   *    The serial communication is blocking, it means that the thread which read a input
   *    will be in a waiting mode until the end of read.
   * </p>
   * @param readTimeout in ms
   * @param splashScreen true to show a loading screen, false otherwise
   * @return a byte array
   * @throws SerialException
   * Thrown serial exception while reading serial port
   */
  public byte[] read(int readTimeout, boolean splashScreen) throws SerialException {

    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      if (splashScreen) {
        this.popup.show();
      }
      SerialPort serialPort = ISerialReader.getSerialPort(this.serialPortName);
      serialPort.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
      serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, readTimeout > 0 ? readTimeout : READ_TIMEOUT, WRITE_TIMEOUT);
      try {
        this.readPort(serialPort, bos, readTimeout > 0 ? readTimeout : READ_TIMEOUT);
      } finally {
        serialPort.closePort();
      }
      return bos.toByteArray();
    } catch (SerialException | IOException e) {
      throw new SerialException(SerialException.TECHNICAL_ERROR, e, e.getMessage());
    } finally {
      if (splashScreen) {
        this.popup.hide();
      }
    }
  }

  private void readPort(SerialPort serialPort, ByteArrayOutputStream bos, int readTimeout) throws SerialException {

         try (InputStream inputStream = serialPort.getInputStream()) {
             // Deadline-based loop: stops at CR/LF, or when the time runs out, returning whatever
             // was collected.
             long endTime = System.currentTimeMillis() + readTimeout;

             while (System.currentTimeMillis() < endTime) {
                 // Busy-polls without sleeping, keeping one core busy until data or the deadline.
                 if (inputStream.available() > 0) {
                     int b = inputStream.read();
                     bos.write(b);
                     // The terminator is written to the output before stopping, so results include
                     // it.
                     if (b == '\r' || b == '\n') {
                        break;
                     }
                 }
             }
         } catch (IOException e) {
             throw new SerialException(SerialException.PORT_READ_ERROR, e, e.getMessage());
         }
     }
}
