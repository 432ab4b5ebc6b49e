package com.raltafen.sante.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callback class that logs the data read.
 */
public class LoggerCallBack implements SerialCallBack {
  private static final Logger LOGGER = LogManager.getLogger(LoggerCallBack.class.getName());
  /**
   * Accumulates every chunk of a read so flush logs the full payload as one UTF-8 string, then
   * empties it for the next read.
   */
  ByteArrayOutputStream bos = new ByteArrayOutputStream();

  @Override
  public void handleDataRead(ByteArrayInputStream data) {
     this.bos.writeBytes(data.readAllBytes());
  }

  @Override
  public void handleException(SerialException exception) {
    LOGGER.error(exception.getMessage());
  }

  @Override
  public void flush() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("QRCODE : {}", bos.toString(StandardCharsets.UTF_8));
    }
    this.bos.reset();
  }
}
