/* Stands in for the server core: LocalMailbox. */
package org.galdevo.messaging;

public class LocalMailbox {
}
