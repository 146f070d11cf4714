/*
 * Retrofit calls to an update server: read its current version, or stream one file of a given
 * version.
 */
package br.inf.intelidata.launcherunimobile.service.retrofit;

import br.inf.intelidata.launcherunimobile.service.retrofit.modelRest.ServidorRest;
import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface WebServiceAPI {

    @GET("versao")
    Observable<ServidorRest> getVersao();

    /**
     * Streaming keeps the body unbuffered, so callers must read and close it.
     */
    @Streaming
    @GET("download/{versao}/{arquivo}")
    Call<ResponseBody> download(@Path("versao") String versao, @Path("arquivo") String arquivo);
}
