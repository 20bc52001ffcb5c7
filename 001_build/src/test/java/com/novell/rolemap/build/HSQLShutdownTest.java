/*
 * Tests the HSQLShutdown command-line tool against a live HSQLDB server and a bad invocation. The
 * first test starts an in-process server on a temporary database, captures standard output while
 * calling main with a database name and user, and then checks both the printed message and that
 * the database now refuses connections. The second test runs the tool in a child JVM with a single
 * argument, so its exit status and usage text can be checked.
 */
package com.novell.rolemap.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HSQLShutdownTest {

    @Test
    void shutsDownTheDatabaseOfTheRunningServer(@TempDir Path dir) throws Exception {
        Server server = new Server();
        // A null log writer keeps the server's own log out of the captured output.
        server.setLogWriter(null);
        server.setDatabaseName(0, "rmadb");
        server.setDatabasePath(0, "file:" + dir.resolve("rmadb"));
        server.start();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Autoflush is on, so printed lines reach the buffer before the assertions read it.
            System.setOut(new PrintStream(out, true));
            HSQLShutdown.main(new String[] {"rmadb", "SA"});
            assertTrue(out.toString().contains("The database was shutdown successfully."), out.toString());
            // Once the database is shut down, a new connection to the same alias must fail.
            assertThrows(SQLException.class,
                    () -> DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/rmadb", "SA", ""));
        } finally {
            // Standard output is restored before the server stops, and both happen even when an
            // assertion fails.
            System.setOut(console);
            server.stop();
        }
    }

    @Test
    void oneArgumentPrintsUsageAndExits1() throws Exception {
        // A separate JVM on the same class path runs the tool, so its exit status can be read
        // without ending the test run.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HSQLShutdown.class.getName(), "rmadb")
                .redirectErrorStream(true).start();
        // The whole output is read before waitFor so a full pipe cannot block the child, and the
        // merged stderr means the usage text is found on either stream.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out.contains("Usage: dbname username password"), out);
    }
}
