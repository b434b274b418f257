/* Stands in for the server core: SystemProcedureCatalog. */
package org.galdevo;

public class SystemProcedureCatalog {
}
