/*
 * Builds a JAXB context from ObjectFactory's package, writes its generated schema into one string,
 * and checks that the envelope, SubstitutionMappingType, FilesType and EmptyType names appear. It
 * then marshals an empty envelope from the factory.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi.smc;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;

public class ObjectFactoryTest {

	@Test
	public void contextOfThePackageKnowsTheFourTypesOfTheRegistry() throws Exception {
		JAXBContext context = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
		final StringWriter schema = new StringWriter();
		// Every namespace is written to the same writer, so all schema documents end up in one
		// string; JAXB requires each Result to carry a system id.
		context.generateSchema(new SchemaOutputResolver() {
			@Override
			public Result createOutput(String namespaceUri, String suggestedFileName) {
				StreamResult result = new StreamResult(schema);
				result.setSystemId(suggestedFileName);
				return result;
			}
		});
		for (String type : new String[] { "\"envelope\"", "\"SubstitutionMappingType\"", "\"FilesType\"", "\"EmptyType\"" }) {
			assertTrue(type, schema.toString().contains(type));
		}

		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(new ObjectFactory().createEnvelope(), xml);
		// An envelope with no content marshals to a self-closing element.
		assertTrue(xml.toString().contains("<Envelope/>"));
	}
}
