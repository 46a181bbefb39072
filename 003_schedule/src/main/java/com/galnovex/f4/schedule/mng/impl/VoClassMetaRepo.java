/*
 * Caches one VoClassMeta per class, keyed by canonical name and built from the passed object on
 * first request; clear() empties the cache.
 */
package com.galnovex.f4.schedule.mng.impl;

import java.util.HashMap;
import java.util.Map;

public class VoClassMetaRepo {
	
	private static Map<String, VoClassMeta> clzMetaRepo = new HashMap<String, VoClassMeta>();
	
	public static VoClassMeta get(Object obj) {
		String key = obj.getClass().getCanonicalName();
		if ( !clzMetaRepo.containsKey(key) ) {
			clzMetaRepo.put(key, new VoClassMeta(obj));
		}
		return clzMetaRepo.get(key);
	}
	
	public static void clear() {
		clzMetaRepo.clear();
	}
}
