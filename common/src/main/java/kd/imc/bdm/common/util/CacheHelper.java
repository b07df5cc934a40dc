/*
 * Thin wrapper over the platform's distributed sessionless cache, with every key placed in the
 * fixed region imc_bdm. Entries map strings to strings, and put requires a lifetime in seconds.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;

/**
 * 分布式缓存（区域 imc_bdm）
 */
public class CacheHelper {

    private static final String REGION = "imc_bdm";

    private CacheHelper() {
    }

    public static String get(String key) {
        // The cache is looked up from the factory on each call rather than held in a field.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).get(key);
    }

    /**
     * @param seconds 过期时间(秒)
     */
    public static void put(String key, String value, int seconds) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).put(key, value, seconds);
    }

    public static void remove(String key) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).remove(key);
    }
}
