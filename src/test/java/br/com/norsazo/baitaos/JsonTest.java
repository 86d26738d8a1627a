package br.com.norsazo.baitaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
    @Test
    public void readsEveryNumberAsDoubleAndRoundTripsText() {
        Map<?, ?> mapa = (Map<?, ?>) Json.ler(" {\"versao\":1,\"a\":[-2.5e1,true,null,{}],\"t\":\"x\\\"\\u00e9\\n\"} ");
        assertEquals(1.0, mapa.get("versao"));
        assertEquals(Arrays.asList(-25.0, true, null, java.util.Collections.emptyMap()), mapa.get("a"));
        assertEquals("x\"é\n", mapa.get("t"));
        String estranho = "a\\b\"c\u0001\u2028";
        assertEquals(estranho, Json.ler(Json.texto(estranho)));
        assertNull(Json.ler("null"));
        assertEquals(0, ((List<?>) Json.ler("[]")).size());
    }

    @Test
    public void malformedTextThrows() {
        for (String ruim : new String[] {"", "{", "[1,]", "{\"a\" 1}", "01", "\"aberto", "tru", "1 2", "{a:1}", "\"\\x\""}) {
            try {
                Json.ler(ruim);
                fail(ruim);
            } catch (IllegalArgumentException esperado) {
                // expected
            }
        }
    }
}
