/*
 * Stacks a caption TextView above a Spinner it creates itself. It forwards the adapter, selection
 * and selected-item calls to that Spinner, and callers that need listeners reach the inner Spinner
 * through getSpinner.
 */
package br.inf.intelidata.launcherunimobile.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/** A label over a Spinner. */
public class CustomSpinnerLayout extends LinearLayout {

    private final TextView tvDescricao;
    private final Spinner spinner;

    /**
     * This (Context, AttributeSet) constructor, the one XML inflation calls, is the only one the
     * class offers.
     */
    public CustomSpinnerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tvDescricao = new TextView(context);
        spinner = new Spinner(context);
        addView(tvDescricao);
        addView(spinner);
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setDescricaoCampo(int descricao) {
        tvDescricao.setText(descricao);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    /**
     * Returns null when nothing is selected, as with an empty or missing adapter.
     */
    public Object getSelectedItem() {
        return spinner.getSelectedItem();
    }

    public void setSelection(int posicao) {
        spinner.setSelection(posicao);
    }

    public void setSelection(int posicao, boolean animate) {
        spinner.setSelection(posicao, animate);
    }
}
