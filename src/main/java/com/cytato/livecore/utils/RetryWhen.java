/*
 * Gives retryWhen a handler that turns each upstream error into either a delayed go-ahead or the
 * final error.
 */
package com.cytato.livecore.utils;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * For Observable.retryWhen: resubscribes up to 3 times, 1 s after each error, then passes the
 * error on.
 */
public class RetryWhen implements Function<Observable<Throwable>, ObservableSource<?>> {

    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 1000;
    /**
     * Lives on this instance, so the limit of 3 is shared by every stream the instance is applied
     * to.
     */
    private int retryCount;

    public RetryWhen() {
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) throws Exception {
        return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable throwable) throws Exception {
                // With pre-increment, errors 1 to 3 each get a timer whose single emission
                // triggers a resubscribe; the fourth error sees count 4 and ends the stream.
                if (++retryCount <= MAX_RETRIES) {
                    return Observable.timer(RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
