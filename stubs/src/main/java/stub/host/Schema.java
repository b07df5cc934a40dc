// Stand-in for the host platform's entity metadata: reads the entity schema (bdm-schema.json on the
// classpath) that says which properties each entity has, which are references, entries or
// multi-references, and which forms run which plug-ins.
package stub.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Schema {

    private static final Map<String, EntityType> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> FORMS = new LinkedHashMap<>();

    static {
        try {
            Enumeration<URL> urls = Schema.class.getClassLoader().getResources("bdm-schema.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject entities = root.getJSONObject("entities");
                    if (entities != null) {
                        for (String name : entities.keySet()) {
                            ENTITIES.put(name, new EntityType(name, entities.getJSONObject(name), false));
                        }
                    }
                    JSONObject forms = root.getJSONObject("forms");
                    if (forms != null) {
                        for (String id : forms.keySet()) {
                            FORMS.put(id, forms.getJSONObject(id));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("schema not readable", e);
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

    /** The form or list metadata: entity, plug-ins, operation plug-ins and validators. */
    public static JSONObject form(String formId) {
        return FORMS.get(formId);
    }
}
