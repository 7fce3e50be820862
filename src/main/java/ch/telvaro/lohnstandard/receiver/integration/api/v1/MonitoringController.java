/*
 * Reports runtime status for monitoring: time of the last distributor ping, database location and
 * version, JVM and operating system details, application version and configuration. The JSON
 * handler groups these into named sections in a fixed order, while the HTML handler puts flat
 * entries into the view model. Both read the settings service and the injected properties, which
 * must be set before requests arrive.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1;

import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
@RequestMapping("/monitoring")
public class MonitoringController {
	private ISettings settings;
	private Properties properties;

	@RequestMapping(method = RequestMethod.GET, headers = "Accept=application/*", produces = "application/json")
	public HttpEntity<Map<String, Map>> showAll() {
		// Insertion-ordered maps keep the sections and their entries in the order they are added
		// here when serialized.
		Map<String, Map> model = new LinkedHashMap<>();

		Map<String, String> connectivity = new LinkedHashMap<String, String>();
		// The setting holds epoch milliseconds as text; when it is empty the connectivity section
		// stays an empty map, and a non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		if (settings.findSetting("distributor.lastping").length() > 0) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(Long.valueOf(settings.findSetting("distributor.lastping")));
			// Formatted in the JVM default time zone, so a value of 0 gives 01.01.1970 00:00:00
			// only where that zone is UTC.
			connectivity.put("lastpingDateTime", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(cal.getTime()));
			connectivity.put("lastpingTimestamp", settings.findSetting("distributor.lastping"));
		}
		model.put("connectivity", connectivity);

		HashMap<String, String> database = new LinkedHashMap<String, String>();
		database.put("path", System.getProperty("derby.system.home"));
		// The database version comes from the settings service, while appVersion below comes from
		// the injected properties; both use the key versioninfo.
		database.put("version", settings.findSetting("versioninfo"));
		model.put("database", database);

		HashMap<String, String> system = new LinkedHashMap<String, String>();
		system.put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version") + " (" + System.getProperty("java.home") + ")");
		system.put("arch", System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
		system.put("appVersion", properties.getProperty("versioninfo"));
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		HttpServletRequest servletRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
		system.put("serverinfo", servletRequest.getServletContext().getServerInfo());
		model.put("system", system);

		// The whole injected Properties object and all JVM system properties are added as sections
		// of their own.
		model.put("settings", properties);
		model.put("systemproperties", System.getProperties());
		return new HttpEntity<Map<String, Map>>(model);
	}

	@RequestMapping(method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
	public String showAllHtml(Map<String, Object> model) {

		// Without a recorded ping the calendar keeps the current time, so the view shows now as
		// lastping instead of leaving it blank.
		Calendar cal = GregorianCalendar.getInstance();

		if (settings.findSetting("distributor.lastping").length() > 0) {
			cal.setTimeInMillis(Long.valueOf(settings.findSetting("distributor.lastping")));
		}

		model.put("lastping", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(cal.getTime()));
		model.put("systemProperties", System.getProperties());
		model.put("settings", properties);
		model.put("dbPath", System.getProperty("derby.system.home"));
		model.put("dbVersion", settings.findSetting("versioninfo"));

		model.put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version") + " (" + System.getProperty("java.home") + ")");
		model.put("arch", System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
		model.put("appVersion", properties.getProperty("versioninfo"));

		return "monitoring";
	}

	@Required
	public void setSettingsService(ISettings settingsService) {
		this.settings = settingsService;
	}

	@Required
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
