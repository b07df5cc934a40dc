// Stand-in for the host platform's entity metadata: reads the entity schema (the *.json files of
// the classpath folder schema/, in any module) that says which properties each entity has, which
// are references, entries or multi-references, and which forms run which plug-ins.
package stub.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Schema {

    private static final Map<String, EntityType> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> FORMS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> OPERATIONS = new LinkedHashMap<>();

    static {
        try {
            Enumeration<URL> roots = Schema.class.getClassLoader().getResources("schema");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    String jar = root.getPath().substring("file:".length(), root.getPath().indexOf('!'));
                    try (JarFile file = new JarFile(URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                        for (JarEntry entry : Collections.list(file.entries())) {
                            if (entry.getName().startsWith("schema/") && entry.getName().endsWith(".json")) {
                                read(file.getInputStream(entry));
                            }
                        }
                    }
                } else {
                    File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        read(new FileInputStream(f));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("schema not readable", e);
        }
    }

    /** Reads one schema file; an entity named in several files gets the properties of all of them. */
    private static void read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject entities = root.getJSONObject("entities");
            if (entities != null) {
                for (String name : entities.keySet()) {
                    EntityType type = new EntityType(name, entities.getJSONObject(name), false);
                    EntityType known = ENTITIES.putIfAbsent(name, type);
                    if (known != null) {
                        known.props.putAll(type.props);
                    }
                }
            }
            JSONObject operations = root.getJSONObject("operations");
            if (operations != null) {
                operations.keySet().forEach(e -> OPERATIONS.put(e, operations.getJSONObject(e)));
            }
            JSONObject forms = root.getJSONObject("forms");
            if (forms != null) {
                forms.keySet().forEach(id -> FORMS.put(id, forms.getJSONObject(id)));
            }
        }
    }

    private Schema() {
    }

    public static EntityType entity(String name) {
        EntityType type = ENTITIES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("entity not in schema: " + name);
        }
        return type;
    }

    public static boolean hasEntity(String name) {
        return ENTITIES.containsKey(name);
    }

    /** The operation plug-ins and validators of an entity's operations, by operation key. */
    public static JSONObject operations(String entity) {
        return OPERATIONS.get(entity);
    }

    /** The form or list metadata: entity, list flag, plug-ins and control types (operations are under "operations"). */
    public static JSONObject form(String formId) {
        return FORMS.get(formId);
    }
}
