/* Stands in for the server core: a user the host runs calls as. */
package org.galdevo.auth;

public class AuthUser {
}
