/*
 * Gathers static helpers shared across the app: alert dialogs for texts and errors, reflective
 * lookup of enum constants by a string property, a membership test, a blank-text test and a
 * network check. Both enum lookups go through buscarEnum, which calls a named public no-argument
 * getter on each constant.
 */
package br.inf.intelidata.launcherunimobile.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Arrays;
import java.util.Collection;

public class Funcoes {

    /**
     * Re-exports ZXing's list of one-dimensional barcode formats.
     */
    public static final Collection<String> ONE_D_CODE_TYPES = IntentIntegrator.ONE_D_CODE_TYPES;

    public static void showMensagem(Context context, String mensagem) {
        new AlertDialog.Builder(context).setMessage(mensagem).setPositiveButton("OK", null).show();
    }

    public static void showMensagem(Context context, Throwable erro) {
        // When the message is null, falls back to toString, which at least names the exception
        // class.
        showMensagem(context, erro.getMessage() != null ? erro.getMessage() : erro.toString());
    }

    /** The constant whose getValue() is valor (getDescricao() below); the first when none is. */
    public static <T extends Enum<T>> T getEnumConstant(Class<T> classe, String valor) {
        return buscarEnum(classe, "getValue", valor);
    }

    public static <T extends Enum<T>> T getEnumDescricao(Class<T> classe, String descricao) {
        return buscarEnum(classe, "getDescricao", descricao);
    }

    /**
     * Matching uses exact, case-sensitive equals, and the getter must not return null. A null or
     * unmatched valor returns the first declared constant, so a missing setting quietly picks a
     * default. A getter that does not exist turns into IllegalArgumentException.
     */
    private static <T extends Enum<T>> T buscarEnum(Class<T> classe, String metodo, String valor) {
        T[] constantes = classe.getEnumConstants();
        try {
            for (T constante : constantes) {
                if (classe.getMethod(metodo).invoke(constante).equals(valor)) {
                    return constante;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return constantes[0];
    }

    @SafeVarargs
    public static <T> boolean enumIN(T valor, T... opcoes) {
        return Arrays.asList(opcoes).contains(valor);
    }

    public static boolean isEmpty(String texto) {
        // Whitespace-only text counts as empty: "  " is empty, " a" is not.
        return texto == null || texto.trim().isEmpty();
    }

    public static boolean isConectado(Context context) {
        // getActiveNetworkInfo is null when no network is active, which makes the result false.
        NetworkInfo rede = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return rede != null && rede.isConnected();
    }
}
