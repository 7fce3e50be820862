package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;

/**
 * Texts of the application in the languages of the declarations.
 */
public interface IMessages {
	String findString(String key, LanguageCodeType language);
}
