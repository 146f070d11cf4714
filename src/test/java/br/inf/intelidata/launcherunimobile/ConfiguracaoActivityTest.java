package br.inf.intelidata.launcherunimobile;

import static br.inf.intelidata.launcherunimobile.adapter.TipoServiceConnector.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.inf.intelidata.launcherunimobile.activity.PoliticaPrivacidadeActivity;
import br.inf.intelidata.launcherunimobile.app.MainApplication;
import br.inf.intelidata.launcherunimobile.component.CustomSpinnerLayout;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoActivityTest {

    /**
     * Replaced on every abrir call; the helpers always read the latest instance.
     */
    private Activity activity;

    /** The stub on the port of R.string.url_servico_web: account loja1 has 1.9 and 2.0, vazia none. */
    @BeforeClass
    public static void iniciarServidor() throws Exception {
        // Lays out a temp tree the way the server reads it: account folders holding version
        // folders, with product files inside a version.
        Path pasta = Files.createTempDirectory("servidor");
        Files.createDirectories(pasta.resolve("loja1/1.9"));
        Files.createDirectories(pasta.resolve("loja1/2.0"));
        Files.createDirectories(pasta.resolve("vazia"));
        // Only loja1/2.0 holds vendas.apk. The server picks the greatest folder by string order,
        // and "2.0" sorts after "1.9" because '2' follows '1'.
        Files.writeString(pasta.resolve("loja1/2.0/vendas.apk"), "vendas 2.0");
        // Tries up to 100 times, 100 ms apart, about ten seconds. A connection that opens means
        // something already listens on the port, and setup returns.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8090)) {
                return;
            } catch (Exception e) {
                if (i == 0) {
                    // Only the first failed attempt launches the server: java runs the .java file
                    // in source-file mode. The relative path means tests must run from the folder
                    // that holds stubs/. The shutdown hook kills the process when the JVM exits.
                    Process servidor = new ProcessBuilder("java", "stubs/ServidorAtualizacao.java", "8090", pasta.toString()).inheritIO().start();
                    Runtime.getRuntime().addShutdownHook(new Thread(servidor::destroy));
                }
                Thread.sleep(100);
            }
        }
    }

    /** FileProvider keeps its roots in a static cache, and each test has another files folder. */
    @Before
    public void abrir() throws Exception {
        // Reaches FileProvider's private static field by reflection, so this depends on the field
        // keeping that name.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Null extras start the activity with the bare launcher intent.
        abrir(null);
    }

    /** Starts the activity that the launcher intent names, as the host does, with these extras. */
    private void abrir(Intent extras) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // getLaunchIntentForPackage follows the manifest's launcher entry, so the test opens
        // whichever activity the manifest marks as main.
        Intent intent = pm.getLaunchIntentForPackage("br.inf.intelidata.launcherunimobile");
        Class<?> classe = Class.forName(pm.resolveActivity(intent, 0).activityInfo.name);
        // setup brings the activity up to resumed, and visible attaches its window so views can
        // report isShown.
        activity = Robolectric.buildActivity(classe.asSubclass(Activity.class),
                extras == null ? intent : intent.putExtras(extras)).setup().visible().get();
        // Runs whatever the activity posted to the main looper while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 400 rounds of 25 ms, about ten seconds, running main-looper tasks each round so
     * results observed on AndroidSchedulers.mainThread arrive. The final assertTrue makes a
     * timeout fail the test.
     */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 400 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicao.getAsBoolean());
    }

    private TextView campo(int id) {
        // The form fields are TextInputLayouts, and the value lives in their inner EditText.
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private Spinner spinner(int id) {
        return ((CustomSpinnerLayout) activity.findViewById(id)).getSpinner();
    }

    /**
     * Joins system, server kind, host, port and account with |, e.g. "Vendas|Servidor Yoda|||"
     * when the fields are empty.
     */
    private String tela() {
        return spinner(R.id.sp_config_tipo_sistema).getSelectedItem() + "|" + spinner(R.id.sp_tipo_servico).getSelectedItem() + "|"
                + campo(R.id.et_servidor_float).getText() + "|" + campo(R.id.et_servidor_porta).getText() + "|" + campo(R.id.et_tenant).getText();
    }

    private void escolher(int id, Enum<?> item) {
        // Picks by ordinal, which equals the spinner position only while the spinner lists every
        // constant in declaration order.
        spinner(id).setSelection(item.ordinal());
        // Idling lets the selection callback run before the next step reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String titulo() {
        return ((TextView) activity.findViewById(R.id.success_text_view)).getText().toString();
    }

    /** The title turns black with the view's green. */
    private boolean verde() {
        return ((TextView) activity.findViewById(R.id.success_text_view)).getCurrentTextColor() == 0xFF000000;
    }

    private static String mensagem() {
        // Returns "" when no dialog has been shown yet.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo == null ? "" : ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The kind is chosen and the account typed before the tap, so the tap sees the final form.
     */
    private void tocar(Enum<?> tipo, String conta) {
        escolher(R.id.sp_tipo_servico, tipo);
        campo(R.id.et_tenant).setText(conta);
        // performClick runs the download view's click listener at once, on this thread.
        activity.findViewById(R.id.dpv3).performClick();
    }

    /** The README's start: the screen that the launcher opened, saved as target/tela.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iniciar() throws Exception {
        View tela = activity.getWindow().getDecorView();
        // One second of looper time lets posted start-up work settle before the snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist or
        // FileOutputStream throws.
        try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
    }

    @Test
    public void abreComAConfiguracaoSalva() throws Exception {
        // Key/value pairs: key 0 holds system code 2 (PDV), 1 the host, 2 the port, 3 the server
        // label and tenant the account.
        String[] salvos = {"0", "2", "1", "10.0.0.5", "2", "9999", "3", SERVIDOR_R2D2.getDescricao(), "tenant", "loja9"};
        for (int i = 0; i < salvos.length; i += 2) {
            MainApplication.getInstance().setPreference(salvos[i], salvos[i + 1]);
        }
        // Reopens after saving, since the screen reads settings when the activity starts.
        abrir(null);
        assertEquals("PDV|Servidor R2D2|10.0.0.5|9999|loja9", tela());
    }

    @Test
    public void abreComExtrasDeOutroApp() throws Exception {
        // Extras from another app fill the form: code 1 is Comanda, and with no host extra that
        // field stays empty.
        abrir(new Intent().putExtra("tipoSistema", "1")
                .putExtra("tipoServiceConnector", SERVIDOR_WEB.getDescricao()).putExtra("porta", "80").putExtra("conta", "loja2"));
        assertEquals("Comanda|Servidor web||80|loja2", tela());
    }

    @Test
    public void semNadaSalvoTipoDeServidorEscrevePortaPadraoEWebMostraConta() {
        // With nothing saved, both spinners sit on their first constants and every field is empty.
        assertEquals("Vendas|Servidor Yoda|||", tela());
        escolher(R.id.sp_tipo_servico, SERVIDOR_R2D2);
        // Choosing R2D2 writes its default port, 8082, into the port field.
        assertEquals("8082", campo(R.id.et_servidor_porta).getText().toString());
        escolher(R.id.sp_tipo_servico, SERVIDOR_WEB);
        // The web kind hides host and port and shows the account field and the scan button.
        assertFalse(campo(R.id.et_servidor_float).isShown() || campo(R.id.et_servidor_porta).isShown());
        assertTrue(campo(R.id.et_tenant).isShown() && activity.findViewById(R.id.bt_configuracao_uniplusweb).isShown());
    }

    @Test
    public void produtoMostraSuaDica() {
        escolher(R.id.sp_config_tipo_sistema, TipoSistema.PDV);
        // Each product shows its own hint string as the title.
        assertEquals(activity.getString(R.string.label_inf_download_pdv), titulo());
    }

    @Test
    public void formularioFicaVerdeQuandoValidoECampoFaltandoMostraMensagem() {
        // With both host and port empty, the port message is the one shown.
        tocar(SERVIDOR_YODA, "");
        assertEquals("Porta do servidor não informada, verifique!", mensagem());
        campo(R.id.et_servidor_porta).setText("1");
        assertFalse(verde());
        campo(R.id.et_servidor_float).setText("127.0.0.1");
        // The form turns valid only once both host and port are filled; the port alone is not
        // enough.
        assertTrue(verde());
        tocar(SERVIDOR_WEB, "");
        assertEquals("Conta do servidor não informada, verifique!", mensagem());
        // A failed check saves nothing: key 1, the host, was typed but never written.
        assertNull(MainApplication.getInstance().getPreference("1", null));
    }

    @Test
    public void baixaAVersaoDoServidorComProgresso() throws Exception {
        // A valid web form saves the account when tapped, then downloads.
        tocar(SERVIDOR_WEB, "loja1");
        assertEquals("loja1", MainApplication.getInstance().getPreference("tenant", ""));
        // loja1's greatest version folder is 2.0, so the title names that version with the product
        // label.
        esperar(() -> titulo().equals("Fazendo download do Vendas versão 2.0"));
        esperar(() -> titulo().equals("Download concluído!"));
        // The server sent the ten bytes "vendas 2.0", and the activity's files folder keeps them
        // under the product's APK name.
        assertEquals("vendas 2.0", Files.readString(new File(activity.getFilesDir(), "vendas.apk").toPath()));
        // A real sleep plus three seconds of looper time let the success animation finish and the
        // title return to the product hint.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.label_inf_download_vendas), titulo());
    }

    @Test
    public void instaladorRecebeOArquivoEOkFechaATela() throws Exception {
        tocar(SERVIDOR_WEB, "loja1");
        // The install intent is started only after the download completes, so this waits for it.
        esperar(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent instalador = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, instalador.getAction());
        // The URI comes from FileProvider, so only its tail is fixed.
        assertTrue(instalador.getData().toString().endsWith("/vendas.apk"));
        Intent resposta = new Intent();
        // Feeding RESULT_OK back must finish the activity and pass the installer's reply through
        // as its own result.
        shadowOf(activity).receiveResult(instalador, Activity.RESULT_OK, resposta);
        assertTrue(activity.isFinishing());
        assertEquals(resposta, shadowOf(activity).getResultIntent());
    }

    @Test
    public void semVersaoServidorParadoESemRedeMostramMensagem() throws Exception {
        // vazia has no version folders, so the server answers an empty version.
        tocar(SERVIDOR_WEB, "vazia");
        esperar(() -> mensagem().startsWith("Versão do servidor não encontrada."));

        campo(R.id.et_servidor_float).setText("127.0.0.1");
        campo(R.id.et_servidor_porta).setText("1");
        // The PDV kind uses host and port. Nothing listens on loopback port 1, so the connection
        // error text from OkHttp reaches the dialog.
        tocar(SERVIDOR_PDV, "");
        esperar(() -> mensagem().contains("Failed to connect to /127.0.0.1:1"));

        // With no active network, Funcoes.isConectado returns false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tocar(SERVIDOR_WEB, "loja1");
        esperar(() -> mensagem().equals("Você não está conectado na internet!"));
        // The sleep and idle give any download that did start time to write; the file still being
        // absent shows none was fetched.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(activity.getFilesDir(), "vendas.apk").exists());
    }

    @Test
    public void lerContaDoCodigoDeBarras() {
        // The scan button is shown only for the web kind, so that kind is chosen first.
        escolher(R.id.sp_tipo_servico, SERVIDOR_WEB);
        activity.findViewById(R.id.bt_configuracao_uniplusweb).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // A read of loja2:servidor keeps only the part before the colon, so the first five
        // characters give the expected account both times.
        for (String lido : new String[]{"loja1", "loja2:servidor"}) {
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", lido));
            assertEquals(lido.substring(0, 5), campo(R.id.et_tenant).getText().toString());
        }
        // A scanned account alone makes the web form valid.
        assertTrue(verde());
        // Cancelling the scan must show a Cancelado toast.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuAbrePoliticaDePrivacidade() {
        shadowOf(activity).clickMenuItem(R.id.action_politica_privacidade);
        // Robolectric records the started intent without launching anything, so the intent is fed
        // into a new controller.
        Activity politica = Robolectric.buildActivity(PoliticaPrivacidadeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView texto = (TextView) ((ViewGroup) politica.findViewById(android.R.id.content)).getChildAt(0);
        // The policy string resource must begin with this heading.
        assertTrue(texto.getText().toString().startsWith("Política de privacidade"));
    }
}
