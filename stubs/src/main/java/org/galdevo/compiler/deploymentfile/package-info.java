/* Stands in for the server core: the deployment file's beans are read by JAXB from their fields. */
@XmlAccessorType(XmlAccessType.FIELD)
package org.galdevo.compiler.deploymentfile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
