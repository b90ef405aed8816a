/*
 * Adapts DownloadManager.markDownloading to an RxJava Predicate: test casts its argument to String
 * and returns markDownloading's boolean from the constructor's target, passing exceptions through.
 */
package org.egret.java.FriedGoldenFlower;

import io.reactivex.functions.Predicate;

final class StringPredicate
implements Predicate {
    private final Object target;

    private final boolean callTarget(Object object) throws Exception {
        return ((DownloadManager)this.target).markDownloading((String)object);
    }

    public StringPredicate(Object object) {
        this.target = object;
    }

    @Override
    public final boolean test(Object object) throws Exception {
        return this.callTarget(object);
    }
}
