/*
 * Looks up a text by key in a Spring MessageSource for the given language, using the root locale
 * when no language is given.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.shared.bi.IMessages;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.MessageSource;

/**
 * Texts from the application's message bundle; a missing language takes the default texts.
 */
public class MessagesImpl implements IMessages {
	private MessageSource messageSource;

	@Override
	public String findString(String key, LanguageCodeType language) {
		// The language's value string becomes the locale's language; a key found for no locale
		// makes Spring throw NoSuchMessageException.
		return messageSource.getMessage(key, null, language == null ? Locale.ROOT : new Locale(language.value()));
	}

	@Required
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
