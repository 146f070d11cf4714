/*
 * Fills a Spinner from any list of objects, shown by their toString, using the platform's plain
 * spinner item and drop-down layouts.
 */
package br.inf.intelidata.launcherunimobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomAdapter<T> extends ArrayAdapter<T> {

    public CustomAdapter(Context context, List<T> itens) {
        super(context, android.R.layout.simple_spinner_item, itens);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * getPosition compares with equals and returns -1 when the item is not in the list.
     */
    public int getPosicaoItem(T item) {
        return getPosition(item);
    }
}
