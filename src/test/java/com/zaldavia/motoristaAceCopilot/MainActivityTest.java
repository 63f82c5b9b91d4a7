/*
 * Exercises MainActivity end to end against a ServidorAce started before each test on a free local
 * port, with the ace.srv and ace.sms system properties pointing the app's server list and SMS
 * gateway at it and cleared afterwards. Each test starts the app with Iniciar.inicia and a fixed
 * device ID, sets texts and clicks views directly, waits with Iniciar.espera, then checks the
 * visible panel, labels, toasts, dialogs, the URL the web view loaded and the saved preferences.
 * Ports from portaFechada have nothing listening, so a server at them can't be reached. The stub's
 * saida list holds every SMS sent, and ultimoCodigo reads the code from it.
 */
package com.zaldavia.motoristaAceCopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorAce;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The screens show this ID upper-cased, and registra sends it upper-cased as subsid, because
     * the stub keys registered devices by that exact string.
     */
    private static final String ID = "a1b2c3d4e5f60718";
    /**
     * Warning text expected whenever no listed server answers.
     */
    private static final String SEM_REDE = "Por favor verifique se o celular está conectado à internet e tente novamente.";

    private ServidorAce servidor;

    @Before
    public void iniciaServidor() throws Exception {
        // Port 0 takes a free port; 4321 is the stub's master code; the empty message means no
        // service notice; and the empty panel address makes the stub report its own host and port.
        servidor = new ServidorAce(0, 4321, "", "");
        aponta(servidor);
    }

    @After
    public void paraServidor() {
        servidor.para();
        // Clearing both properties keeps one test's addresses out of the next.
        System.clearProperty("ace.srv");
        System.clearProperty("ace.sms");
    }

    private static void aponta(ServidorAce s) {
        System.setProperty("ace.srv", "127.0.0.1:" + s.getPorta());
        System.setProperty("ace.sms", "http://127.0.0.1:" + s.getPorta() + "/v1/send");
    }

    private static int portaFechada() throws Exception {
        // Binds a free port and closes it at once, so the number returned is very likely to have
        // nothing listening and connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private void registra(String matricula) throws Exception {
        // Registers this device for the driver with this matrícula in company 10 by posting
        // straight to the stub's CriaNovoTokenMot page, bypassing the app's form, so the next
        // start finds a device record. The reply is not read.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + servidor.getPorta()
                + "/Prototipo/ACE/CriaNovoTokenMot.asp")).POST(HttpRequest.BodyPublishers.ofString(
                "<pedido><subsid>" + ID.toUpperCase() + "</subsid><emp>10</emp><mat>" + matricula + "</mat></pedido>"))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visivel(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void clica(Activity a, int id) {
        // Every click waits for the app's server calls to end, so the checks that follow see their
        // outcome.
        a.findViewById(id).performClick();
        Iniciar.espera();
    }

    private static String painel(Activity a) {
        // The panel is the web view, and its last loaded URL shows what the app opened.
        return shadowOf((WebView) a.findViewById(R.id.webTeste)).getLastLoadedUrl();
    }

    private static void responde(int botao) {
        // Clicks a button of the latest dialog; it fails if no dialog was shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        Iniciar.espera();
    }

    /** Fills the form with a driver of company 10 and confirms it. */
    private static MainActivity preencheForm(String matricula, String telefone) {
        MainActivity app = Iniciar.inicia(ID);
        ((TextView) app.findViewById(R.id.txtEmpresa)).setText("10");
        ((TextView) app.findViewById(R.id.txtMatricula)).setText(matricula);
        ((TextView) app.findViewById(R.id.txtTelefone)).setText(telefone);
        clica(app, R.id.btnConfirmar);
        return app;
    }

    /** Runs the drawer's slide, which Robolectric draws no frames for. */
    private static void desliza(DrawerLayout gaveta) {
        // Fifty steps of 20 ms advance the clock one second in all, and computeScroll after each
        // step moves the slide forward.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            gaveta.computeScroll();
        }
    }

    private String ultimoCodigo() {
        // Each saida entry reads "number: text", and the code is the first run of digits in
        // parentheses, so a text holding "(1234)" gives "1234".
        Matcher m = Pattern.compile("\\((\\d+)\\)").matcher(servidor.saida.get(servidor.saida.size() - 1));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void inicioMostraAvisoComIdEVersao() throws Exception {
        // Only a port with nothing listening is listed, so startup gets no answer and shows the
        // warning panel.
        System.setProperty("ace.srv", "127.0.0.1:" + portaFechada());
        MainActivity app = Iniciar.inicia(ID);
        assertTrue(visivel(app, R.id.lnlAviso));
        assertFalse(visivel(app, R.id.lnlCadastro) || visivel(app, R.id.lnlTela) || visivel(app, R.id.lnlSMS));
        assertEquals(SEM_REDE, texto(app, R.id.lblAviso));
        // Each panel has its own ID and version labels, and all are filled even though only the
        // warning panel shows.
        for (int id : new int[] {R.id.lblID, R.id.lblIDAVS, R.id.lblIDSMS}) {
            assertEquals("ID:A1B2C3D4E5F60718", texto(app, id));
        }
        for (int id : new int[] {R.id.lblVersao, R.id.lblVersaoAVS, R.id.lblVersaoSMS}) {
            assertEquals("V.1.03a14", texto(app, id));
        }
    }

    @Test
    public void cadastroComCodigoSMSAbreOPainel() {
        MainActivity app = preencheForm("1001", "11987654321");
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming asks the stub's PegaNomeMot for the driver, and the dialog's message ends
        // with the name from that driver's row in motoristas.csv.
        assertTrue(shadowOf(dialogo).getMessage().toString().endsWith("\nJoão da Silva"));

        // The positive answer sends the SMS and carries the phone number over to the SMS panel.
        responde(AlertDialog.BUTTON_POSITIVE);
        assertTrue(visivel(app, R.id.lnlSMS));
        assertFalse(visivel(app, R.id.lnlCadastro));
        assertEquals("11987654321", texto(app, R.id.txtTelefoneSMS).replaceAll("[^0-9]", ""));
        assertEquals("SMS enviado.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ultimoCodigo().length());

        ((TextView) app.findViewById(R.id.txtCodigoSMS)).setText(ultimoCodigo());
        clica(app, R.id.btnConfirmarSMS);
        assertTrue(visivel(app, R.id.lnlTela));
        // The URL carries fixed segments, the device ID as sid and the matrícula as smm, followed
        // by the token after tke.
        assertTrue(painel(app), painel(app).startsWith("http://127.0.0.1:" + servidor.getPorta()
                + "/#/phone/app-motorista/vap:103114/tkn:veracepadrao/sid:A1B2C3D4E5F60718/smm:1001/tke:"));
        android.content.SharedPreferences prefs = app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        assertEquals("10", prefs.getString("IDE", ""));
        assertEquals("1001", prefs.getString("MAT", ""));
        // SRVL holds the panel address the stub reported, its own host and port, since it was
        // built with an empty panel address.
        assertEquals("127.0.0.1:" + servidor.getPorta(), prefs.getString("SRVL", ""));
        // The stub makes each token with UUID.randomUUID().toString(), which is always 36
        // characters: 32 hex digits and 4 hyphens.
        assertEquals(36, prefs.getString("Token", "").length());
    }

    @Test
    public void consultaMostraCadaResposta() throws Exception {
        // registra replaces the device's record with another driver, and each inicia starts a
        // fresh activity that looks the device up. The stub returns that driver's nivel and status
        // columns, and the app shows a training notice, an error notice, or for 1002 the panel
        // with smf and level 1 saved as NIV.
        registra("1003");
        assertEquals("O acesso ao aplicativo será liberado após seu treinamento.", texto(Iniciar.inicia(ID), R.id.lblAviso));
        registra("1004");
        assertEquals("O aparelho se encontra com erro no cadastrado.", texto(Iniciar.inicia(ID), R.id.lblAviso));
        registra("1002");
        MainActivity app = Iniciar.inicia(ID);
        assertTrue(painel(app).contains("/smf:1002/"));
        assertEquals("1", app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).getString("NIV", ""));

        // A second stub with no registered devices and a service message; the app shows that
        // message on the warning panel.
        ServidorAce emManutencao = new ServidorAce(0, 0, "Sistema em manutenção.", "");
        try {
            aponta(emManutencao);
            app = Iniciar.inicia(ID);
            assertTrue(visivel(app, R.id.lnlAviso));
            assertEquals("Sistema em manutenção.", texto(app, R.id.lblAviso));
        } finally {
            // Stopped in finally so a failing assertion doesn't leave it holding its port.
            emManutencao.para();
        }
    }

    @Test
    public void falhaPassaAoProximoServidorEAtualizarTentaDeNovo() throws Exception {
        int fechada = portaFechada();
        // The server list is comma-separated and tried in order: the first address refuses the
        // connection, and the second answers and leads to the registration form.
        System.setProperty("ace.srv", "127.0.0.1:" + fechada + ",127.0.0.1:" + servidor.getPorta());
        assertTrue(visivel(Iniciar.inicia(ID), R.id.lnlCadastro));

        System.setProperty("ace.srv", "127.0.0.1:" + fechada);
        MainActivity app = Iniciar.inicia(ID);
        assertEquals(SEM_REDE, texto(app, R.id.lblAviso));
        // The new stub binds the port that was closed, so Atualizar retries that same address and
        // now reaches the form.
        ServidorAce depois = new ServidorAce(fechada, 0, "", "");
        try {
            clica(app, R.id.btnAtualizarAVS);
            assertTrue(visivel(app, R.id.lnlCadastro));
        } finally {
            depois.para();
        }
    }

    @Test
    public void semServidorAbreOPainelSalvo() throws Exception {
        // A token, company, panel address, matrícula and level saved as a completed registration
        // leaves them; with no server reachable, startup opens the panel from these.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit()
                .putString("Token", "t").putString("IDE", "10").putString("SRVL", "painel.local")
                .putString("MAT", "1002").putString("NIV", "1").commit();
        System.setProperty("ace.srv", "127.0.0.1:" + portaFechada());
        MainActivity app = Iniciar.inicia(ID);
        assertTrue(visivel(app, R.id.lnlTela));
        // The stored SRVL value becomes the URL's host.
        assertTrue(painel(app).startsWith("http://painel.local/#/phone/app-motorista/vap:103114/"));
        assertTrue(painel(app).contains("/smf:1002/"));
    }

    @Test
    public void formularioRecusaCamposVaziosTelefoneCurtoEMotoristaDesconhecido() {
        // Each preencheForm starts a fresh activity; an empty matrícula, a 3-digit phone and the
        // unknown matrícula 9999 each end in a toast instead of the name dialog.
        MainActivity app = preencheForm("", "11987654321");
        assertEquals("Preencha empresa, matrícula e número de telefone.", ShadowToast.getTextOfLatestToast());
        app = preencheForm("1001", "119");
        assertEquals("Telefone com formato inválido.", ShadowToast.getTextOfLatestToast());
        app = preencheForm("9999", "11987654321");
        assertEquals("Motorista não encontrado nesta empresa.", ShadowToast.getTextOfLatestToast());

        app = preencheForm("1001", "11987654321");
        // Declining the name dialog keeps the form and sends no SMS, so the stub's outbox stays
        // empty.
        responde(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(visivel(app, R.id.lnlCadastro));
        assertFalse(visivel(app, R.id.lnlSMS));
        assertTrue(servidor.saida.isEmpty());
    }

    @Test
    public void codigoSMSVazioErradoAnuladoRecusadoEMestre() {
        MainActivity app = preencheForm("1001", "11987654321");
        responde(AlertDialog.BUTTON_POSITIVE);
        TextView codigo = app.findViewById(R.id.txtCodigoSMS);
        clica(app, R.id.btnConfirmarSMS);
        assertEquals("Preencha o código SMS.", ShadowToast.getTextOfLatestToast());
        // Picks a code other than the one sent: 1000, or 1001 if 1000 was the code sent.
        codigo.setText(ultimoCodigo().equals("1000") ? "1001" : "1000");
        clica(app, R.id.btnConfirmarSMS);
        assertEquals("Código SMS inválido.", ShadowToast.getTextOfLatestToast());

        codigo.setText(ultimoCodigo());
        ((TextView) app.findViewById(R.id.txtTelefoneSMS)).setText("11912345678");
        // The code is right but the phone now differs from the number it was sent to, and the app
        // refuses it.
        clica(app, R.id.btnConfirmarSMS);
        assertEquals("Código SMS inválido.", ShadowToast.getTextOfLatestToast());

        ((TextView) app.findViewById(R.id.txtMatricula)).setText("9999");
        codigo.setText("4321");
        // 4321 is the stub's master code; with the unknown matrícula even it fails, with the
        // driver lookup message, and the SMS panel stays.
        clica(app, R.id.btnConfirmarSMS);
        assertEquals("Motorista não encontrado nesta empresa.", ShadowToast.getTextOfLatestToast());
        assertTrue(visivel(app, R.id.lnlSMS));

        ((TextView) app.findViewById(R.id.txtMatricula)).setText("1001");
        // With a known matrícula again, the master code is accepted and the panel opens for 1001.
        clica(app, R.id.btnConfirmarSMS);
        assertTrue(painel(app).contains("/smm:1001/"));
    }

    @Test
    public void reenviarSMSTravaPor30SegundosEMostraErroDoGateway() {
        MainActivity app = preencheForm("1001", "11987654321");
        responde(AlertDialog.BUTTON_POSITIVE);
        TextView telefone = app.findViewById(R.id.txtTelefoneSMS);
        TextView reenviar = app.findViewById(R.id.btnReenviarSMS);
        telefone.setText("");
        // Resending checks the phone as the form does: empty first, then only 3 digits.
        clica(app, R.id.btnReenviarSMS);
        assertEquals("Preencha o número de telefone.", ShadowToast.getTextOfLatestToast());
        telefone.setText("119");
        clica(app, R.id.btnReenviarSMS);
        assertEquals("Telefone com formato inválido.", ShadowToast.getTextOfLatestToast());

        telefone.setText("11912345678");
        clica(app, R.id.btnReenviarSMS);
        assertEquals("SMS enviado.", ShadowToast.getTextOfLatestToast());
        // Two SMS so far: the first from confirming the form, the second from this resend to the
        // new number.
        assertEquals(2, servidor.saida.size());
        assertTrue(servidor.saida.get(1).startsWith("11912345678: "));
        // Resend stays disabled for 30 seconds. After 10 seconds the label counts down and shows
        // 19 or 20 depending on how the ticks line up; after 31 seconds in all it is enabled and
        // plain again.
        assertFalse(reenviar.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(reenviar.getText().toString().matches("Reenviar SMS \\((19|20)\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(reenviar.isEnabled());
        assertEquals("Reenviar SMS", reenviar.getText().toString());

        // The app accepts this text and sends it, but the stub's gateway accepts only 10 to 13
        // digits and refuses it, so the toast reports the gateway error.
        telefone.setText("(11) 9-1-2-3");
        clica(app, R.id.btnReenviarSMS);
        assertEquals("Erro ao enviar código SMS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sobreMostraTituloVersaoEIdEFecha() {
        MainActivity app = Iniciar.inicia(ID);
        DrawerLayout gaveta = app.findViewById(R.id.drawer_layout);
        // Opened without animation; choosing About starts closing it, and desliza runs that slide
        // to its end.
        gaveta.openDrawer(GravityCompat.START, false);
        app.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
        desliza(gaveta);
        assertFalse(gaveta.isDrawerOpen(GravityCompat.START));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());

        // Built from the intent the app started, as Iniciar does.
        About sobre = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals("ACE Copilot Motorista (Ver.1.03a14)", texto(sobre, R.id.txtAboutVersion));
        assertEquals("Identificacao: A1B2C3D4E5F60718", texto(sobre, R.id.txtAboutMacAdd));
        // Closing About finishes only About, not MainActivity.
        sobre.findViewById(R.id.btnAboutFechar).performClick();
        assertTrue(sobre.isFinishing());
        assertFalse(app.isFinishing());
    }

    @Test
    public void voltarFechaAGavetaAberta() {
        MainActivity app = Iniciar.inicia(ID);
        DrawerLayout gaveta = app.findViewById(R.id.drawer_layout);
        gaveta.openDrawer(GravityCompat.START, false);
        // Back with the drawer open closes the drawer instead of finishing the app.
        app.onBackPressed();
        desliza(gaveta);
        assertFalse(gaveta.isDrawerOpen(GravityCompat.START));
        assertFalse(app.isFinishing());
    }

    @Test
    public void sairDeCadaTelaTerminaOApp() {
        for (int id : new int[] {R.id.btnSair, R.id.btnSairAVS, R.id.btnSairSMS}) {
            // A fresh activity for each button, because each click finishes the activity it is on.
            MainActivity app = Iniciar.inicia(ID);
            app.findViewById(id).performClick();
            assertTrue(app.isFinishing());
        }
    }

    @Test
    public void menuDeAjustesSoEAceito() {
        MainActivity app = Iniciar.inicia(ID);
        // The settings item is consumed without finishing the app or starting an activity.
        assertTrue(app.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertFalse(app.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void painelAbreLinksNoWebViewERegistraErros() {
        MainActivity app = Iniciar.inicia(ID);
        WebView web = app.findViewById(R.id.webTeste);
        // myWebClient is an inner class, so it needs the activity as its outer instance.
        MainActivity.myWebClient cliente = app.new myWebClient();
        // Returning true means the client handled the link itself by loading it in the same web
        // view.
        assertTrue(cliente.shouldOverrideUrlLoading(web, "http://painel.local/#/outra"));
        assertEquals("http://painel.local/#/outra", shadowOf(web).getLastLoadedUrl());
        // The error code, here -2, is logged under the WEB_VIEW_TEST tag.
        cliente.onReceivedError(web, -2, "sem rede", "http://painel.local/");
        assertNotNull(ShadowLog.getLogsForTag("WEB_VIEW_TEST").stream()
                .filter(l -> l.msg.equals("error code:-2")).findFirst().orElse(null));
    }
}
