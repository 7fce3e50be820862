/*
 * Loads one declaration by primary key in either of two shapes, the integration SalaryDeclaration
 * or the processing SalaryDeclarationInternal; both declare NotFoundException for a key with no
 * record.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.SalaryDeclarationInternal;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

/**
 * Stored declarations in their exchange form.
 */
public interface ISalaryDeclaration {
	SalaryDeclaration findSalaryDeclaration(int salarydeclarationPkId) throws NotFoundException;

	SalaryDeclarationInternal findSalaryDeclarationInternal(int salarydeclarationPkId) throws NotFoundException;
}
