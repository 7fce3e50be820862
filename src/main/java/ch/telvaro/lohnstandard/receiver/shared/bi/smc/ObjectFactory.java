/*
 * Provides a JAXB registry whose no-argument factory methods each return a new, unpopulated
 * instance of one of four bound types.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi.smc;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this annotation to find the factory methods for this package.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Envelope createEnvelope() {
        return new Envelope();
    }

    public SubstitutionMappingType createSubstitutionMappingType() {
        return new SubstitutionMappingType();
    }

    public FilesType createFilesType() {
        return new FilesType();
    }

    public EmptyType createEmptyType() {
        return new EmptyType();
    }
}
