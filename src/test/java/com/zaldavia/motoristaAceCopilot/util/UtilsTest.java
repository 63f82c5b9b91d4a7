/*
 * Pins down the static helpers in Utils: number parsing that turns bad input into 0, date parsing
 * and formatting, the current time in seconds, case changes on accented text, building the XML
 * request with escaping, pulling the detail out of an HTML error page, signed and unsigned byte
 * conversion, charging detection from the battery broadcast, and button styling.
 */
package com.zaldavia.motoristaAceCopilot.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void numerosInvalidosViramZero() throws Exception {
        assertEquals(12, Utils.pegaInt("12"));
        assertEquals(0, Utils.pegaInt(null));
        assertEquals(1.5f, Utils.pegaFloat("1.5"), 0);
        assertEquals(0, Utils.pegaFloat("x"), 0);
        // pegaValorInt reads the word at an index: index 1 is trimmed to 7, blank index 2 gives 0,
        // and index 3, past the end, gives 0 instead of throwing.
        String[] palavras = {"3", " 7 ", " "};
        assertEquals(7, Utils.pegaValorInt(1, palavras));
        assertEquals(0, Utils.pegaValorInt(2, palavras));
        assertEquals(0, Utils.pegaValorInt(3, palavras));
        // CRLF breaks become \n, and the last line gains one.
        assertEquals("a\nb\n", Utils.inputStreamToString(new ByteArrayInputStream("a\r\nb".getBytes())));
    }

    @Test
    public void datasETextos() {
        // Parses day/month/full year with hours and minutes and formats with a two-digit year;
        // dashes instead of slashes give null.
        assertEquals("25/12/26 18:30", Utils.formataData(Utils.pegaDate("25/12/2026 18:30")));
        assertNull(Utils.pegaDate("25-12-2026"));
        assertEquals("", Utils.formataData(null));
        SystemClock.setCurrentTimeMillis(1_700_000_000_123L);
        // 1 700 000 000 123 ms dropped to whole seconds loses the 123 ms.
        assertEquals(1_700_000_000L, Utils.pegaAgora());
        assertEquals("AÇÃO", Utils.upperCase("ação"));
        assertEquals("ação", Utils.lowerCase("AÇÃO"));
    }

    @Test
    public void xmlDoPedido() {
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("subsid", "A&B");
        // A null value becomes an empty element, & is escaped, and the LinkedHashMap keeps the
        // elements in insertion order.
        attrs.put("tkn", null);
        String xml = Utils.getXml(attrs);
        assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"));
        assertTrue(xml, xml.endsWith("<pedido><subsid>A&amp;B</subsid><tkn></tkn></pedido>"));
    }

    @Test
    public void detalheDoErroHtml() {
        String erro = "x Error Type:ADODB.Connection (0x1)<br>Falha<br><font face=x>";
        // The detail is the text between the first and second <br> after the error marker, added
        // as ". (Falha)". With the leading text removed, or with no marker, only the base message
        // comes back.
        assertEquals("Erro. (Falha)", Utils.pegaMsgErroBundle("Erro", erro));
        assertEquals("Erro", Utils.pegaMsgErroBundle("Erro", erro.substring(2)));
        assertEquals("Erro", Utils.pegaMsgErroBundle("Erro", "sem detalhe"));
    }

    @Test
    public void conversaoDeBytes() {
        assertEquals(255, Utils.byteToUnsigned((byte) -1));
        assertEquals(128, Utils.byteToUnsigned((byte) -128));
        assertEquals(5, Utils.byteToUnsigned((byte) 5));
        // 200 wraps to 200 - 256 = -56, and 256 keeps only its low byte, 0.
        assertEquals(-56, Utils.unsignedToByte(200));
        assertEquals(5, Utils.unsignedToByte(5));
        assertEquals(0, Utils.unsignedToByte(256));
    }

    @Test
    public void carregandoSoNaTomadaOuUsb() {
        Context contexto = RuntimeEnvironment.getApplication();
        int[] ligacoes = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.BATTERY_PLUGGED_WIRELESS};
        for (int ligacao : ligacoes) {
            contexto.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, ligacao));
            // AC and USB count as charging; wireless does not.
            assertEquals(ligacao != BatteryManager.BATTERY_PLUGGED_WIRELESS, Utils.isPhoneCharging(contexto));
        }
    }

    @Test
    public void fonteDoBotao() {
        Button botao = new Button(RuntimeEnvironment.getApplication());
        // Text size 20 is in dp, so the pixel size is 20 times the density; the width is always
        // 220, and disabled text turns black.
        Utils.setFont(botao, android.R.drawable.btn_default, Color.RED, 20);
        assertEquals(Typeface.BOLD, botao.getTypeface().getStyle());
        assertEquals(220, botao.getLayoutParams().width);
        assertEquals(Color.RED, botao.getCurrentTextColor());
        botao.setEnabled(false);
        assertEquals(Color.BLACK, botao.getCurrentTextColor());
        assertEquals(20 * botao.getResources().getDisplayMetrics().density, botao.getTextSize(), 0.01);
        assertFalse(botao.getBackground() == null);
    }
}
