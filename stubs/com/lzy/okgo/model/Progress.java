package com.lzy.okgo.model;

/* Stand-in for OkGo's Progress (see com.lzy.okgo.OkGo): bytes done, bytes in all, their ratio. */

public class Progress {
    public long currentSize;
    public long totalSize;
    public float fraction;

    public Progress(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.fraction = totalSize > 0 ? currentSize * 1.0f / totalSize : 0;
    }
}
