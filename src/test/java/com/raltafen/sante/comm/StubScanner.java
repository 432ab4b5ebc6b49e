package com.raltafen.sante.comm;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scanner stand-in {@code stubs/scanner} under a port name of its own, for the tests.
 */
final class StubScanner implements AutoCloseable {
  private final Process process;
  private final Writer input;

  StubScanner(String portName) throws IOException, InterruptedException {
    this.process = new ProcessBuilder("stubs/scanner", portName).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
    this.input = new OutputStreamWriter(this.process.getOutputStream(), StandardCharsets.UTF_8);
    Path link = Path.of("/dev", portName);
    // Waits at most 100 × 50 ms = 5 s for the port link; if it never appears, construction still
    // succeeds.
    for (int i = 0; i < 100 && !Files.exists(link); i++) {
      Thread.sleep(50);
    }
  }

  /**
   * Scans a code: the stand-in sends it ended by CR.
   */
  void send(String code) throws IOException {
    // A code that contains a newline is sent as several codes.
    this.input.write(code + "\n");
    this.input.flush();
  }

  /**
   * Ends the stand-in's input, which removes the port.
   */
  @Override
  public void close() throws IOException, InterruptedException {
    this.input.close();
    this.process.waitFor(5, TimeUnit.SECONDS);
  }
}
