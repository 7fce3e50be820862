package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;

import java.util.Map;

/**
 * Renders an XML object through the stylesheet of a domain.
 */
public interface IXslTransformer {
	byte[] transform(String domain, Object source, String mimeType, LanguageCodeType language, Map<String, Object> parameters);
}
