/*
 * Gson fills versaoSistema from the field of that name in the version reply; it stays null if the
 * reply lacks the field.
 */
package br.inf.intelidata.launcherunimobile.service.retrofit.modelRest;

public class ServidorRest {

    private String versaoSistema;

    public String getVersaoSistema() {
        return versaoSistema;
    }
}
