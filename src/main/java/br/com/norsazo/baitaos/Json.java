/*
 * Minimal JSON reader and string writer, free of Android. ler gives Map, List, String, Double (every
 * number), Boolean or null and throws IllegalArgumentException on malformed text; texto writes a
 * JSON string literal.
 */
package br.com.norsazo.baitaos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call to ler makes a new instance with its own cursor, so separate calls share no state.
 */
final class Json {
    private final String texto;
    /**
     * Index of the next unread character. Every parse method leaves it just past what it consumed.
     */
    private int pos;

    private Json(String texto) {
        this.texto = texto;
    }

    static Object ler(String texto) {
        if (texto == null) throw new IllegalArgumentException("JSON nulo");
        Json leitor = new Json(texto);
        Object valor = leitor.valor();
        // Trailing whitespace is allowed, but any other leftover text fails. For "1 2", the number
        // stops at index 1, whitespace moves pos to 2, and the '2' throws.
        leitor.espacos();
        if (leitor.pos != texto.length()) throw leitor.erro();
        return valor;
    }

    static String texto(String valor) {
        StringBuilder saida = new StringBuilder("\"");
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c == '"' || c == '\\') saida.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) saida.append(String.format("\\u%04x", (int) c));
            else saida.append(c);
        }
        return saida.append('"').toString();
    }

    private IllegalArgumentException erro() {
        return new IllegalArgumentException("JSON inválido na posição " + pos);
    }

    /**
     * Skips only space, tab, carriage return and newline.
     */
    private void espacos() {
        while (pos < texto.length() && " \t\r\n".indexOf(texto.charAt(pos)) >= 0) pos++;
    }

    /**
     * Peeks without consuming. Hitting the end is an error, so callers never index past the text.
     */
    private char proximo() {
        espacos();
        if (pos >= texto.length()) throw erro();
        return texto.charAt(pos);
    }

    private void esperar(char c) {
        if (proximo() != c) throw erro();
        pos++;
    }

    private Object valor() {
        char c = proximo();
        switch (c) {
            case '{':
                return objeto();
            case '[':
                return lista();
            case '"':
                return cadeia();
            case 't':
                return palavra("true", Boolean.TRUE);
            case 'f':
                return palavra("false", Boolean.FALSE);
            case 'n':
                return palavra("null", null);
            // Anything unrecognised, including a stray '}' or ']', goes to numero, whose pattern
            // check rejects it.
            default:
                return numero();
        }
    }

    private Object palavra(String palavra, Object valor) {
        // Checks the whole literal, so "tru" fails. Text glued on after it, as in "truex", is left
        // for the caller to reject.
        if (!texto.startsWith(palavra, pos)) throw erro();
        pos += palavra.length();
        return valor;
    }

    private Map<String, Object> objeto() {
        // A LinkedHashMap keeps keys in document order. A repeated key keeps its first position
        // but takes the later value.
        Map<String, Object> mapa = new LinkedHashMap<>();
        esperar('{');
        if (proximo() == '}') {
            pos++;
            return mapa;
        }
        while (true) {
            // Keys must be quoted, so "{a:1}" fails here. So does a trailing comma, as in
            // {"a":1,}.
            if (proximo() != '"') throw erro();
            String chave = cadeia();
            esperar(':');
            mapa.put(chave, valor());
            if (proximo() == ',') pos++;
            else {
                esperar('}');
                return mapa;
            }
        }
    }

    private List<Object> lista() {
        List<Object> lista = new ArrayList<>();
        esperar('[');
        if (proximo() == ']') {
            pos++;
            return lista;
        }
        while (true) {
            // A trailing comma, as in "[1,]", makes valor hand ']' to numero, which rejects it.
            lista.add(valor());
            if (proximo() == ',') pos++;
            else {
                esperar(']');
                return lista;
            }
        }
    }

    private String cadeia() {
        // Assumes pos is on the opening quote and skips it.
        pos++;
        StringBuilder saida = new StringBuilder();
        while (pos < texto.length()) {
            char c = texto.charAt(pos++);
            if (c == '"') return saida.toString();
            // A raw control character inside a string is rejected.
            if (c < 0x20) throw erro();
            if (c != '\\') {
                saida.append(c);
                continue;
            }
            // A backslash at the very end of the text falls through to the final throw.
            if (pos >= texto.length()) break;
            char e = texto.charAt(pos++);
            switch (e) {
                case '"': case '\\': case '/': saida.append(e); break;
                case 'b': saida.append('\b'); break;
                case 'f': saida.append('\f'); break;
                case 'n': saida.append('\n'); break;
                case 'r': saida.append('\r'); break;
                case 't': saida.append('\t'); break;
                case 'u':
                    if (pos + 4 > texto.length()) throw erro();
                    try {
                        saida.append((char) Integer.parseInt(texto.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException invalido) {
                        throw erro();
                    }
                    pos += 4;
                    break;
                default:
                    throw erro();
            }
        }
        // Reached when the text ends before the closing quote, as in "\"aberto".
        throw erro();
    }

    private Double numero() {
        int inicio = pos;
        while (pos < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(pos)) >= 0) pos++;
        String numero = texto.substring(inicio, pos);
        if (!numero.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw erro();
        // Every number becomes a Double, so integers above 2^53 may lose precision.
        return Double.valueOf(numero);
    }
}
