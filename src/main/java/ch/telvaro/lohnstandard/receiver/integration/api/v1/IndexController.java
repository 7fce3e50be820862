/*
 * Acts as the entry point of the application: browsers asking for HTML are redirected to the
 * statistics page, while JSON clients get a map with one key, links, holding hypermedia links to
 * the index, statistics, two notification detail views and monitoring. JSON requests that did not
 * come in under an /api path are first redirected there.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

@SuppressWarnings({ "unchecked", "rawtypes" })
@Controller
@RequestMapping({ "/", "/index" })
public class IndexController {

	@RequestMapping(method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
	public ModelAndView showAllHtml(Map<String, Object> model) {
		return new ModelAndView("redirect:/statistics.html");
	}

	@RequestMapping(method = RequestMethod.GET, headers = "Accept=application/*", produces = "application/json")
	public HttpEntity<Map<String, Object>> showAll(HttpServletResponse response) throws IOException {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		// The current request is read from the thread-bound holder; the cast assumes a servlet
		// environment.
		HttpServletRequest servletRequest = ((ServletRequestAttributes) requestAttributes).getRequest();

		// For example, context path /receiver with servlet path / redirects to /receiver/api/;
		// returning null after the redirect leaves the response to the redirect alone.
		if (!servletRequest.getServletPath().contains("/api") && !servletRequest.getContextPath().contains("/api")) {
			response.sendRedirect(servletRequest.getContextPath() + "/api/");
			return null;
		}

		List<Link> links = new ArrayList<Link>();
		links.add(ControllerLinkBuilder.linkTo(IndexController.class).withSelfRel());
		links.add(ControllerLinkBuilder.linkTo(StatisticsController.class).withRel("statistics"));

		// add detail links for different notification numbers
		links.add(ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(StatisticsController.class).showDetailForNotificationJson(2031)).withRel("detailNotification2031"));
		links.add(ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(StatisticsController.class).showDetailForNotificationJson(2033)).withRel("detailNotification2033"));

		links.add(ControllerLinkBuilder.linkTo(MonitoringController.class).withRel("monitoring"));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("links", links);

		return new HttpEntity<Map<String, Object>>(map);
	}
}
