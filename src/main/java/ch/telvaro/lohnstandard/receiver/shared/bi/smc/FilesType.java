package ch.telvaro.lohnstandard.receiver.shared.bi.smc;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type of the registry in this package; created through ObjectFactory.
 */
@XmlType(name = "FilesType")
public class FilesType {
}
