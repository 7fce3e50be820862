/*
 * Web service contract for manual processing. A client searches received declarations by criteria
 * into a tree, asks for a PDF of a Processing selection in a chosen language, and then processes
 * or removes the documents of a selection.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.MultipleProcessingSalaryDeclarationsTree;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.Processing;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.ProcessingCriteria;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Manual processing of received declarations.
 */
@WebService
public interface IProcessing {
	MultipleProcessingSalaryDeclarationsTree findProcessingData(@WebParam(name = "ProcessingCriteria") ProcessingCriteria processingRequest);

	/**
	 * Returns the rendered PDF as raw bytes; the Language parameter, named locale here, picks the
	 * language of the output.
	 */
	byte[] getProcessingPdf(@WebParam(name = "Processing") Processing processing, @WebParam(name = "Language") LanguageCodeType locale) throws NotFoundException;

	void processDocuments(@WebParam(name = "Processing") Processing documents);

	void removeDocuments(@WebParam(name = "Processing") Processing documents);
}
