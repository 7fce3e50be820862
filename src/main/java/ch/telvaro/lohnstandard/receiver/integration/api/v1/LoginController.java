/*
 * Answers HTML GET requests on /login by rendering the login view; the model map is accepted but
 * left empty, and no other media type is mapped here.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/login")
public class LoginController {
	@RequestMapping(method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
	public ModelAndView showAllHtml(Map<String, Object> model) {
		return new ModelAndView("login");
	}
}
