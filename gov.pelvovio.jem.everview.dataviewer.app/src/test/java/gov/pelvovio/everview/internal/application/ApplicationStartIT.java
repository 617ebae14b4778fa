package gov.pelvovio.everview.internal.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of the viewer as ./start.sh starts it: Equinox with the project's bundles runs
 * Application, whose workbench opens the main window ("EverVIEW Data Viewer", the title
 * StartupManager builds). The window is looked up on the test's X display (xwininfo and xprop,
 * Debian package x11-utils) and must be mapped and belong to the started process (_NET_WM_PID).
 * <p>
 * Runs in the integration-test phase (maven-failsafe-plugin), after every module jar is packaged,
 * so start.sh does not build; it is skipped where no display is set.
 */
public class ApplicationStartIT {

  private static final String TITLE = "EverVIEW Data Viewer";

  /** Bounds the whole start, the resolution of the Eclipse runtime by Maven included. */
  private static final long START_SECONDS = 300;

  /** The jars start.sh builds when one is missing: directory and artifact of each module. */
  private static final String[][] MODULE_JARS = { { "stubs", "gov.pelvovio.everview.stubs" },
      { "gov.pelvovio.jem", "gov.pelvovio.jem" }, { "gov.pelvovio.everview.common", "gov.pelvovio.everview.common" },
      { "gov.pelvovio.everview.netcdftv", "gov.pelvovio.everview.netcdftv" },
      { "gov.pelvovio.everview.netcdfsd", "gov.pelvovio.everview.netcdfsd" },
      { "gov.pelvovio.jem.everview.dataviewer.app", "gov.pelvovio.jem.everview.dataviewer.app" } };

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void startShowsMainWindow() throws Exception {
    String display = System.getenv("DISPLAY");
    Assume.assumeTrue("no DISPLAY set", display != null && !display.isEmpty());

    File module = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
    File root = module.getParentFile();
    for (String[] m : MODULE_JARS) {
      File jar = new File(root, m[0] + "/target/" + m[1] + "-1.0.0.jar");
      assertTrue("not packaged (start.sh would build it): " + jar, jar.isFile());
    }

    File workspace = m_Dir.newFolder("workspace");
    File log = new File(module, "target/ApplicationStartIT-viewer.log");
    ProcessBuilder builder = new ProcessBuilder("bash", new File(root, "start.sh").getPath());
    builder.directory(root).redirectErrorStream(true).redirectOutput(log);
    builder.environment().put("EVERVIEW_DATA", workspace.getPath());
    Process process = builder.start();
    ProcessHandle viewer = process.toHandle();

    try {
      String window = null;
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(START_SECONDS);
      while (window == null && process.isAlive() && System.nanoTime() < end) {
        window = mainWindow(process.pid());
        if (window == null)
          Thread.sleep(1000);
      }
      assertTrue("the viewer ended (exit " + (process.isAlive() ? "-" : process.exitValue())
          + ") before it showed its window:\n" + tail(log), process.isAlive() || window != null);
      assertNotNull("no main window \"" + TITLE + "\" within " + START_SECONDS + " s:\n" + tail(log),
          window);
    } finally {
      end(viewer);
    }

    assertFalse(viewer.isAlive());
    assertEquals("processes left running on the test's workspace", 0,
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
            .map(c -> c.contains(workspace.getPath())).orElse(false)).count());
  }

  /**
   * The id of the viewer's main window: a mapped window whose title starts with TITLE and
   * whose _NET_WM_PID is the viewer's (start.sh ends in exec java, so that is the started
   * process); null while there is none.
   */
  private static String mainWindow(long p_Pid) throws Exception {
    for (String line : run("xwininfo", "-root", "-tree").split("\n")) {
      String l = line.trim();
      if (!l.startsWith("0x") || !l.contains(" \"" + TITLE))
        continue;
      String id = l.substring(0, l.indexOf(' '));
      if (run("xwininfo", "-id", id).contains("IsViewable")
          && run("xprop", "-id", id, "_NET_WM_PID").trim().endsWith("= " + p_Pid))
        return id;
    }
    return null;
  }

  private static String run(String... p_Command) throws Exception {
    Process p = new ProcessBuilder(p_Command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(String.join(" ", p_Command) + ": " + out, 0, p.waitFor());
    return out;
  }

  /** Ends the started process and every process under it: terminate, then kill after 30 s. */
  private static void end(ProcessHandle p_Root) throws Exception {
    List<ProcessHandle> tree = new ArrayList<>(p_Root.descendants().collect(Collectors.toList()));
    tree.add(0, p_Root);
    tree.forEach(ProcessHandle::destroy);
    for (ProcessHandle h : tree) {
      try {
        h.onExit().get(30, TimeUnit.SECONDS);
      } catch (java.util.concurrent.TimeoutException e) {
        h.destroyForcibly();
        h.onExit().get(10, TimeUnit.SECONDS);
      }
    }
  }

  private static String tail(File p_Log) throws IOException {
    List<String> lines = p_Log.isFile()
        ? List.of(new String(Files.readAllBytes(p_Log.toPath()), StandardCharsets.UTF_8).split("\n"))
        : List.of();
    return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
  }
}
