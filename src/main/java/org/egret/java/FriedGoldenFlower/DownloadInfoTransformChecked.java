/*
 * Adapts DownloadManager.transfer to an RxJava Function: apply casts its argument to DownloadInfo
 * and calls transfer on the constructor's target, letting any exception from transfer propagate
 * out of apply.
 */
package org.egret.java.FriedGoldenFlower;

import io.reactivex.functions.Function;

final class DownloadInfoTransformChecked
implements Function {
    private final Object target;

    private final Object callTarget(Object downloadInfo) throws Exception {
        return ((DownloadManager)this.target).transfer((DownloadInfo)downloadInfo);
    }

    public DownloadInfoTransformChecked(Object object) {
        this.target = object;
    }

    @Override
    public final Object apply(Object object) throws Exception {
        return this.callTarget(object);
    }
}
