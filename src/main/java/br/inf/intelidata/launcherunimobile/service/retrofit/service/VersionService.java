/*
 * Asks the current server for its version and passes the reply or the error to listeners that the
 * chained setters set beforehand. The request runs on an IO thread, and both listeners run on the
 * main thread.
 */
package br.inf.intelidata.launcherunimobile.service.retrofit.service;

import android.content.Context;

import br.inf.intelidata.launcherunimobile.app.MainApplication;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class VersionService {

    private final MainApplication aplicacao;
    /**
     * Typed as Consumer<Object>, so it receives the parsed ServidorRest reply without naming its
     * type.
     */
    private Consumer<Object> onSucessListener;
    private Consumer<Throwable> onErrorListener;

    public VersionService(Context context) {
        // The application context must be MainApplication, or this cast throws.
        this.aplicacao = (MainApplication) context.getApplicationContext();
    }

    public VersionService setOnSucessListener(Consumer<Object> onSucessListener) {
        this.onSucessListener = onSucessListener;
        return this;
    }

    public VersionService setOnErrorListener(Consumer<Throwable> onErrorListener) {
        this.onErrorListener = onErrorListener;
        return this;
    }

    /**
     * Set both listeners first: RxJava's subscribe rejects a null consumer with
     * NullPointerException. Each call asks getWebServiceAPI again, so a client dropped by
     * recontruirWebServiceAPI is rebuilt from current settings.
     */
    public void getVersaoServidor() {
        aplicacao.getWebServiceAPI().getVersao()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSucessListener, onErrorListener);
    }
}
