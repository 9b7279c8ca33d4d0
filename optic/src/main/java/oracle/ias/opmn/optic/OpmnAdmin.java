/*
 * Runs <oraHome>/opmn/bin/opmnctl, whose path is built once in the constructor, with "start" or
 * "shutdown" and waits for it to exit. A failed launch, an interruption or a nonzero exit code
 * each becomes an OpticException.
 */
package oracle.ias.opmn.optic;

import java.io.File;
import java.io.IOException;

/**
 * Starts and stops the opmn server of a home through that home's opmn/bin/opmnctl, whose output
 * goes to this program's own.
 */
public class OpmnAdmin {

  private String opmnctl;

  public OpmnAdmin(String oraHome) {
    String sep = File.separator;
    opmnctl = oraHome + sep + "opmn" + sep + "bin" + sep + "opmnctl";
  }

  public void startOpmnServer() throws OpticException {
    run("start");
  }

  public void shutdownOpmnServer() throws OpticException {
    run("shutdown");
  }

  private void run(String command) throws OpticException {
    int rc;
    try {
      // inheritIO sends the child's output to this process's streams, and waitFor blocks until
      // opmnctl exits.
      rc = new ProcessBuilder(new String[] {opmnctl, command}).inheritIO().start().waitFor();
    } catch (IOException e) {
      throw new OpticException("Cannot run " + opmnctl + " " + command, e);
    } catch (InterruptedException e) {
      throw new OpticException("Interrupted while running " + opmnctl + " " + command, e);
    }
    // A nonzero exit code is reported as a failure along with the code.
    if (rc != 0) {
      throw new OpticException(opmnctl + " " + command + " failed with exit code " + rc);
    }
  }
}
