/*
 * Stands in for the server core: the root of the catalog tree, built from text commands.
 * Commands, one a line:
 *   add <parent path> <collection> <name>
 *   set <path> <field> <value>        (strings quoted, a bare null for null, references as paths)
 *   delete <parent path> <collection> <name>
 * Paths look like /clusters[cluster]/databases[database]/tables[T]; the root is /.
 */
package org.galdevo.catalog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Catalog extends ReflectiveCatalogType {
    private static final Pattern PATH_PART = Pattern.compile("/([A-Za-z_][A-Za-z0-9_]*)\\[([^\\]]*)\\]");

    CatalogMap<Cluster> m_clusters;

    public Catalog() {
        m_catalog = this;
        m_typename = "catalog";
        initChildMaps();
    }

    public CatalogMap<Cluster> getClusters() {
        return m_clusters;
    }

    /** Runs the commands in order, then resolves the references; a malformed command throws. */
    public void execute(String commands) {
        int lineNo = 0;
        for (String line : commands.split("\n")) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                executeOne(line);
            } catch (CatalogException e) {
                throw new CatalogException("Catalog command " + lineNo + " (" + line + "): " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw new CatalogException("Catalog command " + lineNo + " (" + line + "): " + e, e);
            }
        }
        resolveReferences(this);
    }

    private void executeOne(String line) {
        String[] parts = line.split("\\s+", 4);
        if (parts.length < 4) {
            throw new CatalogException("Too few arguments");
        }
        switch (parts[0]) {
            case "add":
                getItemForPath(parts[1]).getChildMap(parts[2]).add(parts[3]);
                break;
            case "delete":
                getItemForPath(parts[1]).getChildMap(parts[2]).delete(parts[3]);
                break;
            case "set":
                getItemForPath(parts[1]).set(parts[2], parts[3]);
                break;
            default:
                throw new CatalogException("Unknown command " + parts[0]);
        }
    }

    /** The node at the path; throws if there is none. */
    public CatalogType getItemForPath(String path) {
        if (path.equals("/")) {
            return this;
        }
        CatalogType node = this;
        Matcher m = PATH_PART.matcher(path);
        int end = 0;
        while (m.find() && m.start() == end) {
            node = node.getChildMap(m.group(1)).get(m.group(2));
            if (node == null) {
                throw new CatalogException("No catalog node at " + path);
            }
            end = m.end();
        }
        if (end != path.length() || end == 0) {
            throw new CatalogException("Malformed catalog path " + path);
        }
        return node;
    }

    private static void resolveReferences(CatalogType node) {
        Catalog catalog = node.getCatalog();
        for (Class<?> c = node.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == CatalogReference.class) {
                    try {
                        f.setAccessible(true);
                        CatalogReference<?> ref = (CatalogReference<?>) f.get(node);
                        if (ref != null) {
                            ref.resolve(catalog);
                        }
                    } catch (IllegalAccessException e) {
                        throw new CatalogException(e.getMessage(), e);
                    }
                }
            }
        }
        for (String coll : node.getChildCollections()) {
            for (CatalogType child : node.getChildMap(coll)) {
                resolveReferences(child);
            }
        }
    }

    /** The commands that rebuild this catalog. */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        writeChildren(this, sb);
        return sb.toString();
    }

    private static void writeChildren(CatalogType node, StringBuilder sb) {
        for (String coll : node.getChildCollections()) {
            for (CatalogType child : node.getChildMap(coll)) {
                sb.append("add ").append(node.getPath()).append(' ').append(coll).append(' ')
                        .append(child.getTypeName()).append('\n');
                for (String field : child.getFields()) {
                    Object v = child.getField(field);
                    String text;
                    if (v == null) {
                        text = "null";
                    } else if (v instanceof String) {
                        text = "\"" + v + "\"";
                    } else if (v instanceof CatalogType) {
                        text = ((CatalogType) v).getPath();
                    } else {
                        text = v.toString();
                    }
                    sb.append("set ").append(child.getPath()).append(' ').append(field).append(' ')
                            .append(text).append('\n');
                }
                writeChildren(child, sb);
            }
        }
    }

    public Catalog deepCopy() {
        Catalog copy = new Catalog();
        copy.execute(serialize());
        return copy;
    }

    public List<String> getAllMessages() {
        return new ArrayList<>(getMessages());
    }
}
