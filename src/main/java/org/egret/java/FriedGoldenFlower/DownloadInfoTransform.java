/*
 * Adapts DownloadManager.locateFile to an RxJava Function: apply casts its argument to
 * DownloadInfo and returns locateFile's result from the DownloadManager given to the constructor.
 */
package org.egret.java.FriedGoldenFlower;

import io.reactivex.functions.Function;

final class DownloadInfoTransform
implements Function {
    private final Object target;

    private final Object callTarget(Object object) {
        return ((DownloadManager)this.target).locateFile((DownloadInfo)object);
    }

    public DownloadInfoTransform(Object object) {
        this.target = object;
    }

    @Override
    public final Object apply(Object object) {
        return this.callTarget(object);
    }
}
