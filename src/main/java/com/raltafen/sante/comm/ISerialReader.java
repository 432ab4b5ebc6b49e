package com.raltafen.sante.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Serial reader interface.
 */
public interface ISerialReader {

   /**
    * Return a port serial from a name.
    * @param serialPortName serial port name
    * @return a serial port
    * @throws SerialException
    * Thrown exception if the port hasn't been opened.
    */
   static SerialPort getSerialPort(String serialPortName) throws SerialException {
     SerialPort serialPort = ISerialReader.getSerialPortByName(serialPortName);

     // Opening failure is reported with the library's last error code and location as message
     // parameters.
     if (ISerialReader.open(serialPort)) {
        return serialPort;
     }

     throw new SerialException(SerialException.PORT_OPEN_ERROR,
             String.valueOf(serialPort.getLastErrorCode()),
             String.valueOf(serialPort.getLastErrorLocation()));

   }

   static boolean open(SerialPort serialPort) {
     // RTS is raised before opening, so the line is asserted as soon as the port opens.
     serialPort.allowElevatedPermissionsRequest();
     serialPort.setRTS();
     return serialPort.openPort();
   }

   static List<SerialPort> getSerialPortList() {
     // Both listing and lookup by name go through this filter, so filtered-out ports can't be
     // opened by name either.
     return Arrays.stream(SerialPort.getCommPorts()).filter(commPort -> isAcceptablePortName(commPort)).toList();
   }


   private static boolean isAcceptablePortName(SerialPort commPort) {
     final String os = System.getProperty("os.name");
     boolean result = true;

     // On macOS only names containing "cu" are kept; other systems keep every port.
     if (os.toLowerCase().contains("mac")) {
       // Only "cu" file should be used on MacOS.
       final String portName = commPort.getSystemPortName();
       result = portName.contains("cu");
     }

     return result;
   }


   /**
    * Return a serial port by its name.
    * @param serialPortName serial port name
    * @return a serial port
    * @throws SerialException
    * Thrown exception if the serial port name is empty or no port has this name.
    */
    static SerialPort getSerialPortByName(String serialPortName) throws SerialException {
     if (StringUtils.isBlank(serialPortName)) {
       throw new SerialException(SerialException.TECHNICAL_ERROR, SerialReader.EMPTY_PORT_NAME);
     }
     // The match is exact and case-sensitive on the system port name; the first match wins.
     var portOptional = ISerialReader.getSerialPortList().stream().filter(port -> port.getSystemPortName().equals(serialPortName)).findFirst();

     if (portOptional.isPresent()) {
       return portOptional.get();
     }

     throw new SerialException(SerialException.READER_SEARCH_ERROR);
   }

   /**
    * Prepare a loading screen.
    * @return a loading screen
    */
   static Popup prepareSplashScreen() {
     // The resource must be on the classpath; the popup is centred on the screen, 200x200.
     ImageIcon gif = new ImageIcon(ISerialReader.class.getClassLoader().getResource("scan-animation-zoom.gif"));
     final JLabel label = new JLabel();
     label.setIcon(gif);
     final JPanel panel = new JPanel(new BorderLayout());
     panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
     panel.setBackground(Color.WHITE);
     panel.setSize(200, 200);
     label.setDoubleBuffered(true);
     panel.add(label);

     final int x = (Toolkit.getDefaultToolkit().getScreenSize().width - panel.getWidth()) / 2;
     final int y = (Toolkit.getDefaultToolkit().getScreenSize().height - panel.getHeight()) / 2;
     PopupFactory factory = new PopupFactory();
     // A null owner gives a popup not tied to any window.
     return factory.getPopup(null, panel, x, y);
   }
}
