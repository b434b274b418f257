/* Stands in for the server core: a name/value property of the deployment file. */
package org.galdevo.compiler.deploymentfile;

public class PropertyType {
    protected String name;
    protected String value;

    public PropertyType() {
    }

    public PropertyType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
