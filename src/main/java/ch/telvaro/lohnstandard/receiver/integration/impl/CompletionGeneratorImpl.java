/*
 * Builds access information for a declaration: a random key and a separate random password, each
 * 16 characters drawn with SecureRandom, and an expiry date expiryDays days from now, converted
 * with XMLUtils for the exchange type.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletionGenerator;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.security.SecureRandom;
import java.util.Calendar;

import org.springframework.beans.factory.annotation.Required;

/**
 * Random credentials that expire a configured number of days after they are made.
 */
public class CompletionGeneratorImpl implements ICompletionGenerator {
	/**
	 * 57 characters, leaving out I, O, l, 0 and 1; each position carries about 5.8 bits, so 16
	 * positions give about 93 bits.
	 */
	private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final int LENGTH = 16;
	private final SecureRandom random = new SecureRandom();
	private int expiryDays;

	@Override
	public AccessInformationType getAccessInformation(SalaryDeclaration salaryDeclaration) {
		AccessInformationType accessInformation = new AccessInformationType();
		accessInformation.setKey(randomString());
		accessInformation.setPassword(randomString());
		Calendar expiry = Calendar.getInstance();
		// Calendar adds whole days and rolls month and year, e.g. 30 days from 15 January gives 14
		// February at the same time of day; 0 makes it expire now.
		expiry.add(Calendar.DAY_OF_MONTH, expiryDays);
		accessInformation.setExpiryDate(XMLUtils.getXMLGregorianCalendar(expiry));
		return accessInformation;
	}

	private String randomString() {
		StringBuilder sb = new StringBuilder(LENGTH);
		for (int i = 0; i < LENGTH; i++) {
			// nextInt(57) picks each index uniformly from 0 to 56.
			sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}

	@Required
	public void setExpiryDays(int expiryDays) {
		this.expiryDays = expiryDays;
	}
}
