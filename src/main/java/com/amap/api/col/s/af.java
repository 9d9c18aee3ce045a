package com.amap.api.col.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Cache for keys whose text contains an allowed keyword. Map g holds keys whose value is being
 * loaded, so concurrent misses wait for one loader.
 */
class af {
    // 缓存锁
    private final Object f = new Object();
    // 上次清空缓存的时间
  private long d = 0L;
    // 等待中请求的锁
    private final Object h = new Object();
    // 允许缓存的关键字
    private ArrayList<String> i_3 = new ArrayList<String>();
  private final LinkedHashMap<ae.b, Object> e = new LinkedHashMap<ae.b, Object>();
  private final LinkedHashMap<ae.b, Object> g = new LinkedHashMap<ae.b, Object>();
    // 缓存有效时长（秒）
   private long b = 86400L;
    // 缓存最大条数
    private int c = 10;
    // 是否启用缓存
    private boolean a = true;

    public af(String... keywords) {
        a(keywords);
    }

   private void a(final String... keywords){
        d = System.currentTimeMillis();
        e.clear();
        i_3.clear();
        for (String k : keywords){
                if(k != null){
                    i_3.add(k);

                }
            }
   }

   protected boolean a(final LinkedHashMap<ae.b, Object> m, final ae.b p) {
        if (m == null || p == null) {
            return false;
        } else return m.containsKey(p);
   }

       protected Object b(final LinkedHashMap<ae.b, Object> m, final ae.b p) {
    if (m == null || p == null) {
        return null;
    } else return  m.get(p);
     }

      protected Object c(final LinkedHashMap<ae.b, Object> m, final ae.b p) {
    if (m == null || p == null) {
        return null;
    }else return  m.remove(p);
      }



    // 读取缓存，未命中时登记为等待中
    public final ae.c a(ae.b key) {
        if (!a || key == null) {
            return null;
        } else if(!b(key)){
            return null;
        }
        synchronized (f) {
            b();
            if (a(e, key)) {
                return new ae.c(b(e, key), true);
            }
        }
        // 如果该key的请求正在处理，则等待处理结果
        synchronized (h) {
            if (a(g, key)) {
                // notify wakes only one waiter. The one-second timeout makes the others recheck
                // whether the value arrived or the pending mark was removed. A loader that never
                // stores leaves the mark: after 20 s the waiter goes on as a miss and loads itself.
                final long end = System.currentTimeMillis() + 20000L;
                while (a(g, key) && System.currentTimeMillis() < end) {
                    synchronized (f) {
                        if (a(e, key)) {
                            break;
                        }
                    }
                    try {
                        h.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } else {
                // The first miss marks the key pending. That caller should store the value through
                // a(key, value), which clears the mark.
                g.put(key, null);
            }
        }
        // false means the value did not come from the cache. On the first miss the value is null.
        synchronized (f) {
            return new ae.c(b(e, key), false);
        }
    }


    // 写入缓存并唤醒等待者
    public final void a(ae.b key, Object value) {
        if (!a || key == null) {
            return;
        } else if(!b(key)){
            return;
        }
        b(key, value);
        synchronized (h) {
            c(g, key);
            h.notify();
        }
    }

    private void b(ae.b key, Object value) {
    synchronized (f) {
        a();
        b();
       e.put(key, value);
    }
    }
    // 缓存已满时移除最早的一条
    private void a() {
        final int mWeatherCacheSize = e.size();
        if (mWeatherCacheSize > 0) {
            if (mWeatherCacheSize >= c) {
                ae.b p = null;
                for (ae.b k : e.keySet()) {
                    if (k != null) {
                        p = k;
                        break;
                    }
                }
                c(e, p);
            }
        }
    }

    // 超过有效时长则清空缓存
    private void b() {
        final long now = System.currentTimeMillis();
        // b is in seconds. With 86400, the whole cache is cleared once more than a day has passed
        // since d.
        if ((now - d) / 1000 > b) {
            e.clear();
            d = now;
        }
    }

    // 判断key是否包含任一允许缓存的关键字
    public final boolean b(ae.b k) {
        if (k != null && k.a != null) {
            for (String p : i_3){
                if(p != null && k.a.contains(p)){
                    return true;
                }
            }
        }
        return false;

    }


    public void a(ae.a configuration) {
        if (configuration != null) {
            // This replaces the enable flag, the lifetime in seconds and the maximum size.
            a = configuration.a();
            b = configuration.b();
          this.c = configuration.c();
        }
    }
}
