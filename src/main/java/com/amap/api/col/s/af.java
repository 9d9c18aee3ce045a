package com.amap.api.col.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Cache for keys whose text contains an allowed keyword. Map pending holds keys whose value is
 * being loaded, so concurrent misses wait for one loader.
 */
class af {
    // 缓存锁
    private final Object cacheLock = new Object();
    // 上次清空缓存的时间
    private long lastClearTime = 0L;
    // 等待中请求的锁
    private final Object pendingLock = new Object();
    // 允许缓存的关键字
    private ArrayList<String> allowedKeywords = new ArrayList<String>();
    private final LinkedHashMap<ae.b, Object> cache = new LinkedHashMap<ae.b, Object>();
    private final LinkedHashMap<ae.b, Object> pending = new LinkedHashMap<ae.b, Object>();
    // 缓存有效时长（秒）
    private long lifetimeSeconds = 86400L;
    // 缓存最大条数
    private int maxSize = 10;
    // 是否启用缓存
    private boolean enabled = true;

    public af(String... keywords) {
        init(keywords);
    }

    private void init(final String... keywords) {
        lastClearTime = System.currentTimeMillis();
        cache.clear();
        allowedKeywords.clear();
        for (String k : keywords) {
            if (k != null) {
                allowedKeywords.add(k);

            }
        }
    }

    protected boolean a(final LinkedHashMap<ae.b, Object> map, final ae.b key) {
        if (map == null || key == null) {
            return false;
        } else return map.containsKey(key);
    }

    protected Object b(final LinkedHashMap<ae.b, Object> map, final ae.b key) {
        if (map == null || key == null) {
            return null;
        } else return map.get(key);
    }

    protected Object c(final LinkedHashMap<ae.b, Object> map, final ae.b key) {
        if (map == null || key == null) {
            return null;
        } else return map.remove(key);
    }



    // 读取缓存，未命中时登记为等待中
    public final ae.c a(ae.b key) {
        if (!enabled || key == null) {
            return null;
        } else if (!b(key)) {
            return null;
        }
        synchronized (cacheLock) {
            clearIfExpired();
            if (a(cache, key)) {
                return new ae.c(b(cache, key), true);
            }
        }
        // 如果该key的请求正在处理，则等待处理结果
        synchronized (pendingLock) {
            if (a(pending, key)) {
                // notify wakes only one waiter. The one-second timeout makes the others recheck
                // whether the value arrived or the pending mark was removed. A loader that never
                // stores leaves the mark: after 20 s the waiter goes on as a miss and loads itself.
                final long end = System.currentTimeMillis() + 20000L;
                while (a(pending, key) && System.currentTimeMillis() < end) {
                    synchronized (cacheLock) {
                        if (a(cache, key)) {
                            break;
                        }
                    }
                    try {
                        pendingLock.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } else {
                // The first miss marks the key pending. That caller should store the value through
                // a(key, value), which clears the mark.
                pending.put(key, null);
            }
        }
        // false means the value did not come from the cache. On the first miss the value is null.
        synchronized (cacheLock) {
            return new ae.c(b(cache, key), false);
        }
    }


    // 写入缓存并唤醒等待者
    public final void a(ae.b key, Object value) {
        if (!enabled || key == null) {
            return;
        } else if (!b(key)) {
            return;
        }
        store(key, value);
        synchronized (pendingLock) {
            c(pending, key);
            pendingLock.notify();
        }
    }

    private void store(ae.b key, Object value) {
        synchronized (cacheLock) {
            evictOldestIfFull();
            clearIfExpired();
            cache.put(key, value);
        }
    }
    // 缓存已满时移除最早的一条
    private void evictOldestIfFull() {
        final int size = cache.size();
        if (size > 0) {
            if (size >= maxSize) {
                ae.b oldest = null;
                for (ae.b k : cache.keySet()) {
                    if (k != null) {
                        oldest = k;
                        break;
                    }
                }
                c(cache, oldest);
            }
        }
    }

    // 超过有效时长则清空缓存
    private void clearIfExpired() {
        final long now = System.currentTimeMillis();
        // lifetimeSeconds is in seconds. With 86400, the whole cache is cleared once more than a
        // day has passed since lastClearTime.
        if ((now - lastClearTime) / 1000 > lifetimeSeconds) {
            cache.clear();
            lastClearTime = now;
        }
    }

    // 判断key是否包含任一允许缓存的关键字
    public final boolean b(ae.b key) {
        if (key != null && key.a != null) {
            for (String keyword : allowedKeywords) {
                if (keyword != null && key.a.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;

    }


    public void a(ae.a configuration) {
        if (configuration != null) {
            // This replaces the enable flag, the lifetime in seconds and the maximum size.
            enabled = configuration.a();
            lifetimeSeconds = configuration.b();
            this.maxSize = configuration.c();
        }
    }
}
