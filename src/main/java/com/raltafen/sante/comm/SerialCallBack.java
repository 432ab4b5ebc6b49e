package com.raltafen.sante.comm;

import java.io.ByteArrayInputStream;

/**
 * Callback interface for serial communication.
 */
public interface SerialCallBack {

  /**
   * Handle data read from serial port.
   * @param data bytes from serial port
   */
  void handleDataRead(ByteArrayInputStream data);

  /**
   * Handle exception while reading serial port.
   * @param exception exception thrown when reading serial port
   */
  void handleException(SerialException exception);

  /**
   * Notify end of read serial port.
   */
  void flush();
}
