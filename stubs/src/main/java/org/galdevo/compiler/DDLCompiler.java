/* Stands in for the server core: DDLCompiler. */
package org.galdevo.compiler;

public class DDLCompiler {
}
