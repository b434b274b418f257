/* Stands in for the server core: the deployment's threadpools element. */
package org.galdevo.compiler.deploymentfile;

import java.util.ArrayList;
import java.util.List;

public class ThreadPoolsType {
    protected List<ThreadPoolsType.Pool> pool = new ArrayList<>();

    public List<ThreadPoolsType.Pool> getPool() {
        return pool;
    }

    public static class Pool {
        protected String name;
        protected int size;

        public String getName() { return name; }
        public void setName(String value) { this.name = value; }
        public int getSize() { return size; }
        public void setSize(int value) { this.size = value; }
    }
}
