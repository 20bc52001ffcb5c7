/*
 * Tests the RmaConfig tool that edits idmrmap_logging.xml. "+N" and "-N" add and remove the Naudit
 * appender-ref in the com.novell category. "+S" with "@host[:port]" and a protocol setting adds
 * the Syslog ref and fills in the Syslog appender's params. Before each test, the tool's classes
 * and the shipped tomcat tree are copied into a temporary directory. Each case then runs the tool
 * in a child JVM, checks its exit status and output, and reads the rewritten file back with XPath,
 * including the ".org" and ".bak" backups.
 */
package com.novell.rolemap.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * RmaConfig exits through System.exit and finds its file beside its classes, so each run is a child
 * java process on a copy of its classes and tomcat/conf.
 */
class RmaConfigTest {
	/**
	 * The tool prints this line after writing the file, so the tests match it instead of parsing
	 * the output.
	 */
	private static final String UPDATED = "Updated configuration file successfully.";
	/**
	 * Counts appender-refs with the name filled into %s under the com.novell category, so it
	 * yields "1" when the ref is present and "0" when it is not.
	 */
	private static final String REFS = "count(//category[@name='com.novell']/appender-ref[@ref='%s'])";

	@TempDir
	Path m_dir;
	Path m_xml;

	@BeforeEach
	void copyTool() throws IOException {
		copyTree(Path.of("target", "classes"), m_dir.resolve("classes"));
		// the shipped file from its source, as a user's runs may have edited the one in target
		copyTree(Path.of("src", "main", "tomcat"), m_dir.resolve("tomcat"));
		m_xml = m_dir.resolve(Path.of("tomcat", "conf", "idmrmap_logging.xml"));
		// The DTD comes from target and is placed beside the XML, where a relative DTD reference
		// in the file resolves when XPath parses it.
		Files.copy(Path.of("target", "tomcat", "conf", "log4j.dtd"), m_xml.resolveSibling("log4j.dtd"));
	}

	@Test
	void nAuditRefIsAddedAndRemovedKeepingBackups() throws Exception {
		String original = Files.readString(m_xml);
		assertTrue(run(0, "+N").contains(UPDATED));
		assertEquals("1", xpath(String.format(REFS, "Naudit")));
		// The first run saves the untouched file as ".org".
		assertEquals(original, Files.readString(backup("org")));
		String enabled = Files.readString(m_xml);

		assertTrue(run(0, "-N").contains(UPDATED));
		assertEquals("0", xpath(String.format(REFS, "Naudit")));
		// ".bak" holds the state from before the latest run, while ".org" keeps the very first
		// state.
		assertEquals(enabled, Files.readString(backup("bak")));
		assertEquals(original, Files.readString(backup("org")));
	}

	@Test
	void syslogRefAndParamsAreSetAndRefRemoved() throws Exception {
		// The keystore only has to exist, because a missing keystore path is one of the rejected
		// inputs.
		Path keystore = Files.createFile(m_dir.resolve("key.jks"));
		assertTrue(run(0, "+S,@localhost:1520,ssl:" + keystore + ":pw").contains(UPDATED));
		assertEquals("1", xpath(String.format(REFS, "Syslog")));
		assertEquals("localhost:1520", param("syslogHost"));
		assertEquals("ssl", param("syslogProtocol"));
		assertEquals(keystore.toString(), param("syslogSslKeystoreFile"));
		assertEquals("pw", param("syslogSslKeystorePassword"));

		// a host without a port is taken as given
		assertTrue(run(0, "+S,@localhost").contains(UPDATED));
		assertEquals("localhost", param("syslogHost"));

		assertTrue(run(0, "-S").contains(UPDATED));
		assertEquals("0", xpath(String.format(REFS, "Syslog")));
	}

	@Test
	void syslogSettingsWithoutTheirEntryAreNotWritten() throws Exception {
		String shipped = Files.readString(m_xml);
		// With the protocol param removed, the run shows the tool updates existing params but
		// never adds missing ones.
		Files.writeString(m_xml, shipped.replace("<param name=\"syslogProtocol\" value=\"udp\"/>", ""));
		assertTrue(run(0, "+S,@localhost:1520,tcp").contains(UPDATED));
		assertEquals("localhost:1520", param("syslogHost"));
		assertEquals("0", xpath("count(//param[@name='syslogProtocol'])"));

		// With no appender named Syslog, the ref is still added, but the first syslogHost param,
		// now in the renamed appender, keeps its shipped value.
		Files.writeString(m_xml, shipped.replace("name=\"Syslog\"", "name=\"Other\""));
		assertTrue(run(0, "+S,@localhost:1520,tcp").contains(UPDATED));
		assertEquals("1", xpath(String.format(REFS, "Syslog")));
		assertEquals("localhost:1514", xpath("//param[@name='syslogHost']/@value"));
	}

	@Test
	void badInputExits1AndLeavesTheFileAlone() throws Exception {
		String original = Files.readString(m_xml);
		assertTrue(run(1).contains("Usage:"));
		// The rejected inputs are an unknown letter, a port above 65535, a non-numeric port and a
		// keystore that does not exist; each must print an error and usage without a stack trace.
		for (String bad : new String[] { "+X", "+S,@localhost:70000", "+S,@localhost:abc",
				"+S,ssl:" + m_dir.resolve("missing.jks") + ":pw" }) {
			String out = run(1, bad);
			assertTrue(out.contains("ERROR: ") && out.contains("Usage:"), out);
			assertFalse(out.contains("Exception"), out);
		}
		assertEquals(original, Files.readString(m_xml));
		// No ".org" file exists afterwards, so input is validated before any backup is written.
		assertFalse(Files.exists(backup("org")));

		// A file without a com.novell category is rejected as an invalid configuration.
		Files.writeString(m_xml, "<log4j:configuration><category name=\"org\"/></log4j:configuration>");
		assertTrue(run(1, "+N").contains("ERROR: Invalid RMA Auditing configuration file"));
	}

	private Path backup(String suffix) {
		// The suffix is appended to the full file name, for example "idmrmap_logging.xml.org".
		return m_xml.resolveSibling(m_xml.getFileName() + "." + suffix);
	}

	private String param(String name) throws Exception {
		return xpath("//appender[@name='Syslog']/param[@name='" + name + "']/@value");
	}

	private String xpath(String expression) throws Exception {
		// The file is parsed afresh on each call, so it reflects the child's latest write, and a
		// missing attribute evaluates to an empty string.
		return XPathFactory.newInstance().newXPath().evaluate(expression, new InputSource(m_xml.toUri().toString()));
	}

	private String run(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", m_dir.resolve("classes").toString(), RmaConfig.class.getName()));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(exitCode, p.waitFor(), out);
		return out;
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk lists each directory before its contents, so Files.copy creates each
			// directory before the files inside it are copied there.
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
	}
}
