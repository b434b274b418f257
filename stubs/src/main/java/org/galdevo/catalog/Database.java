/* Stands in for the server core: the catalog's database node. */
package org.galdevo.catalog;

public class Database {
}
