/*
 * Serves salary declarations over HTTP, as a list or by id, in JSON or as HTML views; handlers
 * with the same path are chosen by the Accept header. The JSON handlers wrap the data in Spring
 * HATEOAS resources with a self link, and the HTML handlers fill the view model. All data comes
 * from the injected dao, which must be set before requests arrive.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1;

import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.shared.db.IDataAccessObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/declaration")
public class DeclarationController {
	private IDataAccessObject dao;

	@RequestMapping(method = RequestMethod.GET, headers = "Accept=application/json, application/xml", produces = "application/json")
	public HttpEntity<Resources<Salarydeclaration>> showAll() {
		// The self link is built from the controller class alone, so it resolves to the
		// /declaration base path.
		Resources<Salarydeclaration> resources = new Resources<Salarydeclaration>(dao.getSalarydeclarations(), new Link[] { ControllerLinkBuilder.linkTo(DeclarationController.class).withSelfRel() });
		return new HttpEntity<Resources<Salarydeclaration>>(resources);
	}

	@RequestMapping(method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
	public String showAllHtml(Map<String, Object> model) {
		// Reuses the JSON handler and unwraps the plain declaration collection, which the
		// declaration view reads under the key links.
		model.put("links", showAll().getBody().getContent());
		return "declaration";
	}

	// the body is the wrapping resource, so the entity is built raw
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/{id}", method = RequestMethod.GET, headers = "Accept=application/json, application/xml", produces = "application/json")
	public HttpEntity<Salarydeclaration> show(@PathVariable Integer id) {
		// As in the list handler, the self link points to the base path, not to this id.
		Resource<Salarydeclaration> resource = new Resource<Salarydeclaration>(dao.getSalarydeclarationById(id), new Link[] { ControllerLinkBuilder.linkTo(DeclarationController.class).withSelfRel() });
		return new HttpEntity(resource);
	}

	/**
	 * Spring tells it from the list handler by the /{id} path and the Accept header.
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.GET, headers = "Accept=text/html", produces = "text/html")
	public String showHtml(Map<String, Object> model, @PathVariable Integer id) {
		Salarydeclaration declaration = dao.getSalarydeclarationById(id);
		model.put("declaration", declaration);
		return "declarationDetail";
	}

	@Required
	public void setDao(IDataAccessObject dao) {
		this.dao = dao;
	}

}
