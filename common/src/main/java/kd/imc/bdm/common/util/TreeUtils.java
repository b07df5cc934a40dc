/*
 * Keeps a tree node in a form's page cache as JSON under a caller-chosen key. Each read
 * deserializes a new TreeNode, so edits to it are not cached until put is called again.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

/**
 * 树节点页面缓存（JSON 序列化）
 */
public class TreeUtils {

    private TreeUtils() {
    }

    public static void putCache(IPageCache pageCache, String key, TreeNode treeNode) {
        pageCache.put(key, SerializationUtils.toJsonString(treeNode));
    }

    /**
     * 无缓存时返回 null
     */
    public static TreeNode getCache(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    public static void removeCache(IPageCache pageCache, String key) {
        pageCache.remove(key);
    }
}
