/*
 * Serves contribution results for a salary declaration by combining its database state with result
 * files in a results directory. findContributions takes the declaration's latest internal state,
 * the one with the highest id. For PROCESSED it re-reads the raw result stored on a detail. For
 * READYFORPROCESSING it looks for a zip named after the declaration ID, runs the matching XML
 * entry through a classpath stylesheet, unmarshals it, stores the raw result, appends a PROCESSED
 * state and moves the zip to the sent or undeliverable directory. If no result is found and
 * awaitResult is on, the reply gives an expected availability time. The other interface methods
 * throw ApplicationException, return null or empty lists, or do nothing.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Detail;
import ch.telvaro.lohnstandard.receiver.hibernate.Internalstate;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.shared.InternalState;
import ch.telvaro.lohnstandard.receiver.shared.bi.IContribution;
import ch.telvaro.lohnstandard.receiver.shared.bi.IMessages;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.Contributions;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ContributionsStaff;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.NotificationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.NotificationsType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.QualityLevelType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jws.WebParam;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * The WebService implementation to provide Contribution-Data.
 * 
 */
public class FilesystemContributionImpl extends AbstractHibernateService implements
		IContribution {
	private static final Logger LOG = Logger
			.getLogger(FilesystemContributionImpl.class);
	/**
	 * Message carried by the ApplicationException that each unsupported method throws.
	 */
	private static final String REASON = "Unsupported method call";
	/**
	 * Directory searched for result zips. The sent and undeliverable directories are where
	 * moveFile puts a zip once it has been handled, and they are created when missing.
	 */
	private String parentDirectoryResults;
	private String parentDirectorySent;
	private String parentDirectoryUndeliverable;
	private ISalaryDeclaration salaryDeclarationService;
	/**
	 * Hours added to the declaration's receiving date to work out when a missing result is
	 * expected.
	 */
	private int expectedHours;
	private ResourceLoader resourceLoader;
	/**
	 * When false, a PROCESSED declaration gets an empty staff, and a READYFORPROCESSING
	 * declaration without a result gets a reply with no missing notice.
	 */
	private boolean awaitResult = false;
	/**
	 * When true, a PROCESSED declaration always gets an empty staff, even if a raw result is
	 * stored.
	 */
	private boolean comuneSplitting;
	/**
	 * Together with testcase 1 on the declaration, turns a missing result into an empty staff
	 * reply.
	 */
	private boolean autoTestcaseQuittance;
	/**
	 * Shared by all instances and threads; each use below is inside a synchronized block on it.
	 */
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
	private IMessages messagesService;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Contributions findContributions(
			@WebParam(name = "Key") String key,
			@WebParam(name = "Password") String password)
			throws NotFoundException {
		// Resolves key and password to the declaration's primary key through the inherited lookup,
		// then uses the id-based overload.
		return findContributions(getSalaryDeclarationId(key, password));
	}

	public Contributions findContributions(
			@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId)
			throws NotFoundException {
		// Holds no error and no staff until a branch below sets one; the awaitResult check near
		// the end depends on that.
		Contributions contributions = new Contributions();
		// get sd
		Salarydeclaration sd = getSalaryDeclaration(salarydeclarationPkId);
		// get jaxb salary declaration

		SalaryDeclaration salaryDeclaration = salaryDeclarationService
				.findSalaryDeclaration(salarydeclarationPkId);

		// lookup for state
		InternalState lastInternalState = getLastInternalState(sd
				.getInternalstates());

		// An empty ContributionsStaff is the quittance reply, matching the log text in the catch
		// below.
		if (InternalState.PROCESSED.equals(lastInternalState)) {
			if (!awaitResult || comuneSplitting) {
				contributions.setContributionsStaff(new ContributionsStaff());
				return contributions;
			}
			// read raw data
			for (Detail d : sd.getDetails()) {
				// The first detail with a raw result decides the reply, and the method returns
				// whether unmarshalling works or not. If no detail has one, control falls past the
				// READYFORPROCESSING test and reaches the NotFoundException at the end.
				if (d.getRawresult() != null) {
					Unmarshaller unmarshaller = XMLUtils
							.getUnmarshaller(XMLUtils.JAXB_CTX_INTEGRATION);
					try {
						// The raw result was stored as a UTF-8 string, so it is encoded back with
						// UTF-8 before unmarshalling.
						contributions = (Contributions) unmarshaller
								.unmarshal(new ByteArrayInputStream(d
										.getRawresult().getBytes(StandardCharsets.UTF_8)));
						// The declaration's language code selects the text of the added
						// notification.
						addIntegrationNotification(contributions,
								salaryDeclaration.getLanguageCode());
						return contributions;
					} catch (JAXBException e) {
						LOG.warn("Could not read result for Salarydeclaration: "
								+ salarydeclarationPkId + ". Deliver quittance!");
						contributions.setContributionsStaff(new ContributionsStaff());
						return contributions;
					}
				}
			}

		}

		// Any state other than PROCESSED and READYFORPROCESSING goes to the else branch and throws
		// NotFoundException.
		if (InternalState.READYFORPROCESSING.equals(lastInternalState)) {
			File resultDir = new File(parentDirectoryResults);
			// A missing results directory is created and the scan is skipped, so the reply falls
			// through to the awaitResult check.
			if (resultDir.exists()) {
				// Only a file named exactly declarationID + ".zip" matches. The break below ends
				// the scan after the first match, whatever the outcome.
				for (File child : resultDir.listFiles()) {
					// is the right result in the directory?
					if (child.getName().equals(
							salaryDeclaration.getDeclarationID() + ".zip")) {
						ZipInputStream zis = null;
						try {
							zis = new ZipInputStream(new FileInputStream(child));
							// The loop leaves zis positioned at the start of the matching entry's
							// data, so the transform below reads that entry alone.
							ZipEntry ze = null;
							boolean found = false;
							// get the xml
							while ((ze = zis.getNextEntry()) != null) {
								if (ze.isDirectory())
									continue;
								if (ze.getName().equals(
										salaryDeclaration.getDeclarationID()
												+ ".xml")) {
									found = true;
									// Leaving without closeEntry keeps the stream on the matching
									// entry's data.
									break;
								}
								// Skips the rest of a non-matching entry before the next one is
								// read.
								zis.closeEntry();
							}
							// A zip without the expected XML goes to undeliverable; contributions
							// stays empty and reaches the awaitResult check as a missing result.
							if (!found) {
								IOUtils.closeQuietly(zis);
								LOG.error("Invalid ZIP-File structure!");
								moveFile(child, parentDirectoryUndeliverable);
							} else {
								// zis holds the xml we can process it now

								/*
								 * do the xslt transformation to make the
								 * xml-data jaxb ready
								 */
								ByteArrayOutputStream output = new ByteArrayOutputStream();
								// The stylesheet is looked up on every call; without it the call
								// fails rather than storing an untransformed result.
								Resource resource = resourceLoader
										.getResource("classpath:xsl/import.xsl");
								if (!resource.exists()) {
									LOG.error("Resource "
											+ resource.getURL() + " not found");
									throw new IllegalStateException(
											"Resource "
													+ resource.getURL()
													+ " not found");
								}
								// A new Transformer is built on every call from the shared factory
								// rather than shared between calls; the factory is not thread-safe,
								// so one call at a time builds it.
								Transformer transformer;
								try (InputStream stylesheet = resource.getInputStream()) {
									synchronized (TRANSFORMER_FACTORY) {
										transformer = TRANSFORMER_FACTORY.newTransformer(new StreamSource(stylesheet));
									}
								}
								// These properties only set the layout of the transformed XML,
								// which is what gets stored as the raw result.
								transformer.setOutputProperty(OutputKeys.INDENT,
										"yes");
								transformer
										.setOutputProperty(
												"{http://xml.apache.org/xslt}indent-amount",
												"4");
								// Reads from the current entry of zis, which is the declaration's
								// XML located above.
								transformer.transform(new StreamSource(zis), new StreamResult(output));

								/*
								 * make sure the integration schema is available
								 */
								Resource schemaResource = resourceLoader.getResource("classpath:/schema/integration.xsd");
								// The IllegalStateException thrown here and for the stylesheet is
								// not one of the caught types. It reaches the caller, and the zip
								// stays in the results directory.
								if (!schemaResource.exists()) {
									LOG.error("Resource " + schemaResource.getURL() + " not found");
									throw new IllegalStateException("Resource " + schemaResource.getURL() + " not found");
								}
								
								/*
								 * save raw result and create new internal state
								 */
								Unmarshaller unmarshaller = XMLUtils
										.getUnmarshaller(XMLUtils.JAXB_CTX_INTEGRATION);
								// A JAXBException here sends the zip to undeliverable through the
								// catch below, and nothing is saved.
								contributions = (Contributions) unmarshaller
										.unmarshal(new ByteArrayInputStream(
												output.toByteArray()));
								
								addIntegrationNotification(contributions, salaryDeclaration.getLanguageCode());
								
								// The raw result is kept on the first detail only, and it does not
								// include the 9999 notification. The PROCESSED branch adds it
								// again on each read. If the declaration has no details, nothing
								// is stored, and later PROCESSED lookups find no raw result.
								if (sd.getDetails().size() > 0) {
									sd.getDetails().iterator().next()
											.setRawresult(
													new String(output.toByteArray(), StandardCharsets.UTF_8));
								}
								// getLastInternalState picks the state with the highest id, so the
								// next call sees PROCESSED as long as this row is saved with a
								// higher id than the earlier ones.
								Internalstate internalstate = new Internalstate();
								internalstate.setSalarydeclaration(sd);
								internalstate.setTs(new Date(System
										.currentTimeMillis()));
								internalstate.setState(InternalState.PROCESSED
										.toInteger());
								sd.getInternalstates().add(internalstate);
								// State and raw result are saved before the move; if the rename
								// fails, only an error is logged and the zip stays in the results
								// directory.
								dao.saveOrUpdate(sd);
								moveFile(child, parentDirectorySent);
							}
						} catch (TransformerException | IOException | JAXBException e) {
							LOG.error(e.getMessage());
							// After a read or transform failure, contributions stays empty, so the
							// awaitResult branch below reports it as missing. The stream is closed
							// before the move, as above.
							IOUtils.closeQuietly(zis);
							moveFile(child, parentDirectoryUndeliverable);
						} finally {
							IOUtils.closeQuietly(zis);
						}
						break;
					}
				}
			} else {
				LOG.warn("Parent directory does not exist. Creating directory "
						+ resultDir.getAbsolutePath());
				if (resultDir.mkdirs()) {
					LOG.info("Parent directory created.");
				}
			}
			/*
			 * no result available yet (neither error nor staff) and awaitresult
			 * is enabled: report when the contributions are expected
			 */
			if (contributions.getError() == null && contributions.getContributionsStaff() == null && awaitResult) {
				// Test declarations (testcase 1) get an empty staff quittance instead of a missing
				// notice.
				if (autoTestcaseQuittance && sd.getTestcase().intValue() == 1) {
					contributions.setContributionsStaff(new ContributionsStaff());
					return contributions;
				}
				Contributions.ContributionsMissing contributionsMissing = new Contributions.ContributionsMissing();
				try {
					// Example: received Friday 10:00 with expectedHours 24 gives Saturday 10:00,
					// and the weekend shift moves it two days to Monday 10:00; a Sunday result
					// moves one day.
					GregorianCalendar expected = salaryDeclaration.getReceivingDate().toGregorianCalendar();
					expected.add(Calendar.HOUR, expectedHours);
					// on weekends go to next working day
					switch (expected.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						expected.add(Calendar.DAY_OF_MONTH, 1);
						break;
					case Calendar.SATURDAY:
						expected.add(Calendar.DAY_OF_MONTH, 2);
						break;
					}
					// If the datatype factory cannot be created, the missing notice is still set,
					// only without an expected availability.
					contributionsMissing	.setExpectedAvailability(DatatypeFactory
											.newInstance()
											.newXMLGregorianCalendar(expected));
				} catch (DatatypeConfigurationException e) {
				}
				contributions
						.setContributionsMissing(contributionsMissing);
			}
		} else {
			// Also reached for PROCESSED with awaitResult on, comuneSplitting off and no detail
			// holding a raw result.
			throw new NotFoundException();
		}
		return contributions;
	}

	/**
	 * Appends a notification with code 9999, text from message key 9999.1 in the given language
	 * and quality ACCEPTANCE. It creates the info container first when it is absent, and it keeps
	 * any notifications already there.
	 */
	private void addIntegrationNotification(Contributions contributions, LanguageCodeType languageCodeType) {
		if (contributions.getInfo() == null) {
			contributions.setInfo(new NotificationsType());
		}
		NotificationType notificationType = new  NotificationType();
		notificationType.setDescriptionCode(BigInteger.valueOf(9999));
		notificationType.setDescription(messagesService.findString("9999.1", languageCodeType));
		notificationType.setQualityLevel(QualityLevelType.ACCEPTANCE);
		contributions.getInfo().getNotification().add(notificationType);
	}

	/**
	 * Moves by renaming into dir under the same file name and creates dir when needed. A failed
	 * rename, for example across file systems, is only logged, and the file stays where it was.
	 */
	private void moveFile(File file, String dir) {
		File targetDir = new File(dir);
		if (!targetDir.exists()) {
			LOG.warn("Parent directory does not exist. Creating directory "
					+ targetDir.getAbsolutePath());
			if (targetDir.mkdirs()) {
				LOG.info("Parent directory created.");
			}
		}
		if (!file.renameTo(new File(targetDir, file.getName()))) {
			LOG.error("Cannot rename file " + file.getName());
		}
	}

	/**
	 * Picks the state with the highest id; for ids 3, 7 and 5 it returns the state of 7. The set
	 * must hold at least one state, because the result is read from the state chosen.
	 */
	private InternalState getLastInternalState(
			Set<Internalstate> internalStates) {
		Internalstate lastInternalState = null;
		for (Internalstate is : internalStates) {
			// if actual is, higher in id than lastinternalstate -> we take that
			// is.
			if (lastInternalState == null
					|| lastInternalState.getId().intValue() < is.getId()
							.intValue()) {
				lastInternalState = is;
			}
		}
		return InternalState.create(lastInternalState.getState());
	}

	/**
	 * Lets unmarshalling go on after warnings and events of unknown severity by returning true,
	 * and stops it on errors and fatal errors by returning false; each warning or error logs the
	 * linked exception.
	 */
	private class ImportValidationEventHandler implements
			ValidationEventHandler {

		@Override
		public boolean handleEvent(ValidationEvent event) {
			switch (event.getSeverity()) {
			case ValidationEvent.WARNING:
				LOG.warn(event.getLinkedException());
				return true;
			case ValidationEvent.ERROR:
			case ValidationEvent.FATAL_ERROR:{
				LOG.error(event.getLinkedException());
				return false;
			}
			default:
				return true;
			}
		}
	}
	
	/**
	 * The staff update and save methods here are unsupported and always throw ApplicationException
	 * with REASON.
	 */
	@Override
	public ContributionsStaff updateStaff(
			@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId)
			throws NotFoundException {
		throw new ApplicationException(REASON);
	}

	@Override
	public ContributionsStaff updateStaff(@WebParam(name = "Key") String key,
			@WebParam(name = "Password") String password)
			throws NotFoundException {
		throw new ApplicationException(REASON);
	}

	public void saveStaff(@WebParam(name = "Key") String key,
			@WebParam(name = "Password") String password,
			@WebParam(name = "Staff") ContributionsStaff staff)
			throws NotFoundException {
		throw new ApplicationException(REASON);
	}

	public void saveStaff(
			@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId,
			@WebParam(name = "Staff") ContributionsStaff staff) {
		throw new ApplicationException(REASON);
	}

	/**
	 * Both findStaff overloads return null instead of a staff.
	 */
	public ContributionsStaff findStaff(
			@WebParam(name = "Key") String key,
			@WebParam(name = "Password") String password)
			throws NotFoundException {
		return null;
	}

	@Override
	public ContributionsStaff findStaff(
			@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId)
			throws NotFoundException {
		return null;
	}

	/**
	 * Both saveContributions overloads accept the call and store nothing.
	 */
	public void saveContributions(
			@WebParam(name = "Key") String key,
			@WebParam(name = "Password") String password,
			@WebParam(name = "Contributions") Contributions contributions)
			throws NotFoundException {

	}

	public void saveContributions(
			@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId,
			@WebParam(name = "Contributions") Contributions contributions) {

	}

	/**
	 * Transformations are unsupported: these methods throw, and both lists of available
	 * transformations are empty.
	 */
	public byte[] transformCompletedSalaryDeclarations(
			@WebParam(name = "SalarydeclarationPkIds") int[] salarydeclarationPkIds,
			@WebParam(name = "transformer") String transformer) {
		throw new ApplicationException(REASON);
	}

	public List<String> getAvailableExportTransformations() {
		return Collections.emptyList();
	}

	public List<String> getAvailableImportTransformations() {
		return Collections.emptyList();
	}

	public Contributions transformContributions(
			@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId,
			@WebParam(name = "transformer") String transformer,
			@WebParam(name = "Contributions") byte[] contributions) {
		throw new ApplicationException(REASON);
	}

	public Contributions transformContributions(
			@WebParam(name = "Key") String key,
			@WebParam(name = "Password") String password,
			@WebParam(name = "transformer") String transformer,
			@WebParam(name = "Contributions") byte[] contributions) {
		throw new ApplicationException(REASON);
	}

	public void updateContributions() {
		throw new ApplicationException(REASON);
	}

	@Required
	public void setSalaryDeclarationService(ISalaryDeclaration salaryDeclarationService) {
		this.salaryDeclarationService = salaryDeclarationService;
	}

	@Required
	public void setExpectedHours(int expectedHours) {
		this.expectedHours = expectedHours;
	}

	@Required
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Required
	public void setParentDirectoryResults(String parentDirectoryResults) {
		this.parentDirectoryResults = parentDirectoryResults;
	}

	@Required
	public void setParentDirectorySent(String parentDirectorySent) {
		this.parentDirectorySent = parentDirectorySent;
	}

	@Required
	public void setParentDirectoryUndeliverable(
			String parentDirectoryUndeliverable) {
		this.parentDirectoryUndeliverable = parentDirectoryUndeliverable;
	}

	@Required
	public void setAwaitResult(boolean awaitResult) {
		this.awaitResult = awaitResult;
	}

	@Required
	public void setComuneSplitting(boolean comuneSplitting) {
		this.comuneSplitting = comuneSplitting;
	}

	@Required
	public void setAutoTestcaseQuittance(boolean autoTestcaseQuittance) {
		this.autoTestcaseQuittance = autoTestcaseQuittance;
	}

	@Required
	public void setMessagesService(IMessages messagesService) {
		this.messagesService = messagesService;
	}
	
}
