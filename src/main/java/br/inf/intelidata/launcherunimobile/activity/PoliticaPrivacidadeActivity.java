/*
 * Builds its whole screen in code as one padded TextView holding the policy string resource, with
 * no layout file.
 */
package br.inf.intelidata.launcherunimobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.intelidata.launcherunimobile.R;

/** Shows the app's privacy policy. */
public class PoliticaPrivacidadeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tvPolitica = new TextView(this);
        // setPadding takes pixels, not dp, so this margin looks smaller on denser screens.
        tvPolitica.setPadding(48, 48, 48, 48);
        tvPolitica.setText(R.string.politica_privacidade);
        // The test reaches the text as the first child of android.R.id.content, so it has to stay
        // the content view itself.
        setContentView(tvPolitica);
    }
}
