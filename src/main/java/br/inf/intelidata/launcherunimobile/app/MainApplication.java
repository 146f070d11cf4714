/*
 * Holds the process-wide application object, a private preferences file named configuracao, and a
 * Retrofit client whose base URL is built from those preferences. getWebServiceAPI builds the
 * client on first use and caches it. recontruirWebServiceAPI clears that cache, so settings saved
 * since then are read on the next call. All settings are plain strings under short keys.
 */
package br.inf.intelidata.launcherunimobile.app;

import android.app.Application;

import br.inf.intelidata.launcherunimobile.R;
import br.inf.intelidata.launcherunimobile.adapter.TipoServiceConnector;
import br.inf.intelidata.launcherunimobile.helper.Funcoes;
import br.inf.intelidata.launcherunimobile.service.retrofit.WebServiceAPI;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static MainApplication instance;
    private WebServiceAPI webServiceAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * setPreference uses apply, which writes to disk in the background while the new value is at
     * once visible to getPreference.
     */
    public String getPreference(String chave, String padrao) {
        return getSharedPreferences("configuracao", MODE_PRIVATE).getString(chave, padrao);
    }

    public void setPreference(String chave, String valor) {
        getSharedPreferences("configuracao", MODE_PRIVATE).edit().putString(chave, valor).apply();
    }

    /** Drops the API so that the next use builds it from the saved settings. */
    public void recontruirWebServiceAPI() {
        webServiceAPI = null;
    }

    public WebServiceAPI getWebServiceAPI() {
        if (webServiceAPI == null) {
            // Key 3 holds a server-kind label; when it is missing, the default "0" matches no
            // label, so the lookup falls back to the first constant, SERVIDOR_YODA.
            TipoServiceConnector tipo = Funcoes.getEnumDescricao(TipoServiceConnector.class, getPreference("3", "0"));
            String url = TipoServiceConnector.SERVIDOR_WEB.equals(tipo)
                    ? getString(R.string.url_servico_web) + getPreference("tenant", "") + "/"
                    : "http://" + getPreference("1", "") + ":" + getPreference("2", "") + "/";
            webServiceAPI = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(WebServiceAPI.class);
        }
        return webServiceAPI;
    }
}
