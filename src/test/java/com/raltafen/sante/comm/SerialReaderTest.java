/*
 * Tests each SerialReader factory and reader against stub scanner processes, each of which creates
 * a symbolic link under /dev named after its port. One shared stub on PORT is started before all
 * tests and closed after them. Tests that must lose a port start a stub of their own, so the
 * shared one stays up. Asynchronous results are seen through RecordingCallBack, and logged text
 * through captureLog, which attaches a writer appender to a class's logger.
 */
package com.raltafen.sante.comm;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Each job of {@link SerialReader}, run against the scanner stand-in, then its error paths.
 */
class SerialReaderTest {
  private static final String PORT = "ttyTestScanner";
  /**
   * Shared by every test that reads PORT; codes sent to it queue until a reader takes them.
   */
  private static StubScanner scanner;

  @BeforeAll
  static void startScanner() throws Exception {
    // The constructor polls up to 100 times at 50 ms, so it waits at most 5 s for the /dev link
    // before tests open the port.
    scanner = new StubScanner(PORT);
  }

  @AfterAll
  static void stopScanner() throws Exception {
    // Closing ends the stub's input, which removes the port; it waits up to 5 s for the process to
    // exit.
    scanner.close();
  }

  /**
   * Records what an asynchronous read hands to its callbacks.
   */
  private static final class RecordingCallBack implements SerialCallBack {
    /**
     * Collects every chunk in arrival order, so the whole code can be compared once flush has run.
     */
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Released by the first flush; tests await it with a timeout to learn that the read has ended.
     */
    final CountDownLatch flushed = new CountDownLatch(1);
    /**
     * Holds only the first reported exception, because later complete calls on a finished future
     * do nothing.
     */
    final CompletableFuture<SerialException> exception = new CompletableFuture<>();

    @Override
    public void handleDataRead(ByteArrayInputStream chunk) {
      // readAllBytes drains the chunk in one call, however many bytes it carries.
      this.data.writeBytes(chunk.readAllBytes());
    }

    @Override
    public void handleException(SerialException e) {
      this.exception.complete(e);
    }

    @Override
    public void flush() {
      this.flushed.countDown();
    }
  }

  /**
   * Logs the named class's INFO messages into the returned writer.
   */
  private static StringWriter captureLog(Class<?> loggingClass) {
    StringWriter out = new StringWriter();
    // The default pattern layout writes each message followed by the line separator, which the
    // QRCODE assertions rely on.
    Appender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, out,
        loggingClass.getName(), false, true);
    appender.start();
    Logger logger = (Logger) LogManager.getLogger(loggingClass.getName());
    logger.addAppender(appender);
    // INFO is set so that the info-level messages reach the appender whatever the configured level
    // is.
    logger.setLevel(Level.INFO);
    return out;
  }

  @Test
  void listsAndLogsTheScannerPort() {
    assertTrue(SerialReader.getPortList().contains(PORT));
    StringWriter log = captureLog(SerialReader.class);
    SerialReader.logPortList();
    // Each port is logged as its name, then its /dev path, then further text.
    assertTrue(log.toString().contains(PORT + " - /dev/" + PORT + " - "), log.toString());
  }

  @Test
  void directReadStopsAtEachCr() throws Exception {
    DirectSerialReader reader = SerialReader.getDirectReader(PORT);
    // The stub ends each line with CR, so the read stops after the first one. The next read
    // returns DIRECT-2, which shows the queued DIRECT-LOST line is not handed to it.
    scanner.send("DIRECT-1\nDIRECT-LOST");
    assertEquals("DIRECT-1\r", new String(reader.read(5000, false), StandardCharsets.UTF_8));
    scanner.send("DIRECT-2");
    assertEquals("DIRECT-2\r", new String(reader.read(5000, true), StandardCharsets.UTF_8));
  }

  @Test
  void legacyReadReturnsTheCode() throws Exception {
    DirectLegacyReader reader = SerialReader.getLegacyReader(PORT);
    scanner.send("LEGACY");
    assertEquals("LEGACY\r", new String(reader.read(5000, false), StandardCharsets.UTF_8));
  }

  @Test
  void asyncReadEndsAtTheCr() throws Exception {
    AsyncSerialReader reader = SerialReader.getAsyncReader(PORT);
    RecordingCallBack callBack = new RecordingCallBack();
    reader.register(callBack);
    // The read starts before the code is sent, so the code arrives while the port is already being
    // listened to.
    reader.read(20000, false);
    scanner.send("ASYNC");
    assertTrue(callBack.flushed.await(5, TimeUnit.SECONDS));
    assertEquals("ASYNC\r", callBack.data.toString(StandardCharsets.UTF_8));
  }

  @Test
  void asyncReadReportsALostScanner() throws Exception {
    String port = "ttyLostScanner";
    StubScanner lost = new StubScanner(port);
    AsyncSerialReader reader = SerialReader.getAsyncReader(port);
    RecordingCallBack callBack = new RecordingCallBack();
    reader.register(callBack);
    reader.read(20000, false);
    // The pause lets the read open the port before the stub removes it in the middle of the read.
    Thread.sleep(1000);
    lost.close();
    assertEquals(SerialException.TECHNICAL_ERROR, callBack.exception.get(5, TimeUnit.SECONDS).getCode());
    // Cancel and clear first, so the first callback gets nothing from the second read.
    reader.cancel();
    // The port is gone when the next read starts: it can't be opened, and the read ends at once.
    reader.clearCallBacks();
    RecordingCallBack next = new RecordingCallBack();
    reader.register(next);
    reader.read(20000, false);
    assertEquals(SerialException.PORT_OPEN_ERROR, next.exception.get(5, TimeUnit.SECONDS).getCode());
    // flush still runs after an open failure, so listeners learn that the read is over.
    assertTrue(next.flushed.await(5, TimeUnit.SECONDS));
  }

  @Test
  void legacyReadClosesTheLostScannersPort() throws Exception {
    String port = "ttyLostLegacy";
    StubScanner lost = new StubScanner(port);
    // The link target is read now, because closing the stub removes the link.
    String pty = Files.readSymbolicLink(Path.of("/dev", port)).toString();
    DirectLegacyReader reader = SerialReader.getLegacyReader(port);
    // The stub closes on another thread one second in, while this thread is blocked in a read that
    // may wait 5 s.
    CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> assertDoesNotThrow(lost::close));
    assertThrows(SerialException.class, () -> reader.read(5000, false));
    // Lists this process's open descriptors; none may still point at the removed device.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      assertFalse(fds.anyMatch(fd -> {
        try {
          // split drops any suffix after a space, such as the " (deleted)" that Linux appends to
          // links of removed files.
          return Files.readSymbolicLink(fd).toString().split(" ")[0].equals(pty);
        } catch (IOException closedMeanwhile) {
          // A descriptor closed between listing and lookup cannot point at the device.
          return false;
        }
      }));
    }
  }

  @Test
  void loggerCallBackLogsEveryChunkAsOneCode() {
    StringWriter log = captureLog(LoggerCallBack.class);
    LoggerCallBack callBack = new LoggerCallBack();
    callBack.handleDataRead(new ByteArrayInputStream("QR-".getBytes(StandardCharsets.UTF_8)));
    callBack.handleDataRead(new ByteArrayInputStream("42".getBytes(StandardCharsets.UTF_8)));
    callBack.flush();
    assertTrue(log.toString().contains("QRCODE : QR-42" + System.lineSeparator()), log.toString());
    callBack.handleDataRead(new ByteArrayInputStream("7".getBytes(StandardCharsets.UTF_8)));
    // After a flush the buffer starts over, so this logs 7 and not QR-427.
    callBack.flush();
    assertTrue(log.toString().contains("QRCODE : 7" + System.lineSeparator()), log.toString());
  }

  @Test
  void blankPortNamesAreRefusedInFrench() {
    // A blank, an empty and a null name are each refused by a different factory.
    List<Executable> factories = List.of(() -> SerialReader.getDirectReader(" "),
        () -> SerialReader.getLegacyReader(""), () -> SerialReader.getAsyncReader(null));
    for (Executable factory : factories) {
      SerialException e = assertThrows(SerialException.class, factory);
      assertEquals(SerialException.TECHNICAL_ERROR, e.getCode());
      assertEquals("Erreur technique : " + SerialReader.EMPTY_PORT_NAME, e.getMessage());
    }
  }

  @Test
  void unknownPortFailsAtAsyncLookupButAtDirectRead() throws Exception {
    // The async factory looks the port up at once, while the direct factory defers the lookup
    // until read.
    SerialException lookup = assertThrows(SerialException.class, () -> SerialReader.getAsyncReader("ttyNone"));
    assertEquals(SerialException.READER_SEARCH_ERROR, lookup.getCode());
    DirectSerialReader reader = SerialReader.getDirectReader("ttyNone");
    SerialException read = assertThrows(SerialException.class, () -> reader.read(100, false));
    assertEquals(SerialException.TECHNICAL_ERROR, read.getCode());
    // The read's failure wraps the lookup error, so its message ends with the lookup message.
    assertTrue(read.getMessage().endsWith(lookup.getMessage()), read.getMessage());
  }

  @Test
  void asyncReadNeedsACallBack() throws Exception {
    AsyncSerialReader reader = SerialReader.getAsyncReader(PORT);
    SerialCallBack callBack = new RecordingCallBack();
    Executable read = () -> reader.read(100, false);
    assertEquals(SerialException.MISSING_CALLBACK_ERROR, assertThrows(SerialException.class, read).getCode());
    reader.register(callBack);
    reader.unregister(callBack);
    // Unregistering the only callback leaves the reader unable to read again.
    assertEquals(SerialException.MISSING_CALLBACK_ERROR, assertThrows(SerialException.class, read).getCode());
    reader.register(callBack);
    reader.clearCallBacks();
    assertEquals(SerialException.MISSING_CALLBACK_ERROR, assertThrows(SerialException.class, read).getCode());
  }

  @Test
  void errorLabelFallsBackToTheCode() {
    ResourceBundle bundle = ResourceBundle.getBundle("com.raltafen.sante.comm.i18n.exception", Locale.FRENCH);
    assertEquals("UNKNOWN_ERROR", SerialException.getErrorLabel(bundle, "UNKNOWN_ERROR"));
    // With a format argument, the result is still the code itself.
    assertEquals(SerialException.PORT_OPEN_ERROR, SerialException.getErrorLabel(bundle, SerialException.PORT_OPEN_ERROR, "1"));
  }

  @Test
  void onMacOnlyCuPortsAreListed() throws Exception {
    // jSerialComm reads os.name when it loads, so it is loaded before the name changes.
    SerialReader.getPortList();
    String os = System.getProperty("os.name");
    try (StubScanner cu = new StubScanner("cuTestScanner")) {
      System.setProperty("os.name", "Mac OS X");
      // With os.name set to Mac OS X, only cu-prefixed ports are listed, so the tty-named shared
      // port drops out.
      List<String> names = SerialReader.getPortList();
      assertTrue(names.contains("cuTestScanner"), names.toString());
      assertFalse(names.contains(PORT), names.toString());
    } finally {
      // Restored in finally, so later tests see the real name even when an assertion fails.
      System.setProperty("os.name", os);
    }
  }
}
