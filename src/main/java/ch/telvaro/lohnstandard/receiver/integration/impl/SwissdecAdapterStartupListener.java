/*
 * Runs a fixed sequence of startup checks when the servlet context starts. It logs the JVM and OS,
 * checks that the log4j configuration URL points to an existing file, and merges several property
 * sources into one set. If a Derby home is configured, it then backs up the database directory,
 * brings the schema and stored version up to date, and moves stuck declarations on. The merged
 * properties are passed to the database step, which reads the target version and the await.result
 * flag from them, so properties must be loaded before the database is checked. The checks catch
 * their I/O and SQL errors and log them rather than aborting startup.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * StartupListener with static initiations
 */
public class SwissdecAdapterStartupListener implements ServletContextListener {
	
	private static final Log LOG = LogFactory.getLog(SwissdecAdapterStartupListener.class);
	
	/**
	 * Gives millisecond precision to the JDBC timestamp literal that updateStatus writes into each
	 * inserted INTERNALSTATE row.
	 */
	private final DateFormat insDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");	

	private static final String BREAK = "***************************************";

	/**
	 * The order matters: checkDerby needs versioninfo and await.result from the result of
	 * checkProperties. If no source defines versioninfo, the final log line prints null.
	 */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		
		LOG.info("*** STARTUP CHECKS ***");
		
		checkEnv();
		
		checkLogConfig();

		Properties properties = checkProperties();
		
		checkDerby(properties);

		LOG.info("*** END STARTUP CHECKS / STARTING VERSION " + properties.getProperty("versioninfo") + " ***");		
		
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// not needed here
	}
	
	/**
	 * Only writes to the debug log; nothing here is validated.
	 */
	private void checkEnv() {
		LOG.debug("getting environment ...");
		LOG.debug("running with: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + " (" + System.getProperty("java.home") + ")");
		LOG.debug("running on: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");		
		LOG.debug(BREAK);		
	}	
	
	/**
	 * Only verifies that the file named by log4j.configuration exists; it neither loads nor
	 * applies it. A missing file is logged as an error and startup goes on.
	 */
	private void checkLogConfig() {
		LOG.info("loading logging config ...");
		
		String logConfig = System.getProperty("log4j.configuration");
		if ((logConfig != null) && !logConfig.isEmpty()) {
			try {
				lookupLog4jConfig(logConfig);
				LOG.info("... logging config ok");
			} catch (IOException e) {
				LOG.error("error resolving log config file " + logConfig, e);
			}
		} else {
			LOG.info("System Property 'log4j.configuration' not set");	
		}
		
	}
	
	/**
	 * Tries the URL as a URI first, so that escapes such as %20 are decoded. If that fails, for
	 * example on unescaped spaces or a non-file scheme, it falls back to the raw URL path. A
	 * malformed URL makes the fallback throw MalformedURLException, which is an IOException.
	 */
	private File lookupLog4jConfig(String logConfig) throws IOException {
		File log4jConfig = null;
        try {
        	log4jConfig = new File(new URL(logConfig).toURI());
        } catch (Exception e) { 
        	log4jConfig = new File(new URL(logConfig).getPath());	
        }
        
        if (!log4jConfig.exists()) {
        	throw new IOException("Log config file " + log4jConfig.getCanonicalPath() + " does not exist");
        }
        
        return log4jConfig;
	}
	
	/**
	 * Layers four sources in rising priority: configuration.properties,
	 * configuration-thirdparty.properties, config/configuration-hibernate-db.properties, then the
	 * file at properties.url. Each later putAll overwrites equal keys, so a versioninfo in the
	 * external file wins over the default one. A missing source is logged as a warning and
	 * skipped.
	 */
	private Properties checkProperties() {
		
		LOG.debug("loading default properties ...");
		
		Properties properties = new Properties();
		
		//load default properties
		InputStream resourceAsStream = null;
		try {
			// The leading slash makes the path absolute on the classpath rather than relative to
			// this class's package.
			resourceAsStream = new ClassPathResource("/configuration.properties", SwissdecAdapterStartupListener.class).getInputStream();
			properties.load(resourceAsStream);
		} catch (IOException e) {
			LOG.warn("could not load configuration.properties");
		} finally {
	        if (resourceAsStream != null) {
	            try {
	            	resourceAsStream.close();
	            } catch (IOException e) {
	            	LOG.error(e);
	            }
	        }
	    }
		
		//load specific properties
		LOG.debug("loading specific properties ...");
		
		try {
			Properties specProps = new Properties();
			resourceAsStream = new ClassPathResource("/configuration-thirdparty.properties", SwissdecAdapterStartupListener.class).getInputStream();
			specProps.load(resourceAsStream);
			// Loading into a separate Properties first means a file that fails halfway through
			// loading contributes no keys at all.
			properties.putAll(specProps);
		} catch (IOException e) {
			LOG.warn("could not load configuration-thirdparty.properties");
		} finally {
	        if (resourceAsStream != null) {
	            try {
	            	resourceAsStream.close();
	            } catch (IOException e) {
	            	LOG.error(e);
	            }
	        }
	    }		
		
		//load hibernate config
		LOG.debug("loading database properties ...");
		
		try {
			Properties specProps = new Properties();
			resourceAsStream = new ClassPathResource("/config/configuration-hibernate-db.properties", SwissdecAdapterStartupListener.class).getInputStream();
			specProps.load(resourceAsStream);
			properties.putAll(specProps);
		} catch (IOException e) {
			LOG.warn("could not load configuration-hibernate-db.properties");
		} finally {
	        if (resourceAsStream != null) {
	            try {
	            	resourceAsStream.close();
	            } catch (IOException e) {
	            	LOG.error(e);
	            }
	        }
	    }
		
		//load external properties
		LOG.debug("loading external properties ...");
		String extProps = System.getProperty("properties.url");

		try {
			
			if ((extProps != null) && !extProps.isEmpty()) {
				
				if (extProps.contains("\\")) {
					extProps = extProps.replace("\\","/");  
				}
				
				Properties specProps = new Properties();
				// properties.url must be an absolute file: URI; a bare path without a scheme makes
				// File(URI) throw IllegalArgumentException.
				try (InputStream extStream = new FileInputStream(new File(new URI(extProps)))) {
					specProps.load(extStream);
				}
				properties.putAll(specProps);
			} else {
				LOG.info("System Property 'properties.url' not set");
			}
			
		} catch (IOException | URISyntaxException e) {
			LOG.warn("could not load " + extProps, e);
		}		
		
		//print active properties
		LOG.debug("**** ACTIVE PROPERTIES ***");
		
		Set<Map.Entry<Object, Object>> entries = properties.entrySet();
		List<Map.Entry<Object, Object>> list = new ArrayList<>(entries);
		// Sorting by key string makes the debug listing alphabetical and the same on every start.
		Collections.sort(list, (o1, o2) -> o1.getKey().toString().compareTo(o2.getKey().toString()));
		
		for (Map.Entry<Object, Object> prop : list) {
			LOG.debug(prop.getKey() + " = " + prop.getValue());
		}
		
		LOG.debug(BREAK);
		
		return properties;
	}

	/**
	 * Runs only when derby.system.home is set. The embedded driver resolves the database name step
	 * relative to that directory, which is also the directory that gets backed up.
	 */
	private void checkDerby(Properties properties) {
		
		LOG.info("loading database ...");
		
		String derbyHome = System.getProperty("derby.system.home");
		if ((derbyHome != null) && !derbyHome.isEmpty()) {
		
			LOG.debug("**** CHECK DATABASE ***");

			//backup database, then connect
			try {
				
				LOG.debug("Derby home: " + derbyHome);
				
				LOG.debug("backing up database ...");
				
				File source = new File(derbyHome);
				
				// The backup goes to a sibling directory with .bak appended, after one trailing
				// slash is stripped: /data/derby/ and /data/derby both give /data/derby.bak. An
				// earlier backup is deleted first, so only the latest copy is kept.
				File backup = new File(derbyHome.endsWith("/") ? (derbyHome.substring(0,derbyHome.length() - 1) + ".bak") : (derbyHome + ".bak"));
				if (backup.exists()) {
					FileUtils.deleteDirectory(backup);
				}
				
				// The copy is made before connecting, so the backup holds the database as it was
				// before any schema update or status change below. A failed copy skips the
				// connection entirely.
				FileUtils.copyDirectory(source,backup);
				
				LOG.debug("... done");
				
				//embedded db connection
				LOG.debug("connect to database ...");
				
				Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
				// Without create=true, a missing step database makes this call fail, and the
				// checks end in the error log.
				Connection connection = DriverManager.getConnection("jdbc:derby:step;");
				checkUpdateDDL(connection, properties.getProperty("versioninfo"));
				// Boolean.valueOf gives false for null or for any value other than true
				// (case-insensitive), so stuck declarations are moved on unless await.result is
				// explicitly true.
				if (!Boolean.valueOf(properties.getProperty("await.result"))) {
					updateStatus(connection);
				}
			} catch (Exception e) {
				LOG.error("could not connect to database", e);
			}
			
			try {
				// A full Derby shutdown reports success by throwing SQLException, so the exception
				// is ignored. This runs even when the connection above failed.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (SQLException se) {}
		
			LOG.debug(BREAK);
			
		} else {
			LOG.info("System Property 'derby.system.home' not set");
		}
		
	}
	
	/**
	 * Compares only the part of each version before the first space, so 2.3 build 5 and 2.3 build
	 * 7 count as equal. On a mismatch it looks for /ddl/update<db>to<app>.sql; database 2.2 and
	 * application 2.3 give /ddl/update2.2to2.3.sql. Without such a script, only the version row is
	 * updated. No versioninfo row at all means an unversioned schema, which gets update2.1_1.sql
	 * and an inserted row.
	 */
	private void checkUpdateDDL(Connection connection, String versionString) {

		LOG.debug("checking for database version ...");
		
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT misc.value FROM STEP.MISC AS misc WHERE misc.pkey='versioninfo'");
			ResultSet rs = statement.executeQuery();
			if (rs.next()){
				String versioninfo = rs.getString(1);
				LOG.debug("database version: " + versioninfo);
				if (versionString.split(" ")[0].equals(versioninfo.split(" ")[0])) {
					//no update !
					LOG.debug("... database already uptodate");
				} else {
					String name = "/ddl/update" + versioninfo.split(" ")[0] + "to" + versionString.split(" ")[0] + ".sql";
					Resource ddl =  new ClassPathResource(name);
					boolean success = false;
					if (ddl.exists()) {
						try {
							LOG.debug("Update Database with: " + name);
							success = runScript(connection, new InputStreamReader(SwissdecAdapterStartupListener.class.getResourceAsStream(name)));
						} catch (Exception e) {
							LOG.error("error reading update file " + name);
						}
					} else {
						success = true;
						LOG.debug("... no ddl changes needed");
					}
					//update version
					if (success) {
						PreparedStatement update = connection.prepareStatement("UPDATE STEP.MISC SET VALUE=? WHERE PKEY='versioninfo'");
						update.setString(1, versionString);
						update.executeUpdate();
						LOG.info("... updated database version to " + versionString);
					}
				}
			} else {
				//update to first structured version
				String name = "/ddl/update2.1_1.sql";
				LOG.debug("Update Database with " + name);
				// A missing update2.1_1.sql makes InputStreamReader throw, which ends in the
				// generic catch without a version row being written.
				boolean success = runScript(connection, new InputStreamReader(SwissdecAdapterStartupListener.class.getResourceAsStream(name)));
				if (success) {
					PreparedStatement update = connection.prepareStatement("INSERT INTO STEP.MISC (PKEY,VALUE) VALUES ('versioninfo', ?)");
					update.setString(1, versionString);
					update.executeUpdate();
					LOG.info("... updated database version to " + versionString);
				}
			}
		} catch (SQLException e) {
			LOG.error("could not determine database version", e);
		} catch (Exception e) {
			LOG.error("could not update db schema", e);
		}
	}	
	
	/**
	 * Finds each declaration whose latest INTERNALSTATE row, chosen by highest ts, has state 40.
	 * For each it appends a row with state 50, the current time and user StartupListener. Earlier
	 * rows are kept, so the state history grows rather than being rewritten.
	 */
	private void updateStatus(Connection connection) {
		LOG.debug("checking for problematic declarations ...");
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT sd.id FROM STEP.INTERNALSTATE AS intst, STEP.SALARYDECLARATION AS sd " +
					"WHERE intst.ts=(SELECT MAX(i.ts) FROM STEP.internalstate as i WHERE i.SALARYDECLARATION_ID = intst.SALARYDECLARATION_ID) AND sd.id=intst.SALARYDECLARATION_ID AND intst.state=40");
			ResultSet rs = statement.executeQuery();
			
			int count = 0;
			while (rs.next()) {
				PreparedStatement update = connection.prepareStatement(
						"INSERT INTO STEP.INTERNALSTATE (SALARYDECLARATION_ID,TS,STATE,USERNAME) VALUES (" 
						+ rs.getInt("id")
						+ ",{ts '"
						+ insDf.format(new Date())
						+ "'},50,'StartupListener')"
				);
				update.executeUpdate();				
				count++;
			}
			LOG.debug("... updated " + count + " declarations");
		} catch (SQLException e) {
			LOG.error("could not check for problematic declarations", e);
		}
		
	}

	/**
	 * Runs the script one line at a time, so each SQL statement must fit on a single line; blank
	 * lines and lines starting with -- or // are skipped. A failing statement is logged and the
	 * rest still run, so the result is true whenever the reader was read to the end. Only an
	 * IOException gives false.
	 */
	private boolean runScript(Connection conn, Reader reader)  {
		
            String line = null;
            try (LineNumberReader lineReader = new LineNumberReader(reader)) {
                while((line = lineReader.readLine()) != null) {
                	String trimmedLine = line.trim();
                    if(trimmedLine.length() < 1 || trimmedLine.startsWith("--") || trimmedLine.startsWith("//")) {
                        continue;
                    }
                    try (Statement statement = conn.createStatement()) {
                        statement.execute(trimmedLine);
                    } catch(Exception e) {
                    	LOG.error("could not execute : " + line);
                    }
                }
                return true;
            } catch(IOException e) {
            	LOG.error("could not fully update database schema", e);
            	return false;
            }

	}

}
