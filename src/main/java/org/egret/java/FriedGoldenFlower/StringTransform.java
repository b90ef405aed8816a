/*
 * Adapts DownloadManager.fetchInfo to an RxJava Function: apply casts its argument to String and
 * returns fetchInfo's result from the constructor's target, passing exceptions through.
 */
package org.egret.java.FriedGoldenFlower;

import io.reactivex.functions.Function;

final class StringTransform
implements Function {
    private final Object target;

    private final Object callTarget(Object object) throws Exception {
        return ((DownloadManager)this.target).fetchInfo((String)object);
    }

    public StringTransform(Object object) {
        this.target = object;
    }

    @Override
    public final Object apply(Object object) throws Exception {
        return this.callTarget(object);
    }
}
