/* Stands in for the server core: the deployment's DR consumer limits. */
package org.galdevo.compiler.deploymentfile;

public class ConsumerLimitType {
}
