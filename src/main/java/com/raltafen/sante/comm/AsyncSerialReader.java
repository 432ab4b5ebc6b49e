package com.raltafen.sante.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Popup;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asynchronous serial port reader.
 */
public class AsyncSerialReader implements ISerialReader {
   private static final Logger LOGGER = LogManager.getLogger(AsyncSerialReader.class.getName());
   /**
    * Callbacks registered here are copied into each listener when a read starts, so later changes
    * don't affect a running read.
    */
   private final List<SerialCallBack> callBacks = new ArrayList<>();
   private Popup popup;
   private final SerialPort serialPort;
   Future<?> future;

   /**
    * Looks up the port at construction, so an unknown name fails here rather than at read time.
    */
   protected AsyncSerialReader(String serialPortName) throws SerialException {
      this.serialPort = ISerialReader.getSerialPortByName(serialPortName);
   }

   /**
    * Register a asynchronous callback for read
    * @param callBack serial callback
    */
   public void register(SerialCallBack callBack) {
      this.callBacks.add(callBack);
   }

   public List<SerialCallBack> getCallBacks() {
      return callBacks;
   }

   /**
    * Unregister a asynchronous callback for read
    * @param callBack serial callback
    */
   public void unregister(SerialCallBack callBack) {
      this.callBacks.remove(callBack);
   }

   /**
    * Clear callbacks from this asynchronous reader.
    */
   public void clearCallBacks() {
      this.callBacks.clear();
   }

   /**
    * Read bytes from serial port asynchronously.
    * <p>
    *    Asynchronously means that the method will not be blocked because the process will be handled in a different thread.
    * </p>
    * @param timeout max duration allowed for the read
    * @param splashScreen true to show a splash screen, false otherwise
    * @throws SerialException
    * Thrown exception while a asynchronous read.
    */
   public void read(int timeout, boolean splashScreen) throws SerialException {
      // A read with no callback would have nowhere to deliver data, so it is refused up front.
      if (CollectionUtils.isEmpty(this.callBacks)) {
        throw new SerialException(SerialException.MISSING_CALLBACK_ERROR);
      }
      // A fresh single-thread executor per read; shutdown lets the submitted task finish, then the
      // thread ends.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      future = executor.submit(() -> this.readInternal(timeout, splashScreen));
      executor.shutdown();
   }

   /**
    * Cancel the current asynchronous read.
    */
   public void cancel() {
      // Also called from the listener when a line terminator arrives, which interrupts the sleep
      // below and ends the read early.
      if (future != null && !future.isCancelled() && !future.isDone()) {
         future.cancel(true);
      }
   }

   /**
    * The port stays open for the whole timeout unless cancelled; data arrives through the
    * listener, not this thread.
    */
   private void readInternal(int timeout, boolean splashScreen) {
      if (ISerialReader.open(serialPort)) {
         if (splashScreen) {
             this.popup = ISerialReader.prepareSplashScreen();
             this.popup.show();
         }

         LOGGER.debug("Serial port available");
         DataReceivedListener listener = new DataReceivedListener(this.callBacks, this);
         this.serialPort.addDataListener(listener);

         try {
            TimeUnit.MILLISECONDS.sleep(timeout);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so cancellation stays visible; the finally block still
            // cleans up.
            Thread.currentThread().interrupt();
         } finally {
            LOGGER.debug("Scan ended");
            // Flush must run before the callbacks are cleared, otherwise no callback is told the
            // read ended.
            listener.flush();
            listener.clearCallbacks();
            serialPort.removeDataListener();
            serialPort.closePort();
            if (splashScreen) {
               this.popup.hide();
            }
         }
      } else {
         LOGGER.warn("Failed to open Serial Port {}", serialPort.getSystemPortName());
         SerialException exception = new SerialException(SerialException.PORT_OPEN_ERROR,
               String.valueOf(serialPort.getLastErrorCode()), String.valueOf(serialPort.getLastErrorLocation()));
         this.callBacks.forEach(callBack -> {
            callBack.handleException(exception);
            callBack.flush();
         });
      }
   }
}
