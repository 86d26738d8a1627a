/*
 * Checks an incoming file's name and size, then picks its MIME type and default folder, all static
 * and free of Android. `validar` sanitizes the name first and rejects an empty or oversized file
 * with a user-facing message. Otherwise it derives the MIME from the sanitized name plus the
 * declared type, and the folder from both. The limit is a parameter, so each caller chooses
 * between the two ceilings.
 */
package br.com.norsazo.baitaos;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Validação e classificação do arquivo recebido, função pura: sem Android, roda em qualquer JVM.
 *
 * <p>O MIME declarado só vale se tiver forma de MIME e não for {@code *}{@code /*}; senão ele vem da
 * extensão do nome. A pasta padrão separa documentos do resto.
 */
final class RegrasArquivo {

    /** 512 MB. */
    static final long MAX_BYTES = 512L * 1024 * 1024;

    /** Teto de 20 MB para o arquivo que passa pela ponte. */
    static final long MAX_PONTE_BYTES = 20L * 1024 * 1024;

    /**
     * On success `mime` and `pasta` are set and `erro` is null. On failure `erro` is set and
     * `mime` and `pasta` are null. `nome` is the sanitized name in both cases.
     */
    static final class Resultado {
        final boolean ok;
        final String nome;
        final String mime;
        final String pasta;
        final String erro;

        private Resultado(boolean ok, String nome, String mime, String pasta, String erro) {
            this.ok = ok;
            this.nome = nome;
            this.mime = mime;
            this.pasta = pasta;
            this.erro = erro;
        }
    }

    private RegrasArquivo() {
    }

    /** Valida o que chegou e decide pasta e MIME do arquivo no Arquivos. */
    static Resultado validar(String nome, long bytes, String mimeDeclarado, long maxBytes) {
        String nomeSeguro = nomeSeguro(nome);
        if (bytes == 0) {
            return new Resultado(false, nomeSeguro, null, null, "O arquivo está vazio.");
        }
        if (bytes > maxBytes) {
            // Integer division in whole MB: `MAX_PONTE_BYTES` reads "20 MB", and a limit that is
            // not a whole MB is rounded down.
            return new Resultado(false, nomeSeguro, null, null,
                "O arquivo passa de " + (maxBytes / (1024 * 1024)) + " MB, o limite do Arquivos.");
        }
        String mime = mimeFinal(nomeSeguro, mimeDeclarado);
        return new Resultado(true, nomeSeguro, mime, pastaPadrao(mime, nomeSeguro), null);
    }

    /**
     * Nome sem caminho, sem caracteres de controle nem proibidos, sem nome reservado do Windows e com
     * até 255 bytes em UTF-8, cortando antes da extensão curta. Vazio vira "arquivo".
     */
    static String nomeSeguro(String nome) {
        // A null name becomes "" and ends as "arquivo". NFC makes composed and decomposed accents
        // produce the same name.
        String limpo = Normalizer.normalize(nome != null ? nome : "", Normalizer.Form.NFC);
        // Both separators count. For example, `C:\docs\a.pdf` and `x/y/a.pdf` both keep only
        // `a.pdf`.
        int separador = Math.max(limpo.lastIndexOf('/'), limpo.lastIndexOf('\\'));
        if (separador >= 0) limpo = limpo.substring(separador + 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < limpo.length(); i++) {
            char c = limpo.charAt(i);
            if (c < 32 || c == 127 || "<>:\"|?*".indexOf(c) >= 0) c = '_';
            sb.append(c);
        }
        limpo = sb.toString().trim();
        // Trailing dots and spaces are stripped. For example, "..." ends empty and so becomes
        // "arquivo".
        while (limpo.endsWith(".") || limpo.endsWith(" ")) {
            limpo = limpo.substring(0, limpo.length() - 1);
        }
        if (limpo.isEmpty() || limpo.equals(".") || limpo.equals("..")) limpo = "arquivo";
        int primeiroPonto = limpo.indexOf('.');
        String raizDoNome = primeiroPonto < 0 ? limpo : limpo.substring(0, primeiroPonto);
        // Only the part before the first dot is tested: `con.txt` becomes `_con.txt`, while
        // `console.txt` is unchanged.
        if (RESERVADO.matcher(raizDoNome.toLowerCase(Locale.ROOT)).matches()) {
            limpo = "_" + limpo;
        }
        // Each pass drops one code point (a whole surrogate pair for an emoji) just before the
        // extension, or the last one when there is none.
        // The extension is kept only if its last dot is not at index 0 and it spans at most 16
        // chars with the dot. Example: 300 ASCII `x` plus `.pdf` ends as 251 `x` plus `.pdf`, 255
        // bytes.
        while (limpo.getBytes(StandardCharsets.UTF_8).length > 255) {
            int ponto = limpo.lastIndexOf('.');
            int corte = (ponto > 0 && limpo.length() - ponto <= 16) ? ponto : limpo.length();
            String extensao = limpo.substring(corte);
            limpo = limpo.substring(0, limpo.offsetByCodePoints(corte, -1)) + extensao;
        }
        return limpo;
    }

    private static final Pattern MIME = Pattern.compile("^[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+*-]*$");
    private static final Pattern RESERVADO =
        Pattern.compile("^(con|prn|aux|nul|com[1-9]|lpt[1-9])$");

    static String mimeFinal(String nome, String mimeDeclarado) {
        // Trimmed and lowercased first, so " Image/PNG " is kept as `image/png`.
        String mime = mimeDeclarado == null ? "" : mimeDeclarado.trim().toLowerCase(Locale.ROOT);
        if (mime.isEmpty() || mime.equals("*/*") || !MIME.matcher(mime).matches()) {
            int ponto = nome.lastIndexOf('.');
            // The text after the last dot decides the type. For example, `foto.JPG` gives
            // `image/jpeg`, and a name with no dot gives `application/octet-stream`.
            String ext = ponto >= 0 ? nome.substring(ponto + 1).toLowerCase(Locale.ROOT) : "";
            switch (ext) {
                case "pdf":
                    return "application/pdf";
                case "jpg":
                case "jpeg":
                    return "image/jpeg";
                case "png":
                    return "image/png";
                case "webp":
                    return "image/webp";
                case "heic":
                    return "image/heic";
                case "txt":
                    return "text/plain";
                case "csv":
                    return "text/csv";
                default:
                    return "application/octet-stream";
            }
        }
        return mime;
    }

    /** "documentos" para PDF, texto e formatos de escritório, pelo MIME ou pela extensão; senão "downloads". */
    static String pastaPadrao(String mime, String nome) {
        String nomeMinusc = nome.toLowerCase(Locale.ROOT);
        // Either test is enough. For example, `relatorio.docx` declared as
        // `application/octet-stream` still goes to "documentos".
        boolean documento = mime.equals("application/pdf") || mime.startsWith("text/")
            || mime.contains("officedocument") || mime.equals("application/msword")
            || mime.equals("application/rtf")
            || nomeMinusc.endsWith(".pdf") || nomeMinusc.endsWith(".doc") || nomeMinusc.endsWith(".docx")
            || nomeMinusc.endsWith(".xls") || nomeMinusc.endsWith(".xlsx")
            || nomeMinusc.endsWith(".ppt") || nomeMinusc.endsWith(".pptx")
            || nomeMinusc.endsWith(".odt");
        return documento ? "documentos" : "downloads";
    }
}
