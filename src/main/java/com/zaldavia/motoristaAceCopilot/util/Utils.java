/*
 * Static helpers used across the app, sharing no state. They cover lenient parsing that turns bad
 * input into 0, null or "", pt-BR date and case formatting, and battery plug state. They also
 * style buttons, extract error text, build request XML and convert bytes. Each date call creates
 * its own SimpleDateFormat and Locale.
 */
package com.zaldavia.motoristaAceCopilot.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class Utils {

    public static final String STR_DATEHM_FMT = "dd/MM/yy HH:mm";

    /**
     * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n". The reader, and the stream with it, is closed even when reading fails.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder resultado = new StringBuilder();
        String linha;

        try {
            while((linha = br.readLine()) != null) {
                resultado.append(linha + "\n");
            }
        } finally {
            br.close();
        }
        return resultado.toString();
    }

    /**
     * Expects a four-digit year, unlike STR_DATEHM_FMT; text that does not parse is logged and
     * null is returned.
     */
    public static Date pegaDate(String dataTexto) {
        try {
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm", getLocale());
            return formato.parse(dataTexto);
        } catch (Exception ignored) {
            Log.e("IDAparelhoXML", ignored.getMessage());
        }

        return null;
    }

    /**
     * Null or non-numeric input, such as "12a", returns 0, which callers cannot tell from a real
     * 0.
     */
    public static int pegaInt(String valor) {
        try {
            return Integer.parseInt(valor);
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static float pegaFloat(String valor) {
        try {
            return Float.parseFloat(valor);
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static Locale getLocale() {
        return new Locale("pt","BR");
    }

    public static String formataData(Date data) {
        if (data == null) {
            return "";
        }

        SimpleDateFormat formatoDataHora = new SimpleDateFormat(STR_DATEHM_FMT, getLocale());
        return formatoDataHora.format(data);
    }

    public static String upperCase(String texto) {
        return texto.toUpperCase(getLocale());
    }

    public static String lowerCase(String texto) {
        return texto.toLowerCase(getLocale());
    }

    public static long pegaAgora() {
        Time now = new Time();
        now.setToNow();
        // Whole seconds since the epoch: the millisecond count is divided by 1000 and the
        // remainder dropped.
        return now.toMillis(true) / Consts.UM_SEGUNDO;
    }

    public static boolean isPhoneCharging(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing and just returns the last sticky
        // battery broadcast.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Any other plugged value, including -1 when the extra is absent, counts as not charging.
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    public static int pegaValorInt(int i, String[] palavras) {
        int valor = 0;

        try {
            // An index beyond the array or a non-numeric word lands in the catch and leaves 0, and
            // blank words also give 0.
            if (palavras.length >= i) {
                String str = palavras[i].trim();
                if (!str.equals("")) {
                    valor = Integer.parseInt(str);
                }
            }
        } catch (Exception ignored) {
        }

        return valor;
    }

    public static void setFont(Button botao, int imagem, int corPadrao, int tam) {
        if (botao != null) {
            botao.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tam);
            botao.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            // ColorStateList uses the first state set that matches, so enabled text takes
            // corPadrao and disabled text is black.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled}, // enabled
                    new int[] {-android.R.attr.state_enabled}, // disabled
            };

            int[] colors = new int[] {
                    corPadrao,
                    Color.BLACK
            };

            botao.setTextColor(new ColorStateList(states, colors));

            ViewGroup.LayoutParams params = botao.getLayoutParams();
            // Existing layout params are kept, and only a button without any gets a 220 by 220
            // pixel size.
            botao.setLayoutParams((params == null) ? new ViewGroup.LayoutParams(220,220) : params);

            botao.setBackgroundResource(imagem);
        }
    }

    public static String pegaMsgErroBundle(String msgOriginal, String erro) {
        String msg = msgOriginal;

        // For erro "xError Type: ...<br>Detail<br><font...", the text between the first "<br>"
        // found 20 or more characters past the marker and "<br><font" is appended, giving
        // msgOriginal + ". (Detail)". Without "<br><font", the cut ends up to 200 characters after
        // that "<br>".
        int i = erro.indexOf("Error Type:");
        if (i > 0) {
            int j = i + 20;
            i = erro.indexOf("<br>", j);
            int k = erro.indexOf("<br><font");
            k = (k > 0) ? k : Math.min(i + 200, erro.length());

            if (i > 0) {
                i += 4;
                if (k > i) {
                    msg +=  ". (" + erro.substring(i, k) + ")";
                }
            }
        }
        return msg;
    }

    public static String getXml(Map<String, String> mapParams) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "pedido");

            // Each entry becomes a child element of "pedido" in the map's iteration order, and a
            // null value becomes an empty element. Serializer errors are rethrown as
            // RuntimeException.
            for (String key : mapParams.keySet()) {
                String valor = (mapParams.containsKey(key) && mapParams.get(key) != null) ? mapParams.get(key) : "";
                serializer.startTag("", key);
                serializer.text(valor);
                serializer.endTag("", key);
            }

            serializer.endTag("", "pedido");
            serializer.endDocument();

            return writer.toString();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a signed byte to 0..255, so -16 becomes 240.
     */
    public static int byteToUnsigned(byte codigo) {
        int bcu = codigo;
        if (bcu < 0) {
            bcu += 256;
        }
        return bcu;
    }

    public static String pegaStr(String valor) {
        return (valor == null) ? "" : valor;
    }

    /**
     * Reverses byteToUnsigned for 0..255, so 240 gives -16, while any value of 256 or more gives
     * 0.
     */
    public static byte unsignedToByte(int bcu) {
        byte codigo = 0;

        if (bcu < 256) {
            codigo = (byte) bcu;
            if (bcu >= 128) {
                codigo = (byte) (bcu - 256);
            }
        }
        return codigo;
    }
}
