package ch.telvaro.lohnstandard.receiver.shared.bi.smc;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB type of the registry in this package; created through ObjectFactory.
 */
@XmlRootElement(name = "Envelope")
public class Envelope {
}
