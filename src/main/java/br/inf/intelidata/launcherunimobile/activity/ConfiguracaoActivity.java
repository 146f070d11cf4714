/*
 * Screen where the user picks a product and a server type, enters an address, port and account,
 * and downloads the product's package from that server. initComponents fills the inputs from
 * intent extras when any are present, otherwise from stored preferences. Each text edit or server
 * selection reruns validaCampos through habilitaBotao to recolor the download control. Pressing
 * that control validates, saves the inputs to preferences, rebuilds the web service API, asks
 * VersionService for the server version, and on success passes the result to DownloadService. The
 * web server type hides address and port and shows the account field and a scanner button; a scan
 * fills the account.
 */
package br.inf.intelidata.launcherunimobile.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.intelidata.launcherunimobile.R;
import br.inf.intelidata.launcherunimobile.TipoSistema;
import br.inf.intelidata.launcherunimobile.adapter.CustomAdapter;
import br.inf.intelidata.launcherunimobile.adapter.TipoServiceConnector;
import br.inf.intelidata.launcherunimobile.app.MainApplication;
import br.inf.intelidata.launcherunimobile.component.CustomSpinnerLayout;
import br.inf.intelidata.launcherunimobile.component.DownloadProgressBar;
import br.inf.intelidata.launcherunimobile.helper.Funcoes;
import br.inf.intelidata.launcherunimobile.service.retrofit.modelRest.ServidorRest;
import br.inf.intelidata.launcherunimobile.service.retrofit.service.DownloadService;
import br.inf.intelidata.launcherunimobile.service.retrofit.service.VersionService;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ConfiguracaoActivity extends AppCompatActivity {

    private CustomSpinnerLayout spTipoSistema;
    private CustomSpinnerLayout spTipoServidor;
    private TextInputLayout etServerIP;
    private TextInputLayout etServerPorta;
    private TextInputLayout etTenant;
    private Button btUniplusweb;
    private DownloadProgressBar downloadProgressView;
    private TextView tvTitulo;
    /**
     * Both adapters are created lazily by their getters; initComponents reads
     * tipoSistemaCustomAdapter directly, which works only because onCreate calls
     * getTipoSistemaCustomAdapter earlier.
     */
    private CustomAdapter<TipoServiceConnector> tipoServiceConnectorCustomAdapter;
    private CustomAdapter<TipoSistema> tipoSistemaCustomAdapter;
    /**
     * Built once in onCreate; buscarVersaoSistema registers fresh success and error listeners on
     * it each time the download control is pressed.
     */
    private VersionService versionService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        etServerIP = findViewById(R.id.et_servidor_float);
        // Each field gets its own watcher from getTextWatcher, so any keystroke in address, port
        // or account recolors the download control.
        etServerIP.getEditText().addTextChangedListener(getTextWatcher());

        etServerPorta = findViewById(R.id.et_servidor_porta);
        etServerPorta.getEditText().addTextChangedListener(getTextWatcher());

        etTenant = findViewById(R.id.et_tenant);
        etTenant.getEditText().addTextChangedListener(getTextWatcher());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        versionService = new VersionService(getContext());

        btUniplusweb = findViewById(R.id.bt_configuracao_uniplusweb);
        btUniplusweb.setOnClickListener(v -> abrirScannerActivity());

        downloadProgressView = findViewById(R.id.dpv3);
        // The progress view doubles as the download button; an empty validation message means the
        // inputs are complete, anything else is shown to the user instead of starting the request.
        downloadProgressView.setOnClickListener(v -> {
            String erro = validaCampos();
            etServerIP.getEditText().clearFocus();
            etServerPorta.getEditText().clearFocus();
            etTenant.getEditText().clearFocus();
            if (erro.trim().equalsIgnoreCase("")) {
                buscarVersaoSistema();
            } else {
                Funcoes.showMensagem(getContext(), erro);
            }
        });

        spTipoServidor = findViewById(R.id.sp_tipo_servico);
        spTipoServidor.setDescricaoCampo(R.string.label_servidor);
        spTipoServidor.setAdapter(getTipoServiceConnectorCustomAdapter());
        spTipoServidor.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the server type saved under preference key "3"; a default port is written
                // only when the selection differs from it, so a custom port saved for the stored
                // type survives reselecting that type.
                TipoServiceConnector tipoServiceConnector = Funcoes.getEnumDescricao(TipoServiceConnector.class, MainApplication.getInstance().getPreference("3", "0"));
                TipoServiceConnector selectedTipoServiceConnector = (TipoServiceConnector) spTipoServidor.getSelectedItem();
                boolean exibirTenant = TipoServiceConnector.SERVIDOR_WEB.equals(selectedTipoServiceConnector);
                if (!selectedTipoServiceConnector.equals(tipoServiceConnector)) {
                    // Only YODA and R2D2 supply a default port; other differing types keep
                    // whatever port text is already there.
                    if (TipoServiceConnector.SERVIDOR_YODA.equals(spTipoServidor.getSelectedItem())) {
                        etServerPorta.getEditText().setText(TipoServiceConnector.SERVIDOR_YODA.getPortaPadrao().toString());
                    } else if (TipoServiceConnector.SERVIDOR_R2D2.equals(spTipoServidor.getSelectedItem())) {
                        etServerPorta.getEditText().setText(TipoServiceConnector.SERVIDOR_R2D2.getPortaPadrao().toString());
                    }
                }
                // Visibility is updated before habilitaBotao, so the colors reflect validation for
                // the newly selected server type.
                showUniplusWebConfig(exibirTenant);
                uniplusWebBlock(selectedTipoServiceConnector);
                habilitaBotao();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spTipoSistema = findViewById(R.id.sp_config_tipo_sistema);
        spTipoSistema.setDescricaoCampo(R.string.label_produto);
        spTipoSistema.setAdapter(getTipoSistemaCustomAdapter());
        spTipoSistema.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the adapter by position rather than from the spinner, and
                // only the title text changes; validation does not depend on the product.
                TipoSistema tipoSistema = getTipoSistemaCustomAdapter().getItem(position);
                atualizaMensagemDownload(tipoSistema);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // tvTitulo must be found before initComponents, because setting the field texts there
        // fires the watchers, and habilitaBotao recolors tvTitulo.
        tvTitulo = findViewById(R.id.success_text_view);
        // Runs last so both spinners already have adapters and listeners when it selects items and
        // sets field texts.
        initComponents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the privacy policy item is handled here; any other item goes to the default
        // handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_politica_privacidade) {
            startActivity(new Intent(getContext(), PoliticaPrivacidadeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {
        TipoSistema tipoSistema = TipoSistema.VENDAS;
        TipoServiceConnector tipoServiceConnector = TipoServiceConnector.SERVIDOR_R2D2;
        String ip;
        String porta;
        String tenant = "";
        Bundle bundle = this.getIntent().getExtras();
        // A non-null bundle is enough to take this branch, even if none of the keys below are
        // present.
        if (bundle != null) {
            if (this.getIntent().hasExtra("tipoSistema")) {
                if (this.getIntent().getExtras().get("tipoSistema") != null)
                    tipoSistema = Funcoes.getEnumConstant(TipoSistema.class, (String) this.getIntent().getExtras().get("tipoSistema"));
            }
            if (this.getIntent().hasExtra("tipoServiceConnector")) {
                if (this.getIntent().getExtras().get("tipoServiceConnector") != null)
                    tipoServiceConnector = Funcoes.getEnumDescricao(TipoServiceConnector.class, (String) this.getIntent().getExtras().get("tipoServiceConnector"));
            }
            if (this.getIntent().hasExtra("IP")) {
                if (this.getIntent().getExtras().get("IP") != null)
                    ip = (String) this.getIntent().getExtras().get("IP");
                else
                    ip = "";
            } else {
                ip = "";
            }
            if (this.getIntent().hasExtra("porta")) {
                if (this.getIntent().getExtras().get("porta") != null)
                    porta = (String) this.getIntent().getExtras().get("porta");
                else
                    porta = "";
            } else {
                porta = "";
            }
            if (this.getIntent().hasExtra("conta")) {
                if (this.getIntent().getExtras().get("conta") != null)
                    tenant = (String) this.getIntent().getExtras().get("conta");
            }
        } else {
            // Same preference keys that gravaInformacoesServidor writes, so a saved configuration
            // reappears on the next launch without extras.
            ip = MainApplication.getInstance().getPreference("1", "");
            porta = MainApplication.getInstance().getPreference("2", "");
            tenant = MainApplication.getInstance().getPreference("tenant", "");
            tipoSistema = Funcoes.getEnumConstant(TipoSistema.class, MainApplication.getInstance().getPreference("0", "0"));
            tipoServiceConnector = Funcoes.getEnumDescricao(TipoServiceConnector.class, MainApplication.getInstance().getPreference("3", "0"));
        }

        // Both spinners are selected before the texts are set.
        spTipoSistema.setSelection(tipoSistemaCustomAdapter.getPosicaoItem(tipoSistema));
        spTipoServidor.setSelection(getTipoServiceConnectorCustomAdapter().getPosicaoItem(tipoServiceConnector), true);

        // Setting these texts fires the watchers, so habilitaBotao runs once per field here and
        // once more below.
        this.etServerIP.getEditText().setText(ip);
        this.etServerPorta.getEditText().setText(porta);
        this.etTenant.getEditText().setText(tenant);
        habilitaBotao();
    }

    /**
     * Both the account layout and its inner edit text are toggled, together with the scanner
     * button.
     */
    private void showUniplusWebConfig(boolean visible) {
        int visibilidade = visible ? View.VISIBLE : View.GONE;
        btUniplusweb.setVisibility(visibilidade);
        etTenant.setVisibility(visibilidade);
        etTenant.getEditText().setVisibility(visibilidade);
    }

    private void uniplusWebBlock(TipoServiceConnector tipoServiceConnector) {
        // Resetting to visible first makes switching away from the web type bring the address and
        // port fields back.
        etServerIP.setVisibility(View.VISIBLE);
        etServerPorta.setVisibility(View.VISIBLE);
        if (TipoServiceConnector.SERVIDOR_WEB.equals(tipoServiceConnector)) {
            etServerIP.setVisibility(View.GONE);
            etServerPorta.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the scanner screen; its result arrives in onActivityResult and is handled by
     * validarResultadoCamera.
     */
    public void abrirScannerActivity() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(Funcoes.ONE_D_CODE_TYPES);
        integrator.setPrompt("Scan a barcode");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for results that are not from the scanner; an OK result
        // from another activity is then passed on unchanged to this activity's caller and this
        // screen closes.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            validarResultadoCamera(result);
        } else if (resultCode == Activity.RESULT_OK) {
            try {
                setResult(Activity.RESULT_OK, intent);
                this.finish();
            } catch (Throwable e) {
                Funcoes.showMensagem(getContext(), e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void validarResultadoCamera(IntentResult result) {
        if (result != null) {
            // Null contents means the scan was canceled, and the account field stays as it was.
            if (result.getContents() == null) {
                Toast.makeText(getContext(), "Cancelado", Toast.LENGTH_LONG).show();
            } else {
                // conteúdo lido no formato "conta:endereço"
                String response = result.getContents();
                // Only the part before the first colon is used: "loja1:abc" fills "loja1", text
                // with no colon fills the whole text, and ":abc" fills an empty account.
                String[] tenantAutenticacao = response.split(":");
                String tenant = tenantAutenticacao[0];

                this.etTenant.getEditText().setText(tenant);
            }
        }
    }

    /**
     * Lazy creation keeps one adapter per activity, shared by onCreate, initComponents and
     * gravaInformacoesServidor through spinner selection.
     */
    private CustomAdapter<TipoServiceConnector> getTipoServiceConnectorCustomAdapter() {
        if (this.tipoServiceConnectorCustomAdapter == null) {
            tipoServiceConnectorCustomAdapter = new CustomAdapter<>(getContext(), TipoServiceConnector.getLista());
        }
        return this.tipoServiceConnectorCustomAdapter;
    }

    private CustomAdapter<TipoSistema> getTipoSistemaCustomAdapter() {
        if (this.tipoSistemaCustomAdapter == null) {
            tipoSistemaCustomAdapter = new CustomAdapter<TipoSistema>(getContext(), TipoSistema.getLista());
        }
        return this.tipoSistemaCustomAdapter;
    }

    /**
     * Inputs are saved and the API rebuilt before the version request is made, and they stay saved
     * even if the request fails.
     */
    private void buscarVersaoSistema() {
        gravaInformacoesServidor();
        try {
            versionService
                    .setOnSucessListener(responce -> {
                        ServidorRest servidor = (ServidorRest) responce;
                        // An empty version from the server stops the flow with a message; only a
                        // non-empty version starts the download.
                        if (!Funcoes.isEmpty(servidor.getVersaoSistema())) {
                            iniciarDownload(servidor);
                        } else {
                            Funcoes.showMensagem(getContext(), "Versão do servidor não encontrada. \n\nNão é possivel continuar.");
                        }
                    })
                    .setOnErrorListener(error -> Funcoes.showMensagem(getContext(), error))
                    .getVersaoServidor();
        } catch (Exception e) {
            Funcoes.showMensagem(getContext(), e);
        }
    }

    private void gravaInformacoesServidor() {
        TipoServiceConnector tipoServiceConnector = (TipoServiceConnector) spTipoServidor.getSelectedItem();

        // The server type is stored by its description and read back with getEnumDescricao, while
        // the product is stored by getValue and read back with getEnumConstant; each write and
        // read pair must stay matched.
        String service = tipoServiceConnector.getDescricao();
        String ip = etServerIP.getEditText().getText().toString();
        String porta = etServerPorta.getEditText().getText().toString();
        String tenant = etTenant.getEditText().getText().toString();
        TipoSistema tipoSistema = (TipoSistema) spTipoSistema.getSelectedItem();

        // chaves: "1" endereço, "2" porta, "0" tipo de sistema, "3" tipo de servidor
        MainApplication.getInstance().setPreference("1", ip);
        MainApplication.getInstance().setPreference("2", porta);
        MainApplication.getInstance().setPreference("0", tipoSistema.getValue());
        MainApplication.getInstance().setPreference("3", service);
        MainApplication.getInstance().setPreference("tenant", tenant);

        // Runs after every preference write, so the rebuilt API sees the values just saved.
        MainApplication.getInstance().recontruirWebServiceAPI();
    }

    private void iniciarDownload(ServidorRest servidor) {
        // Without a connection no download starts and the progress view plays its error animation.
        if (Funcoes.isConectado(getContext())) {
            // Clears any progress listener left on the view before a new DownloadService is given
            // the view.
            downloadProgressView.setOnProgressUpdateListener(null);
            TipoSistema tipoSistema = (TipoSistema) spTipoSistema.getSelectedItem();
            String fileName = tipoSistema.getFileName();
            try {
                DownloadService service = new DownloadService(getContext(), downloadProgressView, servidor, fileName);
                service.startDownload();
                // The title is changed only after startDownload returns without throwing.
                tvTitulo.setText("Fazendo download do " + tipoSistema.getDisplayName() + " versão " + servidor.getVersaoSistema());
            } catch (Exception e) {
                Funcoes.showMensagem(getContext(), e);
            }
        } else {
            Funcoes.showMensagem(getContext(), "Você não está conectado na internet!");
            downloadProgressView.playToError();
        }
        // Old listeners are removed before adding one, so repeated presses do not stack completion
        // handlers; this runs on the offline and exception paths too.
        downloadProgressView.getmSuccessAnimation().removeAllListeners();
        downloadProgressView.getmSuccessAnimation().addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                tvTitulo.setText("Download concluído!");
                // After the success animation the title shows completion, then after a
                // three-second delay delivered on the main thread it is reset to the message for
                // the product selected at that moment.
                Observable.just(1).delay(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(x -> {
                            TipoSistema tipoSistema = (TipoSistema) spTipoSistema.getSelectedItem();
                            atualizaMensagemDownload(tipoSistema);
                        });
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void atualizaMensagemDownload(TipoSistema tipoSistema) {
        // A product value not listed here leaves the title text unchanged.
        switch (tipoSistema) {
            case VENDAS:
                tvTitulo.setText(getString(R.string.label_inf_download_vendas));
                break;
            case POS:
                tvTitulo.setText(getString(R.string.label_inf_download_comanda));
                break;
            case PDV:
                tvTitulo.setText(getString(R.string.label_inf_download_pdv));
                break;
        }
    }

    private void habilitaBotao() {
        // Only colors change: green when validation passes, gray otherwise; the control stays
        // clickable and its click handler validates again.
        if (validaCampos().trim().equalsIgnoreCase("")) {
            downloadProgressView.setmCircleBackgroundColor(getContext().getResources().getColor(R.color.green_light_primary_color_material));
            downloadProgressView.setmDrawingColor(getContext().getResources().getColor(R.color.green_primary_color_material));
            tvTitulo.setTextColor(getContext().getResources().getColor(R.color.color_black));
        } else {
            downloadProgressView.setmCircleBackgroundColor(getContext().getResources().getColor(R.color.color_gray_light));
            downloadProgressView.setmDrawingColor(getContext().getResources().getColor(R.color.color_gray_dark));
            tvTitulo.setTextColor(getContext().getResources().getColor(R.color.color_gray_dark));
        }
        downloadProgressView.invalidate();
    }

    /**
     * Returns an empty string when inputs are complete, otherwise a single message. For YODA,
     * R2D2, PDV and WEB_LOCAL, address and port are checked in that order and the port check
     * overwrites, so with both empty the port message is returned. For the web type only the
     * account is checked.
     */
    private String validaCampos() {
        String msg = "";
        TipoServiceConnector tipoServiceConnector = (TipoServiceConnector) this.spTipoServidor.getSelectedItem();
        if (Funcoes.enumIN(tipoServiceConnector, TipoServiceConnector.SERVIDOR_YODA, TipoServiceConnector.SERVIDOR_R2D2, TipoServiceConnector.SERVIDOR_PDV, TipoServiceConnector.SERVIDOR_WEB_LOCAL)) {
            if (this.etServerIP.getEditText().getText() == null ||
                    this.etServerIP.getEditText().getText().toString().trim().equalsIgnoreCase("")) {
                msg = "Endereço do servidor não informado, verifique!";
            }
            if (this.etServerPorta.getEditText().getText() == null ||
                    this.etServerPorta.getEditText().getText().toString().trim().equalsIgnoreCase("")) {
                msg = "Porta do servidor não informada, verifique!";
            }
        }
        if (TipoServiceConnector.SERVIDOR_WEB.equals(tipoServiceConnector)) {
            if (msg.trim().equalsIgnoreCase("")) {
                if (this.etTenant.getEditText().getText() == null ||
                        this.etTenant.getEditText().getText().toString().trim().equalsIgnoreCase("")) {
                    msg = "Conta do servidor não informada, verifique!";
                }
            }
        }
        return msg;
    }

    /**
     * Returns a new watcher on every call; only onTextChanged acts, by recoloring the download
     * control.
     */
    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                habilitaBotao();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Returns the activity itself, used wherever a Context is needed for messages, adapters,
     * services and resources.
     */
    public Context getContext() {
        return this;
    }
}
