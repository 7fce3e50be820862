/*
 * Builds two JAXB contexts once, when the class loads, one for each package's ObjectFactory.
 * Callers take unmarshallers from these contexts and convert Date or Calendar values to XML
 * calendars. Each checked JAXB or datatype exception is rethrown wrapped in the unchecked
 * ApplicationException.
 */
package ch.telvaro.lohnstandard.receiver.shared.util;

import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Shared JAXB contexts and date conversions for the XML types.
 */
public final class XMLUtils {
	/**
	 * A failure here is thrown from a static initializer, so it surfaces as an
	 * ExceptionInInitializerError on first use of the class.
	 */
	public static final JAXBContext JAXB_CTX_INTEGRATION = newContext(ch.telvaro.lohnstandard.receiver.shared.bi.integration.ObjectFactory.class);
	public static final JAXBContext JAXB_CTX_MAINTENANCE = newContext(ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.ObjectFactory.class);

	private XMLUtils() {
	}

	private static JAXBContext newContext(Class<?> objectFactory) {
		try {
			return JAXBContext.newInstance(objectFactory);
		} catch (JAXBException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * A new unmarshaller is made on each call because JAXB unmarshallers are not thread-safe,
	 * while the shared context is.
	 */
	public static Unmarshaller getUnmarshaller(JAXBContext context) {
		try {
			return context.createUnmarshaller();
		} catch (JAXBException e) {
			throw new ApplicationException(e);
		}
	}

	public static XMLGregorianCalendar getXMLGregorianCalendar(Date date) {
		// Uses the JVM's default time zone, so the result carries the local offset.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return getXMLGregorianCalendar(calendar);
	}

	public static XMLGregorianCalendar getXMLGregorianCalendar(Calendar calendar) {
		// Copies the instant into a GregorianCalendar in the same zone, because the factory
		// accepts only that type; for example, a calendar in Europe/Zurich yields a value with
		// offset +01:00 in winter.
		GregorianCalendar gregorianCalendar = new GregorianCalendar(calendar.getTimeZone());
		gregorianCalendar.setTimeInMillis(calendar.getTimeInMillis());
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
		} catch (DatatypeConfigurationException e) {
			throw new ApplicationException(e);
		}
	}
}
