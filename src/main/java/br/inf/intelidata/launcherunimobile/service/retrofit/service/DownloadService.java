/*
 * startDownload fetches one product file for the server's version, writes it to the app's files
 * folder and reports whole percentages to the progress view. Network and disk work run on an IO
 * thread. Progress, errors and completion arrive on the main thread and end either in the cross
 * and a dialog, or in the check and an install request.
 */
package br.inf.intelidata.launcherunimobile.service.retrofit.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import br.inf.intelidata.launcherunimobile.app.MainApplication;
import br.inf.intelidata.launcherunimobile.component.DownloadProgressBar;
import br.inf.intelidata.launcherunimobile.helper.Funcoes;
import br.inf.intelidata.launcherunimobile.service.retrofit.modelRest.ServidorRest;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** Downloads the file into the app's files, with progress, then starts the package installer. */
public class DownloadService {

    /** Not the scanner's IntentIntegrator.REQUEST_CODE. */
    public static final int REQUEST_INSTALACAO = 1;

    private final Context context;
    private final DownloadProgressBar downloadProgressView;
    private final ServidorRest servidor;
    private final String fileName;

    public DownloadService(Context context, DownloadProgressBar downloadProgressView, ServidorRest servidor, String fileName) {
        this.context = context;
        this.downloadProgressView = downloadProgressView;
        this.servidor = servidor;
        this.fileName = fileName;
    }

    public void startDownload() {
        // The same name is used on the server path and on disk, and FileOutputStream truncates, so
        // a new download replaces the old file.
        File arquivo = new File(context.getFilesDir(), fileName);
        Observable.<Integer>create(emissor -> {
            // execute blocks until the reply arrives; subscribeOn below moves this whole block off
            // the main thread.
            Response<ResponseBody> resposta = MainApplication.getInstance().getWebServiceAPI()
                    .download(servidor.getVersaoSistema(), fileName).execute();
            if (!resposta.isSuccessful()) {
                // A non-2xx reply, such as 404 for a missing file, is thrown here, and
                // Observable.create turns the throw into onError.
                throw new HttpException(resposta);
            }
            // The counters are long, so (lidos + n) * 100 does not overflow for large files.
            long total = resposta.body().contentLength(), lidos = 0;
            // try-with-resources closes both the body stream and the file even on failure, which
            // also releases the streamed connection.
            try (InputStream in = resposta.body().byteStream(); OutputStream out = new FileOutputStream(arquivo)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; lidos += n) {
                    out.write(buffer, 0, n);
                    // lidos grows only after each pass, so lidos + n counts the bytes written so
                    // far. For a 20000-byte body read in full 8192-byte buffers, the emitted
                    // values are 40, 81 and 100. distinctUntilChanged below drops repeats, so the
                    // view redraws once per whole percent.
                    emissor.onNext((int) ((lidos + n) * 100 / total));
                }
            }
            // Completion is signalled only after the whole body is written and both streams are
            // closed.
            emissor.onComplete();
        }).distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(downloadProgressView::setProgress, erro -> {
                    // Any failure, HTTP or IO, shows the cross and the error text in a dialog.
                    downloadProgressView.playToError();
                    Funcoes.showMensagem(context, erro);
                }, () -> {
                    // The check animation starts before the installer is opened.
                    downloadProgressView.playToSuccess();
                    // The file is shared through the FileProvider authority <package>.provider
                    // with a read grant. EXTRA_RETURN_RESULT makes the installer report back, so
                    // the activity receives REQUEST_INSTALACAO. The cast below requires the
                    // context to be an Activity.
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE,
                            FileProvider.getUriForFile(context, context.getPackageName() + ".provider", arquivo))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    ((Activity) context).startActivityForResult(intent, REQUEST_INSTALACAO);
                });
    }
}
