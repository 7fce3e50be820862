/*
 * Renders an object to a document of the requested format in one pass: JAXB turns the object into
 * XML, the domain's stylesheet turns that into XSL-FO, and Apache FOP writes the result into an
 * in-memory byte array. Stylesheets come from an injected map keyed by domain, and every failure
 * is rethrown as ApplicationException.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.shared.bi.IXslTransformer;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * Marshals an object, turns it into XSL-FO with the stylesheet of its domain and renders that
 * with Apache FOP in the requested mime type. The stylesheet gets the language as parameter
 * "language" beside the given parameters.
 */
public class XslTransformerImpl implements IXslTransformer {
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
	/**
	 * FOP resolves relative resource URIs against the current working directory.
	 */
	private final FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
	private Map<String, Resource> stylesheets;

	@Override
	public byte[] transform(String domain, Object source, String mimeType, LanguageCodeType language, Map<String, Object> parameters) {
		Resource stylesheet = stylesheets.get(domain);
		if (stylesheet == null) {
			throw new ApplicationException("No stylesheet for domain " + domain);
		}
		try {
			// A new Transformer is compiled from the stylesheet resource on every call.
			Transformer transformer = TRANSFORMER_FACTORY.newTransformer(new StreamSource(stylesheet.getInputStream()));
			if (language != null) {
				transformer.setParameter("language", language.value());
			}
			// Given parameters are set after language, so an entry named language replaces it; the
			// map must not be null.
			for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
				transformer.setParameter(parameter.getKey(), parameter.getValue());
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Fop fop = fopFactory.newFop(mimeType, output);
			// JAXBSource feeds the marshalled object as SAX events into FOP's handler, and the
			// output bytes are complete only once transform returns.
			transformer.transform(new JAXBSource(JAXBContext.newInstance(source.getClass()), source), new SAXResult(fop.getDefaultHandler()));
			return output.toByteArray();
		} catch (IOException | JAXBException | TransformerException | FOPException e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	@Required
	public void setStylesheets(Map<String, Resource> stylesheets) {
		this.stylesheets = stylesheets;
	}
}
