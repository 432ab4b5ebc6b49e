package com.raltafen.sante.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Popup;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synchronous reader class.
 * <p>
 *    The serial communication is blocking, it means that the thread which read a input
 *    will be in a waiting mode until the end of read.
 * </p>
 */
public class DirectLegacyReader implements ISerialReader {

  private static final Logger LOGGER = LogManager.getLogger(DirectLegacyReader.class.getName());

  /**
   * Used when the caller passes zero or a negative timeout: 60000 ms, one minute.
   */
  private static final int READ_TIMEOUT = 60000;
  private static final int WRITE_TIMEOUT = 0;
  private Popup popup;
  private String serialPortName;

  protected DirectLegacyReader(String serialPortName) {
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
      // Semi-blocking: a read returns as soon as at least one byte arrives or the timeout expires.
      serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, readTimeout > 0 ? readTimeout : READ_TIMEOUT, WRITE_TIMEOUT);
      try {
        this.readPort(serialPort, bos);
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

  private void readPort(SerialPort serialPort, ByteArrayOutputStream bos) throws SerialException {
    // At most 2048 bytes are returned per read; longer input is cut off.
    final int bufferSize = 2048;

    try {
      byte[] buffer = new byte[bufferSize];
      int readBytes = serialPort.readBytes(buffer, buffer.length);
      // A first read returning a single byte is followed by a read of the remaining data
      if (readBytes == 1) {
        byte[] remainingBuffer = new byte[bufferSize - 1];
        readBytes += serialPort.readBytes(remainingBuffer, remainingBuffer.length);
        System.arraycopy(remainingBuffer, 0, buffer, 1, remainingBuffer.length);
        
      }
      LOGGER.debug("read : {} bytes", readBytes);
      // Keeps only the bytes actually read; for example 1 + 12 gives a 13-byte result.
      IOUtils.write(Arrays.copyOf(buffer, readBytes), bos);
    } catch (Exception e) {
      throw new SerialException(SerialException.PORT_READ_ERROR, e);
    }
  }
}
