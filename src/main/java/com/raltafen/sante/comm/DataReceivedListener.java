/*
 * Receives jSerialComm port events, passes each received chunk to its own copy of the callbacks as
 * a fresh stream, and reports disconnection or unexpected events as SerialException. A chunk
 * ending in carriage return (13) or line feed (10) cancels the owning AsyncSerialReader's read,
 * interrupting its wait so it flushes and clears these callbacks. Event handling, flush and clear
 * are synchronized on the listener, so they never interleave.
 */
package com.raltafen.sante.comm;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that handle data from serial port.
 */
public class DataReceivedListener implements SerialPortDataListener {
  private final List<SerialCallBack> callBacks = new ArrayList<>();
  private final AsyncSerialReader reader;

  public DataReceivedListener(List<SerialCallBack> callBacks, AsyncSerialReader reader) {
     // Copies the list, so register or unregister calls on the reader after construction do not
     // reach this listener.
     this.callBacks.addAll(callBacks);
     this.reader = reader;
  }

  public synchronized void clearCallbacks() {
     this.callBacks.clear();
  }

   public synchronized void flush() {
      this.callBacks.forEach(SerialCallBack::flush);
   }

  @Override
  public int getListeningEvents() {
    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_DATA_RECEIVED
        | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
  }

  @Override
  public synchronized void serialEvent(SerialPortEvent event) {
    switch (event.getEventType()) {
      case SerialPort.LISTENING_EVENT_DATA_AVAILABLE -> {
        var newData = new byte[event.getSerialPort().bytesAvailable()];
        event.getSerialPort().readBytes(newData, newData.length);
        // Each callback gets its own stream, because reading a ByteArrayInputStream consumes it.
        this.callBacks.forEach(callBack -> callBack.handleDataRead(new ByteArrayInputStream(newData)));
        this.checkReadIsDone(newData);
      }
        case SerialPort.LISTENING_EVENT_PORT_DISCONNECTED -> this.callBacks
              .forEach(callBack -> callBack.handleException(new SerialException(SerialException.TECHNICAL_ERROR, "Reader is disconnected")));
      case SerialPort.LISTENING_EVENT_DATA_RECEIVED -> {
        var receivedData = event.getReceivedData();
        this.callBacks.forEach(callBack -> callBack.handleDataRead(new ByteArrayInputStream(receivedData)));
        this.checkReadIsDone(receivedData);
      }
      default -> this.callBacks
           .forEach(callBack -> callBack.handleException(new SerialException(SerialException.TECHNICAL_ERROR, "Unexpected error")));
    }
  }

  private void checkReadIsDone(byte[] data) {
    // For example, the chunk {0x41, 0x0D} ends in 13 and cancels the read; a null or empty chunk
    // never does.
    if (data != null && data.length > 0 && (data[data.length - 1] == 13  || data[data.length - 1] == 10)) {
      this.reader.cancel();
    }
  }
}
