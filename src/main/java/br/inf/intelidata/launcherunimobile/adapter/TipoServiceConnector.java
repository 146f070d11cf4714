/*
 * Lists the kinds of server the launcher can reach, each with a label and an optional default
 * port; only the Yoda and R2D2 constants carry one.
 */
package br.inf.intelidata.launcherunimobile.adapter;

import java.util.Arrays;
import java.util.List;

public enum TipoServiceConnector {
    SERVIDOR_YODA("Servidor Yoda", 8081),
    SERVIDOR_R2D2("Servidor R2D2", 8082),
    SERVIDOR_PDV("Servidor PDV", null),
    SERVIDOR_WEB_LOCAL("Servidor web local", null),
    SERVIDOR_WEB("Servidor web", null);

    private final String descricao;
    /**
     * Integer rather than int so that null can mean no default port; callers must check for null
     * before unboxing.
     */
    private final Integer portaPadrao;

    TipoServiceConnector(String descricao, Integer portaPadrao) {
        this.descricao = descricao;
        this.portaPadrao = portaPadrao;
    }

    public static List<TipoServiceConnector> getLista() {
        return Arrays.asList(values());
    }

    /**
     * The label doubles as the stored value: settings are matched back through
     * Funcoes.getEnumDescricao, so changing a label makes a saved choice fall back to
     * SERVIDOR_YODA.
     */
    public String getDescricao() {
        return descricao;
    }

    public Integer getPortaPadrao() {
        return portaPadrao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
