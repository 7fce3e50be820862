/*
 * Serves monthly statistics on received salary declarations and on producer notifications with
 * codes 2031 and 2033, as an HTML view model, as JSON with hypermedia links and as CSV downloads,
 * plus per-code notification listings in the same three forms. The month range runs from the first
 * whole month inside the housekeeping period up to the current month, and every figure of every
 * month comes from its own native count query through the injected data access object. The CSV
 * overview reuses the model of the HTML handler, so its column layout depends on the nested list
 * shapes built there. Localised labels come from the message source, using a locale that each CSV
 * handler stores for its thread before reading any label.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import ch.telvaro.lohnstandard.receiver.hibernate.Producernotification;
import ch.telvaro.lohnstandard.receiver.integration.api.v1.resources.Notification;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.DomainType;
import ch.telvaro.lohnstandard.receiver.shared.db.IDataAccessObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Hibernate;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.hateoas.Link;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The statistics controller controls 2 views. The first view shows a global overview over all
 * current declaration and notifications. The second view shows the detail table to one specific
 * notification.
 */
@Controller
@RequestMapping(value = "/statistics")
public class StatisticsController {
    /**
     * Runs every count query and the notification criteria query; injected through setDao.
     */
    private IDataAccessObject dao;
    /**
     * Resolves the locale of the request for the CSV downloads.
     */
    private SessionLocaleResolver localeResolver;
    private ReloadableResourceBundleMessageSource messageSource;
    /**
     * Length of the statistics period in days, kept within 60..180 by its setter.
     */
    private int housekeepingDays;
    // Per request thread, as the controller is shared between concurrent requests.
    private final ThreadLocal<Locale> locale = new ThreadLocal<>();

    /**
     * Builds the model for the statistics view: one header per month, five declaration rows and
     * two notification groups. Each declaration row is a message key, then one count per month,
     * then the row sum. Each notification group is the code, then a list of declaration counts,
     * then a list of notification counts, and both lists end with their sum. showOverview reads
     * these exact positions.
     */
    @RequestMapping(method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
    public String showAllHtml(Map<String, Object> model) {
        model.put("housekeepingDays", housekeepingDays);

        List<String> tableHeaders = new ArrayList<>();
        // now bounds the loop; work is the month cursor, advanced by one month per iteration.
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
        GregorianCalendar work = (GregorianCalendar) GregorianCalendar.getInstance();
        // Start at the first month that lies completely inside the housekeeping period
        work.add(Calendar.DAY_OF_MONTH, housekeepingDays * -1);
        // Example: with 60 days, on day 15 of a month, stepping back lands in the month two before
        // the current one. Day 1 of that month plus one month gives the first of the previous
        // month, so the loop covers the previous and the current month.
        work.set(Calendar.DAY_OF_MONTH, 1);
        work.add(Calendar.MONTH, 1);
        // Zeroing the hours, minutes and seconds makes each monthly window start at the beginning
        // of the first day.
        work.set(Calendar.HOUR_OF_DAY, 0);
        work.set(Calendar.MINUTE, 0);
        work.set(Calendar.SECOND, 0);

        // The index order fixes the row order of the table and of the CSV: productive, persons,
        // tax at source, tax, test cases.
        List<List> declarations = new ArrayList<>();
        declarations.add(new ArrayList());
        declarations.add(new ArrayList());
        declarations.add(new ArrayList());
        declarations.add(new ArrayList());
        declarations.add(new ArrayList());

        int sumDeclaration = 0;
        int sumPerson = 0;
        int sumTas = 0;
        int sumTax = 0;
        int sumTestcase = 0;

        // Column 0 of each row is a message key, resolved by the view or by getMessage in the CSV
        // export.
        declarations.get(0).add("statistics.declarations.productive");
        declarations.get(1).add("statistics.persons.count");
        declarations.get(2).add("statistics.declarations.tas");
        declarations.get(3).add("statistics.declarations.tax");
        declarations.get(4).add("statistics.declarations.testcases");

        List<List> notifications = new ArrayList<>();
        notifications.add(new ArrayList());
        notifications.add(new ArrayList());

        // Per-code count lists; they are nested into the notification groups only after the loop,
        // once their sums are appended.
        List<Integer> declaration2031 = new ArrayList<>();
        List<Integer> person2031 = new ArrayList<>();
        List<Integer> declaration2033 = new ArrayList<>();
        List<Integer> person2033 = new ArrayList<>();

        int sum2031declaration = 0;
        int sum2031person = 0;
        int sum2033declaration = 0;
        int sum2033person = 0;

        // Column 0 of each notification group is the code itself, which the CSV uses to build the
        // description key.
        notifications.get(0).add(2031);
        notifications.get(1).add(2033);

        // A do-while runs at least once. Because housekeepingDays is at least 60 once set, the
        // start lies at least one month before now.
        do {
            tableHeaders.add((work.get(Calendar.MONTH) + 1) + "/" + work.get(Calendar.YEAR));
            // Nine count queries run per month. In getTotalDeclarations the first argument 0
            // selects productive declarations and 1 selects test cases.
            int intDeclaration = getTotalDeclarations(0, work);
            int intPerson = getTotalPersons(work);
            int intTas = getTotalDeclarationsByDomain(DomainType.TAS, work);
            int intTax = getTotalDeclarationsByDomain(DomainType.TAX, work);
            int intTestcase = getTotalDeclarations(1, work);
            sumDeclaration += intDeclaration;
            sumPerson += intPerson;
            sumTas += intTas;
            sumTax += intTax;
            sumTestcase += intTestcase;
            declarations.get(0).add(intDeclaration);
            declarations.get(1).add(intPerson);
            declarations.get(2).add(intTas);
            declarations.get(3).add(intTax);
            declarations.get(4).add(intTestcase);

            // The declaration figures count distinct declarations that carry the code, while the
            // person figures count notification rows; see the two helpers.
            int int2031declaration = getTotalDeclarationsWithNotification(2031, work);
            int int2031person = getPersonsWithNotification(2031, work);
            int int2033declaration = getTotalDeclarationsWithNotification(2033, work);
            int int2033person = getPersonsWithNotification(2033, work);
            sum2031declaration += int2031declaration;
            sum2031person += int2031person;
            sum2033declaration += int2033declaration;
            sum2033person += int2033person;
            declaration2031.add(int2031declaration);
            person2031.add(int2031person);
            declaration2033.add(int2033declaration);
            person2033.add(int2033person);

            // Adding a month to day 1 keeps the cursor on the first of the next month.
            work.add(Calendar.MONTH, 1);
        } while (work.compareTo(now) < 0);

        declarations.get(0).add(sumDeclaration);
        declarations.get(1).add(sumPerson);
        declarations.get(2).add(sumTas);
        declarations.get(3).add(sumTax);
        declarations.get(4).add(sumTestcase);
        declaration2031.add(sum2031declaration); // Sum needs to be added last
        person2031.add(sum2031person);
        declaration2033.add(sum2033declaration);
        person2033.add(sum2033person);
        notifications.get(0).add(declaration2031); // Lists needs to be nested last
        notifications.get(0).add(person2031);
        notifications.get(1).add(declaration2033);
        notifications.get(1).add(person2033);

        model.put("tableHeaders", tableHeaders);
        model.put("declarations", declarations);
        model.put("notifications", notifications);
        return "statistics";
    }

    /**
     * JSON variant of the same statistics, keyed by name instead of by position. Each series maps
     * year-dash-month keys to counts; the month is not zero-padded, so the third month gives a key
     * ending in -3. addSums then puts the totals ahead of each group, and the link list adds a
     * self link and links to the two per-code detail resources.
     */
    @RequestMapping(method = RequestMethod.GET, headers = "Accept=application/*", produces = "application/json")
    public HttpEntity<Map<String, Map>> showAll() {
        Map<String, Object> model = new LinkedHashMap<>();
        Map<String, Object> declarations = new LinkedHashMap<>();
        Map<String, Object> code2031 = new LinkedHashMap<>();
        Map<String, Object> code2033 = new LinkedHashMap<>();

        // Same month range as showAllHtml; the two must change together, or the HTML and JSON
        // views cover different months.
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
        GregorianCalendar work = (GregorianCalendar) GregorianCalendar.getInstance();
        // Start at the first month that lies completely inside the housekeeping period
        work.add(Calendar.DAY_OF_MONTH, housekeepingDays * -1);
        work.set(Calendar.DAY_OF_MONTH, 1);
        work.add(Calendar.MONTH, 1);
        work.set(Calendar.HOUR_OF_DAY, 0);
        work.set(Calendar.MINUTE, 0);
        work.set(Calendar.SECOND, 0);

        do {
            // Series are filled in loop order, and LinkedHashMap keeps insertion order, so every
            // inner map lists its months chronologically.
            addSubMap(declarations, "productive", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                  getTotalDeclarations(0, work));
            addSubMap(declarations, "persons", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                               getTotalPersons(work));
            addSubMap(declarations, "testCases", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                 getTotalDeclarations(1, work));
            addSubMap(declarations, "taxAtSource", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                   getTotalDeclarationsByDomain(DomainType.TAS, work));
            addSubMap(declarations, "tax", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                           getTotalDeclarationsByDomain(DomainType.TAX, work));

            // code2031 and code2033 each get a declarations series and a notifications series, and
            // each series is summed separately below.
            addSubMap(code2031, "declarations", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                getTotalDeclarationsWithNotification(2031, work));
            addSubMap(code2031, "notifications", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                 getPersonsWithNotification(2031, work));
            addSubMap(code2033, "declarations", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                getTotalDeclarationsWithNotification(2033, work));
            addSubMap(code2033, "notifications", work.get(Calendar.YEAR) + "-" + (work.get(Calendar.MONTH) + 1),
                                                 getPersonsWithNotification(2033, work));

            work.add(Calendar.MONTH, 1);
        } while (work.compareTo(now) < 0);
        // addSums returns a new map in which the entries ending in Sum come before the monthly
        // series.
        model.put("declarations", addSums(declarations));
        Map<String, Object> notifications = new LinkedHashMap<>();
        notifications.put("2031", addSums(code2031));
        notifications.put("2033", addSums(code2033));
        model.put("notifications", notifications);

        List<Link> links = new ArrayList<>();
        links.add(linkTo(StatisticsController.class).withSelfRel());
        // methodOn records the call on a proxy so that linkTo can build the URI of the detail
        // resource for code 2031; the detail method does not run here.
        links.add(linkTo(methodOn(StatisticsController.class).showDetailForNotificationJson(2031))
                .withRel("detailNotification2031"));
        links.add(linkTo(methodOn(StatisticsController.class).showDetailForNotificationJson(2033))
                .withRel("detailNotification2033"));
        model.put("links", links);

        return new HttpEntity(model);
    }

    /**
     * Stores key and value in the inner map held under topMapKey, creating an insertion-ordered
     * inner map on first use. A repeated key overwrites the earlier value. The cast requires every
     * value of topMap to be such an inner map.
     */
    private void addSubMap(Map<String, Object> topMap, String topMapKey, String key, int value) {
        if (topMap.containsKey(topMapKey)) {
            ((Map<String, Object>) topMap.get(topMapKey)).put(key, value);
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(key, value);
            topMap.put(topMapKey, map);
        }
    }

    /**
     * Returns a new map with an entry named after each inner map plus Sum, holding the total of
     * its values, followed by all original entries. Example: {productive={m1=2, m2=3}} becomes
     * {productiveSum=5, productive={m1=2, m2=3}}. An empty inner map sums to 0, and every inner
     * value must be an Integer or the cast fails.
     */
    private Map<String, Object> addSums(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            int i = 0;
            for (Object o : ((Map<String, Object>) entry.getValue()).values()) {
                i += (Integer) o;
            }
            result.put(entry.getKey() + "Sum", i);
        }
        result.putAll(map);
        return result;
    }


    /**
     * HTML detail page: lists every non-test notification of the given code and passes the code to
     * the view.
     */
    @RequestMapping(value = "/notifications/{code}", method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
    public String showDetailForNotification(Map<String, Object> model, @PathVariable("code") Integer code) {
        model.put("notifications", getNotifications(code));
        model.put("code", code);
        return "notifications";
    }

    /**
     * JSON detail: the declarations key holds the same notification list as the HTML page, next to
     * a self link rebuilt from the code.
     */
    @RequestMapping(value = "/notifications/{code}", method = RequestMethod.GET, headers = "Accept=application/*", produces = "application/json")
    public HttpEntity<Map<String, Map>> showDetailForNotificationJson(@PathVariable("code") Integer code) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("declarations", getNotifications(code));
        map.put("links", linkTo(methodOn(StatisticsController.class).showDetailForNotificationJson(code))
                         .withSelfRel());
        return new HttpEntity(map);
    }

    /**
     * CSV export of the overview table. It fills a fresh map by calling showAllHtml, then writes a
     * title, the declarations block and the notifications block, with each row ending in a
     * trailing delimiter. The body is encoded in the charset that getEncoding chooses, and the
     * same charset is named in the content type.
     */
    @RequestMapping(value = "/notifications/download/overview", method = RequestMethod.GET)
    public void showOverview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Stored in a per-thread field because getMessage reads the locale from there.
        locale.set(localeResolver.resolveLocale(request));
        String delimiter = ";";
        String newline = "\n";
        // getEncoding depends only on the User-Agent header, so each of its calls for this request
        // returns the same charset.
        response.setContentType("text/csv; charset=" + getEncoding(request));
        response.setCharacterEncoding(getEncoding(request));
        String headerKey = "Content-Disposition";
        // The current time in milliseconds keeps the file names of repeated downloads apart.
        String headerValue = String.format("attachment; filename=\"%s\"", "overview-" + System.currentTimeMillis() + ".csv");
        response.setHeader(headerKey, headerValue);

        StringBuilder sb = new StringBuilder();
        Map<String, Object> model = new HashMap<>();
        showAllHtml(model);

        try {
            List<String> tableHeaders = (List<String>)model.get("tableHeaders");
            List<List> declarations = (List<List>)model.get("declarations");
            List<List> notifications = (List<List>)model.get("notifications");
            sb.append(getMessage("statistics.title")).append(newline).append(newline);
            sb.append(getMessage("statistics.declarations")).append(newline);
            sb.append(getMessage("name")).append(delimiter);
            for (String month : tableHeaders) {
                sb.append(month).append(delimiter);
            }
            sb.append(getMessage("sum")).append(delimiter);
            sb.append(newline);
            // Every cell goes through getMessage. The label key in column 0 is translated, while
            // counts normally have no message and fall back to their own text.
            for (List row : declarations) {
                for (Object cell : row) {
                    sb.append(getMessage(cell.toString())).append(delimiter);
                }
                sb.append(newline);
            }
            // The info text is quoted so that delimiters inside it do not split it into several
            // columns.
            sb.append("\"").append(getMessage("statistics.declarations.info")).append("\"").append(newline).append(newline);

            sb.append(getMessage("statistics.notifications")).append(newline);
            // Two label columns come before the months: the code with its description, and the
            // kind of count.
            sb.append(getMessage("name")).append(delimiter).append("name").append(delimiter);
            for (String month : tableHeaders) {
                sb.append(month).append(delimiter);
            }
            sb.append(getMessage("sum")).append(delimiter);
            sb.append(newline);
            // Relies on the group layout from showAllHtml: index 0 is the code, 1 the declaration
            // counts, 2 the notification counts. Each group gives two CSV lines, and the second
            // line starts with an empty cell.
            for (List code : notifications) {
                sb.append(code.get(0)).append(": ").append(getMessage("statistics.notification." + code.get(0) + ".description")).append(delimiter);
                sb.append(getMessage("statistics.declaration.count")).append(delimiter);
                List<Object> countDeclarations = (List<Object>)code.get(1);
                for (Object cell : countDeclarations) {
                    sb.append(cell).append(delimiter);
                }
                sb.append(newline);
                sb.append("").append(delimiter);
                sb.append(getMessage("statistics.notification.count")).append(delimiter);
                List<Object> countPersons = (List<Object>)code.get(2);
                for (Object cell : countPersons) {
                    sb.append(cell).append(delimiter);
                }
                sb.append(newline);
            }
            sb.append(getMessage("statistics.notifications.info"));
            // The text is built fully in memory, then encoded once with the charset named in the
            // content type.
            response.getOutputStream().write(sb.toString().getBytes(Charset.forName(getEncoding(request))));
        } catch (IOException e) {
            e.printStackTrace();
            // Do nothing locally, we have to close the stream in the finally block
        } finally {
            // The stream is also closed after a failed write. An IOException from close itself
            // propagates, as the method signature declares.
            response.getOutputStream().close();
        }
    }

    /**
     * CSV list of all non-test notifications for one code: a header row of six translated labels,
     * then one row per notification with receive time, declaration id, company name, customer id,
     * code and message, and a closing info line.
     */
    @RequestMapping(value = "/notifications/download/{code}", method = RequestMethod.GET)
    public void showDetailForNotificationCsv(HttpServletRequest request, HttpServletResponse response, @PathVariable("code") Integer code) throws IOException {
        // This must come before the first getMessage call, which reads the per-thread locale.
        locale.set(localeResolver.resolveLocale(request));
        String delimiter = ";";
        String newline = "\n";
        response.setContentType("text/csv; charset=" + getEncoding(request));
        response.setCharacterEncoding(getEncoding(request));
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s\"", code + "-" + System.currentTimeMillis() + ".csv");
        response.setHeader(headerKey, headerValue);

        StringBuilder sb = new StringBuilder();

        try {
            sb.append(getMessage("notifications.date")).append(delimiter);
            sb.append(getMessage("notifications.declarationId")).append(delimiter);
            sb.append(getMessage("notifications.company.name")).append(delimiter);
            sb.append(getMessage("notifications.company.ssl")).append(delimiter);
            sb.append(getMessage("statistics.notificaitons.code")).append(delimiter);
            sb.append(getMessage("notifications.message")).append(newline);
            for (Notification notification : getNotifications(code)) {
                sb.append(notification.getSalarydeclaration().getReceivets()).append(delimiter);
                sb.append(notification.getSalarydeclaration().getDeclarationid()).append(delimiter);
                sb.append(notification.getSalarydeclaration().getCompanyname()).append(delimiter);
                sb.append(notification.getSalarydeclaration().getCustomerid()).append(delimiter);
                sb.append(notification.getCode()).append(delimiter);
                // The message is quoted so semicolons inside it stay in one CSV field; inner quotes
                // are doubled.
                sb.append("\"").append(String.valueOf(notification.getMessage()).replace("\"", "\"\"")).append("\"").append(delimiter).append(newline);
            }
            sb.append(newline);
            sb.append(getMessage("statistics.notifications.info"));
            response.getOutputStream().write(sb.toString().getBytes(Charset.forName(getEncoding(request))));
        } catch (IOException e) {
            e.printStackTrace();
            // Do nothing locally, we have to close the stream in the finally block
        } finally {
            response.getOutputStream().close();
        }
    }

    /**
     * Loads all notifications with the given code through a criteria query and keeps only those
     * whose declaration has testcase 0; unlike the count helpers, no month range applies. For each
     * entry kept, the declaration association is initialised so that its fields can be read when
     * the views and the CSV use it.
     */
    private List<Notification> getNotifications(int code) {
        DetachedCriteria criteria = DetachedCriteria.forClass(Producernotification.class);
        criteria.add(Restrictions.eq("code", code));
        List<Producernotification> list = dao.findByCriteria(criteria);
        ArrayList<Notification> result = new ArrayList<>();
        for (Producernotification producernotification : list) {
            if (producernotification.getSalarydeclaration().getTestcase().intValue() == 0) {
                result.add(new Notification(producernotification));
                Hibernate.initialize(producernotification.getSalarydeclaration());
            }
        }
        return result;
    }

    /**
     * Counts the declarations with at least one notification of the code in the month that starts
     * at from. The inner GROUP BY sd.id merges the notifications of one declaration, so a
     * declaration with three of them counts once. Both bounds are exclusive, and the Timestamp
     * values are embedded in their JDBC text form.
     */
    private int getTotalDeclarationsWithNotification(int code, GregorianCalendar from) {
        // from is cloned so that the one-month step does not move the caller's cursor.
        GregorianCalendar until = (GregorianCalendar) from.clone();
        until.add(Calendar.MONTH, 1);
        Timestamp fromTs = new Timestamp(from.getTimeInMillis());
        Timestamp untilTs = new Timestamp(until.getTimeInMillis());
        List<Integer> list = dao.findBySQLQuery("select count(*) from (select sd.id from PRODUCERNOTIFICATION pn, SALARYDECLARATION sd where pn.SALARYDECLARATION_ID=sd.ID and code=" + code +
                                      " and sd.TESTCASE=0 and sd.RECEIVETS > " + "'" + fromTs + "' and  sd.RECEIVETS < " +
                                      "'" + untilTs + "' GROUP BY sd.id) as tmp");
        return list.get(0);
    }

    /**
     * Counts notification rows, not distinct declarations: a declaration with three notifications
     * of the code adds three. Only non-test declarations inside the month window count.
     */
    private int getPersonsWithNotification(int code, GregorianCalendar from) {
        GregorianCalendar until = (GregorianCalendar) from.clone();
        until.add(Calendar.MONTH, 1);
        Timestamp fromTs = new Timestamp(from.getTimeInMillis());
        Timestamp untilTs = new Timestamp(until.getTimeInMillis());
        List<Integer> list = dao.findBySQLQuery("select count(*) from PRODUCERNOTIFICATION pn join SALARYDECLARATION sd on pn.SALARYDECLARATION_ID=sd.ID where sd.TESTCASE=0 and code=" + code +
                                      " and sd.RECEIVETS > " + "'" + fromTs + "' and  sd.RECEIVETS < " +
                                      "'" + untilTs + "'");
        return list.get(0);
    }

    /**
     * Counts non-test declarations inside the month window whose domain column equals the value()
     * string of the enum.
     */
    private int getTotalDeclarationsByDomain(DomainType domainType, GregorianCalendar from) {
        GregorianCalendar until = (GregorianCalendar) from.clone();
        until.add(Calendar.MONTH, 1);
        Timestamp fromTs = new Timestamp(from.getTimeInMillis());
        Timestamp untilTs = new Timestamp(until.getTimeInMillis());
        List<Integer> list = dao.findBySQLQuery("select count(*) from SALARYDECLARATION " +
                                      "WHERE SALARYDECLARATION" +
                                      ".TESTCASE = 0 AND SALARYDECLARATION.RECEIVETS > " +
                                      "'" + fromTs + "' AND  SALARYDECLARATION.RECEIVETS < " +
                                      "'" + untilTs + "' and domain='" + domainType.value() + "'");
        return list.get(0);
    }

    /**
     * Counts declarations inside the month window whose TESTCASE column equals testCase; the
     * callers pass 0 for productive declarations and 1 for test declarations.
     */
    private int getTotalDeclarations(int testCase, GregorianCalendar from) {
        GregorianCalendar until = (GregorianCalendar) from.clone();
        until.add(Calendar.MONTH, 1);
        Timestamp fromTs = new Timestamp(from.getTimeInMillis());
        Timestamp untilTs = new Timestamp(until.getTimeInMillis());
        List<Integer> list = dao.findBySQLQuery("select count(*) from SALARYDECLARATION " +
                                      "WHERE SALARYDECLARATION" +
                                      ".TESTCASE = " + testCase + " AND SALARYDECLARATION.RECEIVETS > " +
                                      "'" + fromTs + "' AND  SALARYDECLARATION.RECEIVETS < " +
                                      "'" + untilTs + "'");
        return list.get(0);
    }

    /**
     * Counts the person rows attached to non-test declarations of domain TAS received inside the
     * month window.
     */
    private int getTotalPersons(GregorianCalendar from) {
        GregorianCalendar until = (GregorianCalendar) from.clone();
        until.add(Calendar.MONTH, 1);
        Timestamp fromTs = new Timestamp(from.getTimeInMillis());
        Timestamp untilTs = new Timestamp(until.getTimeInMillis());
        List<Integer> list = dao.findBySQLQuery("select count(*) from LOBUPERSON " +
                                      "join SALARYDECLARATION on LOBUPERSON.SALARYDECLARATION_ID = SALARYDECLARATION.ID " +
                                      "WHERE SALARYDECLARATION" +
                                      ".TESTCASE = 0 AND SALARYDECLARATION.RECEIVETS > " +
                                      "'" + fromTs + "' AND  SALARYDECLARATION.RECEIVETS < " +
                                      "'" + untilTs + "' AND SALARYDECLARATION.DOMAIN='TAS'");
        return list.get(0);
    }

    /**
     * Translates the key with the locale stored for the current thread. A missing key returns the
     * key itself instead of throwing.
     */
    private String getMessage(String key) {
        try {
            return messageSource.getMessage(key, null, locale.get());
        }catch (NoSuchMessageException e) {
            return key;
        }
    }

    /**
     * Chooses the CSV charset from the User-Agent. An agent string containing Windows gets
     * ISO-8859-1; any other agent, and a missing header, get UTF-8.
     */
    private String getEncoding(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (userAgent != null && userAgent.contains("Windows")) {
            return "ISO-8859-1";
        }
        return "UTF-8";
    }

    @Required
    public void setDao(IDataAccessObject dao) {
        this.dao = dao;
    }

    /**
     * Clamps the period to 60..180 days: 30 becomes 60, 365 becomes 180 and 90 stays 90. The lower
     * bound makes the month loop start before the current month.
     */
    @Required
    public void setHousekeepingDays(int housekeepingDays) {
        this.housekeepingDays = Math.min(housekeepingDays, 180);
        this.housekeepingDays = Math.max(this.housekeepingDays, 60);
    }

    @Required
    public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Required
    public void setLocaleResolver(SessionLocaleResolver localeResolver) {
        this.localeResolver = localeResolver;
    }
}
