/* Stands in for the server core: the deployment's users element. */
package org.galdevo.compiler.deploymentfile;

import java.util.ArrayList;
import java.util.List;

public class UsersType {
    protected List<UsersType.User> user = new ArrayList<>();

    public List<UsersType.User> getUser() {
        return user;
    }

    public static class User {
        protected String name;
        protected String password;
        protected String roles;
        protected boolean plaintext = true;
        /** When the password expires (epoch millis); null for never. */
        protected Long expiresAt;

        public String getName() { return name; }
        public void setName(String value) { this.name = value; }
        public String getPassword() { return password; }
        public void setPassword(String value) { this.password = value; }
        public String getRoles() { return roles; }
        public void setRoles(String value) { this.roles = value; }
        public boolean isPlaintext() { return plaintext; }
        public void setPlaintext(boolean value) { this.plaintext = value; }
        public Long getExpiresAt() { return expiresAt; }
        public void setExpiresAt(Long value) { this.expiresAt = value; }
    }
}
