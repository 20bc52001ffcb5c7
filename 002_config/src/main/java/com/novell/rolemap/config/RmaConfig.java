/*
 * Command-line tool that edits an XML auditing configuration kept under tomcat/conf, next to the
 * folder of the running code. main reads +N, -N, +S and -S flags into local settings. It then
 * loads the XML with DOM and finds the category element with a matching name attribute. It adds or
 * removes appender-ref children for Naudit and Syslog, and sets values on matching param elements
 * of the Syslog appender. updateFile renames the existing file to a backup and writes the changed
 * document in its place, while Logger, opened first and closed last, records progress in
 * rma-config.log.
 */
package com.novell.rolemap.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RmaConfig {
	/**
	 * Shared by all static methods and set once at the start of main, so getElementForAttr and
	 * updateFile must not run before it.
	 */
	static Logger m_logger;
	
	public static void main(String[] args) {
		// Local variable
		String TCP = "tcp";
		String UDP = "udp";
		String SSL = "ssl";
		boolean argsErr = false;
		// Each setting stays DEFAULT unless a flag changes it; DEFAULT leaves the matching
		// appender-ref in the XML untouched.
		int sysLog 		= audit.DEFAULT;
		int nAudit 		= audit.DEFAULT;
		String sysLogHost 	= null;
		String sysLogProt 	= null;
		String sysLogSSLKeyFile = null;
		String sysLogSSLKeyPass = null;

		// Open the logger
		File rmaConfigFile = null;
		try {
			// Location of the code source, normally the jar itself; its parent folder holds the
			// log file and is the base for the tomcat/conf path.
			rmaConfigFile = new File(RmaConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		m_logger = new Logger( rmaConfigFile.getParentFile() );
		
		// Parse command line args for configuration settings
		for (int iLoop=0; iLoop < args.length; iLoop++) {
			// Flags are handled left to right, so a later flag overrides an earlier one, e.g. '+N
			// -N' ends as DISABLE. -h prints help and exits at once, even if later arguments are
			// invalid.
			if( args[iLoop].equals("-h") ) {
				displayHelp();
				System.exit(0);
			}
			else if( args[iLoop].equals("+N") )
				nAudit = audit.ENABLE;
			else if( args[iLoop].equals("-N") )
				nAudit = audit.DISABLE;
			else if( args[iLoop].equals("-S") )
				sysLog = audit.DISABLE;
			else if( args[iLoop].startsWith("+S") ) {
				// The +S argument is comma-separated, e.g. '+S,@host:1520,tcp' splits into '+S',
				// '@host:1520' and 'tcp', each handled below. A token such as '+Sx' passes the
				// startsWith check above but matches no branch here, so it is rejected.
				String[] sysLogArg = args[iLoop].split(",");
				for( String arg: sysLogArg ) {
					if( arg.equals("+S") ) {
						sysLog = audit.ENABLE;
					} else if( arg.startsWith("@")) {
						// Get the host and port
						sysLogHost = arg.substring(1);
						// Default port when only a host is given. The port is only validated, and
						// sysLogHost keeps the whole 'host:port' text that is later written to the
						// XML.
						int port = 1514;
						String[] host = sysLogHost.split(":");
						// For 'h:99999' the port passes the 1-5 digit pattern, parses to 99999 and
						// fails the range check. For 'h:abc' the port maps to 0 and fails as well.
						if( host.length > 1 )
							port = host[1].matches("\\d{1,5}") ? Integer.parseInt(host[1]) : 0;
						// Only "host" or "host:port" is accepted. A bare host keeps the default
						// port, and a given port must be a number in 1..65535.
						if( host.length > 2 || port < 1 || port > 65535 ) {
							m_logger.log("ERROR: Invalid port number in the argument - " + sysLogHost);
							argsErr = true;
							// This break leaves only the token loop; the outer loop goes on, but
							// argsErr already forces help and exit.
							break;
						}
					} else if( arg.equals(TCP) ) {
						sysLogProt = TCP;
					} else if( arg.equals(UDP) ) {
						sysLogProt = UDP;
					} else if( arg.startsWith(SSL) ) {
						// Parse SSL arguments
						String[] sslArgs = arg.split(":");
						// For 'ssl:/k.jks:pw' the parts are the protocol, the key file and the
						// password, and a fourth part is an error. Part 0 sets the protocol only
						// when it is exactly 'ssl'.
						for( int jLoop=0; jLoop < sslArgs.length; jLoop++) {
							if( jLoop == 0 && sslArgs[jLoop].equals(SSL) ) 
								sysLogProt = SSL;
							else if( jLoop == 1 ) {
								sysLogSSLKeyFile = sslArgs[jLoop];
								File tmpFile = new File(sysLogSSLKeyFile);
								// The keystore path must name an existing regular file when
								// parsed. Parsing continues after this error, so a password after
								// it is still read.
								if( ! tmpFile.isFile() ) {
									m_logger.log("ERROR: " + sysLogSSLKeyFile + " does not exist.\n");
									argsErr = true;
								}
							} else if ( jLoop == 2 )
								sysLogSSLKeyPass = sslArgs[jLoop];
							else {
								m_logger.log("ERROR: Invalid argument for sysLog SSL configuration - " + sslArgs[jLoop]);
								argsErr = true;
								break;
							}
						}
					} else {
						m_logger.log("ERROR: Invalid arguments for sysLog configuration - " + arg);
						argsErr = true;
						break;
					}
				}
			} else {
				m_logger.log("ERROR: Invalid command argument, " + args[iLoop]);
				argsErr = true;
				break;
			}
		}
		// With no arguments there is nothing to change, so help is shown and the exit code is 1,
		// the same as for any parse error.
		if( args.length < 1 || argsErr ) {
			displayHelp();
			System.exit(1);
		}
		
		// Read the auditing configuration file
		try {
			DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
			
			// Read file and update configurations
			String xmlFileStr = rmaConfigFile.getParent() + File.separator + "tomcat" + 
									File.separator + "conf" + File.separator +"idmrmap_logging.xml";
			// The path is fixed relative to the jar folder:
			// <jarDir>/tomcat/conf/idmrmap_logging.xml.
			m_logger.log("Reading RMA auditing configuration file: "+xmlFileStr);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xmlFileStr);
			NodeList categories = doc.getElementsByTagName("category");
			// Only the first category with this name is edited. Without one, the file is reported
			// invalid and nothing is written.
			Element category = getElementForAttr(categories, "name", "com.novell");
			if( category != null ) {
				// Handle NAudit command line settings
				NodeList appenderRefs = category.getElementsByTagName("appender-ref");
				// Looked up before any change, so +N adds at most one Naudit reference and running
				// it again only logs that it is already enabled.
				Element appRef = getElementForAttr(appenderRefs, "ref", "Naudit"); 
				if( nAudit == audit.ENABLE ) {
					if( appRef == null) {
						Element tempAppRef = category.getOwnerDocument().createElement("appender-ref");
						tempAppRef.setAttribute("ref", "Naudit");
						category.appendChild(tempAppRef);
						m_logger.log2File("nAudit enabled successfully.");
					}
					else {
						m_logger.log2File("nAudit is already enabled.");
					}
				} else if ( nAudit == audit.DISABLE ) {
					if( appRef != null ) {
						category.removeChild(appRef);
						m_logger.log2File("nAudit disabled successfully.");
					}
					else {
						m_logger.log2File("nAudit is already disabled.");
					}
				}
				// Handle syslog command line settings
				appRef = getElementForAttr(category.getElementsByTagName("appender-ref"), "ref", "Syslog");
				if( sysLog == audit.ENABLE ) {
					// Check if syslog is not set
					if( appRef == null ) {
						Element tempAppRef = category.getOwnerDocument().createElement("appender-ref");
						tempAppRef.setAttribute("ref", "Syslog");
						category.appendChild(tempAppRef);
						m_logger.log2File("SysLog enabled successfully.");
					} else
						m_logger.log2File("Syslog is already enabled.");
					// Set sysLog configurations received as arguments
					NodeList appenders = doc.getElementsByTagName("appender");
					// Host, protocol and SSL params are only written when an <appender
					// name="Syslog"> exists with matching <param> entries. This code never creates
					// them; without the appender the param list is empty.
					Element appender = getElementForAttr(appenders, "name", "Syslog");
					NodeList syslogParams = ( appender != null ) ? appender.getElementsByTagName("param")
							: doc.createDocumentFragment().getChildNodes();
					// A param is updated only if it exists; a missing one is skipped with no log
					// line.
					if( sysLogHost != null ) {
						Element param = getElementForAttr(syslogParams, "name", "syslogHost");
						if( param != null ) {
							param.setAttribute("value", sysLogHost);
							m_logger.log2File("Syslog: Attribute syslogHost value is set to "+sysLogHost );
						}
					}
					if( sysLogProt != null ) {
						Element param = getElementForAttr(syslogParams, "name", "syslogProtocol");
						if( param != null ) {
							param.setAttribute("value", sysLogProt);
							m_logger.log2File("Syslog: Attribute syslogProtocol value is set to "+sysLogProt );
						}
						// Keystore file and password are written only when the final protocol is
						// ssl. With '+S,ssl:/k.jks:pw,tcp' the protocol ends as tcp and the key
						// settings are not written.
						if( sysLogProt.equals(SSL) ) {
							if( sysLogSSLKeyFile != null ) {
								param = getElementForAttr(syslogParams, "name", "syslogSslKeystoreFile");
								if( param != null ) {
									param.setAttribute("value", sysLogSSLKeyFile);
									m_logger.log2File("Syslog: SSL key attribute syslogSslKeystoreFile value is set to "+sysLogSSLKeyFile );
								}
							}
							if( sysLogSSLKeyPass != null ) {
								param = getElementForAttr(syslogParams, "name", "syslogSslKeystorePassword");
								if( param != null ) {
									param.setAttribute("value", sysLogSSLKeyPass);
									m_logger.log2File("Syslog: SSL key attribute syslogSslKeystorePassword is set successfully.");
								}
							}
						}
					}
				} else if ( sysLog == audit.DISABLE ) {
					if( appRef != null ) {
						category.removeChild(appRef);
						m_logger.log2File("SysLog disabled successfully.");
					} else
						m_logger.log2File("Syslog is already disabled.");
				}
			} else {
				m_logger.log("ERROR: Invalid RMA Auditing configuration file "+xmlFileStr);
				System.exit(1);
			}
			// Update file
			doc.normalizeDocument();
			updateFile(xmlFileStr, doc);
		} catch( Exception e) {
			e.printStackTrace();
			m_logger.log(e.getMessage());
			System.exit(1);
		}
		m_logger.log2Console("Refer to log file "+rmaConfigFile.getParent()+File.separator+"rma-config.log for more details.");
		// Must come last, because any log call after close throws IllegalStateException.
		m_logger.close();
	}
	
	/**
	 * Moves the current file aside, then writes doc to the same path as indented UTF-8. The first
	 * run renames the file to .org. Later runs rename it to .bak, so .org keeps the state from
	 * before the first run.
	 */
	private static void updateFile(String xmlFileStr, Document doc)
		throws TransformerFactoryConfigurationError,
		TransformerConfigurationException, UnsupportedEncodingException,
		FileNotFoundException, TransformerException, IOException {
			// Backup file
			File xmlFile = new File(xmlFileStr);
			File xmlFileBak = new File(xmlFileStr+".bak");
			File xmlFileOrg = new File(xmlFileStr+".org");
			if( ! xmlFileOrg.exists() ) {
				xmlFile.renameTo(xmlFileOrg);
				m_logger.log2File("updateFile: Backedup the original file as "+xmlFileStr+".org");
			} else {
				xmlFile.renameTo(xmlFileBak);
				m_logger.log2File("updateFile: Backedup the previous file as "+xmlFileStr+".bak");
			}
			
			// Write the document back to the file
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer xfer = tf.newTransformer();
			DOMSource ds = new DOMSource(doc);
			File file = new File(xmlFileStr);
			BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			StreamResult sr = new StreamResult(writer);
			// Adds a DOCTYPE with this system id to the written file.
			xfer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
			   										"log4j.dtd");
			xfer.setOutputProperty(OutputKeys.INDENT, "yes");
			xfer.transform(ds, sr);
			writer.close();		
			m_logger.log("Updated configuration file successfully.");
	}

	/**
	 * Linear scan that returns the first element whose attr equals value, or null if none does.
	 * Each node is cast to Element, so the list must hold only elements, as getElementsByTagName
	 * results do.
	 */
	private static Element getElementForAttr( NodeList nList, String attr, String value ) {
		m_logger.log2File("getElementForAttr: Get attribute " + attr + " with value " + value);
		for (int iLoop=0; iLoop < nList.getLength(); iLoop++) {
			Element e = (Element) nList.item(iLoop);
			if( value.equals(e.getAttribute(attr) ))
				return e;
		}
		return null;
	}

	private static void displayHelp() {
    System.out.println("Usage:\njava -jar rmaConfig.jar [-h] [+N] [-N] [-S] [+S[,parameters]]");
    System.out.println(" -h                                 - Display help");
    System.out.println(" -N                                 - Disable nAudit");
    System.out.println(" +N                                 - Enable nAudit");
    System.out.println(" -S                                 - Disable Syslog auditing");
    System.out.println(" +S,[@hostname[:port]],[protocol]   - Enable Syslog auditing");
    System.out.println("    Default values are as below:\n" +
        			"     hostname = 'localhost'\n" +
        			"     port = '1514'\n" +
        			"     protocol = 'udp'\n" +
        			"    Other valid protocols are 'tcp' and 'ssl'\n" +
        			"    For ssl protocol, the Key store file and the corresponding password can be passed in the below format-\n" +
           			"     'ssl:[keyStoreFile]:[keyStorePasswd]'");
    System.out.println("\nExamples:");
    System.out.println("   To enable nAudit\n java -jar rmaConfig.jar +N");
    System.out.println("   To enable sysLog auditing via host address 192.168.1.1 at port 1520 over ssl with corresponding key file and password\n java -jar rmaConfig.jar +S,@192.168.1.1:1520,ssl:/etc/ssl/mykey.jks:keypass");
    System.out.println("   To disable sysLog auditing\n java -jar rmaConfig.jar -S\n");
	}
	
	/**
	 * Tri-state flag values: DEFAULT (0) means no change, ENABLE is 1 and DISABLE is 2.
	 */
	public interface audit {
		int DEFAULT = 0;
		int ENABLE  = DEFAULT + 1;
		int DISABLE = ENABLE  + 1;
	}

	/**
	 * Writes to rma-config.log in the given folder, and the file is created or truncated when the
	 * Logger is built. After close every log method throws IllegalStateException, while close
	 * itself may be called again with no effect.
	 */
	static class Logger {
		private final PrintStream m_ps;
		private boolean m_closed;
		
		public Logger( final File root ) {
			assert( root != null );
			try {
				// Creates the folder if needed before the log file is opened.
				root.mkdirs();
				m_ps = new PrintStream( new File( root, "rma-config.log" ), "UTF-8" );
				m_closed = false;
			} catch ( FileNotFoundException e ) {
				// Open failures are rethrown unchecked, so the setup in main needs no handler and
				// the tool stops with that exception.
				throw new IllegalStateException(e);
			} catch ( UnsupportedEncodingException e ){
				throw new IllegalStateException(e);
			}
		}
				
		public void log2File(final String event) {
			if ( m_closed ) {
				throw new IllegalStateException();
			}
			m_ps.println(event);
		}
		
		public void log2Console(final String event) {
			if ( m_closed ) {
				throw new IllegalStateException();
			}
			System.out.println(event);
		}

		/**
		 * Writes to the console first, then to the file. main uses log2File alone for details that
		 * should appear only in the log.
		 */
		public void log(final String event) {
			log2Console(event);
			log2File(event);
		}
		
		public void close() {
			if ( m_closed ) {
				return;
			}
			m_ps.close();
			m_closed = true;
		}
	}
}
