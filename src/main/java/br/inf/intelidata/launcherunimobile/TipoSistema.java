/*
 * Lists the three products the launcher can fetch and install, each pairing a code string, a
 * screen label and the APK file name used on the server path and on disk.
 */
package br.inf.intelidata.launcherunimobile;

import java.util.Arrays;
import java.util.List;

public enum TipoSistema {
    VENDAS("0", "Vendas", "vendas.apk"),
    POS("1", "Comanda", "comanda.apk"),
    PDV("2", "PDV", "pdv.apk");

    private final String value;
    private final String displayName;
    private final String fileName;

    TipoSistema(String value, String displayName, String fileName) {
        this.value = value;
        this.displayName = displayName;
        this.fileName = fileName;
    }

    /**
     * Arrays.asList over values() keeps declaration order, so a spinner filled from this list puts
     * each constant at the position equal to its ordinal.
     */
    public static List<TipoSistema> getLista() {
        return Arrays.asList(values());
    }

    /**
     * Funcoes.getEnumConstant matches saved strings against this code, so a stored "2" selects
     * PDV.
     */
    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Spinners show toString, so the label appears on screen rather than the constant name.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
