package com.raltafen.sante.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main serial reader class.
 * <p>
 *    This class manage the access to the connected serial reader.
 *    Each connected serial port will be accessible as direct, asynchronous
 *    or legacy reader.
 * </p>
 */
public class SerialReader {

   static final Logger LOGGER = LogManager.getLogger(SerialReader.class.getName());

   /**
    * Direct and legacy readers check only that the name isn't blank; the port is looked up at read
    * time.
    */
   public static final String EMPTY_PORT_NAME = "Le nom du port ne peut pas être vide";

   private SerialReader() {}

   /**
    * Return a direct reader.
    * <p>
    *    Direct means that communication with reader is synchronous,
    *    it means that the reading is blocking, the normal main thread will be waiting
    *    until the end of read.
    * </p>
    * @param serialPortName serial port name to access to
    * @return a direct reader
    * @throws SerialException
    * Thrown exception if the serial port name is empty
    */
   public static DirectSerialReader getDirectReader(String serialPortName) throws SerialException {
      // Rejects null, empty or whitespace-only names before any port lookup.
      if (StringUtils.isBlank(serialPortName)) {
        throw new SerialException(SerialException.TECHNICAL_ERROR, EMPTY_PORT_NAME);
      }
      return new DirectSerialReader(serialPortName);
   }

   /**
    * Return a asynchronous reader.
    * <p>
    *    Asynchronous read means that the reading is not blocking the main thread,
    *    each read is performed in a different thread.
    * </p>
    * @param serialPortName serial port name to access to
    * @return a asynchronous reader
    * @throws SerialException
    * Thrown exception if the serial port name is empty or the serial port cannot be found.
    */
   public static AsyncSerialReader getAsyncReader(String serialPortName) throws SerialException {
      // Besides the blank check, the constructor resolves the port now, so an unknown name throws
      // READER_SEARCH_ERROR here.
      if (StringUtils.isBlank(serialPortName)) {
        throw new SerialException(SerialException.TECHNICAL_ERROR, EMPTY_PORT_NAME);
      }
      return new AsyncSerialReader(serialPortName);
   }


   /**
    * Return a direct reader to read legacy device.
    * <p>
    *    Direct means that communication with reader is synchronous,
    *    it means that the reading is blocking, the normal main thread will be waiting
    *    until the end of read.
    * </p>
    * @param serialPortName serial port name to access to
    * @return a direct reader
    * @throws SerialException
    * Thrown exception if the serial port name is empty
    */
   public static DirectLegacyReader getLegacyReader(String serialPortName) throws SerialException {
      // Legacy reads return as soon as some data is there, rather than waiting for a line
      // terminator.
      if (StringUtils.isBlank(serialPortName)) {
        throw new SerialException(SerialException.TECHNICAL_ERROR, EMPTY_PORT_NAME);
      }
      return new DirectLegacyReader(serialPortName);
   }

   /**
    * Return a list of committed port names.
    * @return a serial port name list
    */
   public static List<String> getPortList() {
      // Same filtering as the lookup, so every name listed here can be passed to the reader
      // factories.
      return ISerialReader.getSerialPortList().stream().map(SerialPort::getSystemPortName).toList();
   }

   /**
    * Log all accessible serial ports.
    * <p>
    *    Display the following ports information : <p>
    *    <ul>
    *       <li>System port name</li>
    *       <li>Port path</li>
    *       <li>Port descriptive name</li>
    *       <li>Port description</li>
    *       <li>Port location</li>
    *    </ul>
    * <p/>
    */
   public static void logPortList() {
      LOGGER.info("**********************************************************************************");
      LOGGER.info("          Serial port list");
      LOGGER.info(" ");
      // Logs one line per port, in the order the library lists them.
      ISerialReader.getSerialPortList().forEach(port -> {
        LOGGER.info("{} - {} - {} - {} - {}",
            port.getSystemPortName(),
            port.getSystemPortPath(),
            port.getDescriptivePortName(),
            port.getPortDescription(),
            port.getPortLocation());
      });
      LOGGER.info("**********************************************************************************");
   }
}
