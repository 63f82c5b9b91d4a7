/*
 * Runs the driver app's start screen. It identifies the device, asks a backend over HTTP POST what
 * state that device is in, and then shows one of four panels: registration, SMS code entry,
 * notice, or an embedded web page. Network calls run on worker threads in sendXMLURL and sendSMS,
 * which pass the raw response text to one of four main-thread Handlers; each handler parses it and
 * picks the next step. A new device goes through pegaIDAparelho, pegaNomeMotorista, the name
 * confirmation dialog, enviaCodigoSMS, the code check, criaNovoToken and pegaIDAparelho again,
 * which then opens the web page. The server index, error count, token and confirmation code are
 * fields shared by the UI callbacks and these handlers, and the last good lookup is cached in
 * Prefs for reuse when every server fails.
 */
package com.zaldavia.motoristaAceCopilot;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zaldavia.motoristaAceCopilot.model.IDAparelho;
import com.zaldavia.motoristaAceCopilot.model.Prefs;
import com.zaldavia.motoristaAceCopilot.model.Resposta;
import com.zaldavia.motoristaAceCopilot.repository.xml.IDAparelhoXMLHandler;
import com.zaldavia.motoristaAceCopilot.repository.xml.RespostaXMLHandler;
import com.zaldavia.motoristaAceCopilot.util.Consts;
import com.zaldavia.motoristaAceCopilot.util.Utils;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used by the response handlers; the parsing, cookie and web client methods log under
     * their own tags.
     */
    public static final String LOGTAG = "ACECopilot";

    /**
     * Device IDs that replace the real one when debug is on; onCreate picks between them by
     * debugAdm.
     */
    private static final String SUBSID_DEBUG = "TWWCMOT2";
    private static final String SUBSID_DEBUG_ADM = "08CF2FF941BB4464";
    /**
     * Page name for the device lookup; sendXMLURL turns it into /Prototipo/ACE/<page>.asp on the
     * current server.
     */
    private static final String PAG_PEGAID = "PegaIDAparelhoMot";

    /**
     * The four panels; the lookup handler hides all of them first, so at most one is visible after
     * each response.
     */
    private LinearLayout lnlCadastro;
    private LinearLayout lnlTela;
    private LinearLayout lnlAviso;
    private LinearLayout lnlSMS;

    private TextView lblAviso;
    private TextView lblSMS;
    private TextView lblID;
    private TextView lblIDAVS;
    private TextView lblIDSMS;
    private TextView lblVersao;
    private TextView lblVersaoAVS;
    private TextView lblVersaoSMS;

    private Button btnAtualizar;

    private EditText txtEmpresa;
    private EditText txtMatricula;
    private EditText txtTelefone;
    private EditText txtTelefoneSMS;
    private EditText txtCodigoSMS;

    /**
     * Both flags start false, and debugAdm takes debug's value when the instance is built.
     */
    private Boolean debug = false;
    private Boolean debugAdm = debug;

    /**
     * Created in onCreate on the main thread, so each runs its callback there; the worker threads
     * post the response text to them under the key RESPONSE.
     */
    private static Handler handlerCriaNovoToken;
    private static Handler handlerPegaIDAparelho;
    private static Handler handlerEnviaCodigoSMS;
    private static Handler handlerPegaNomeMotorista;

    /**
     * Set in onCreate to the most recently created activity and returned by getMainApp.
     */
    private static MainActivity mainApp;
    private Prefs prefs;
    private IDAparelho idAparelho = null;
    /**
     * Device identifier sent with every backend request and shown on the ID labels; setSubsid
     * stores it upper-cased.
     */
    private String subsid;
    /**
     * Session token; it is cleared at the start of each lookup response and reloaded from Prefs
     * when all servers fail.
     */
    private String token;
    /**
     * True when the returned or cached nivel is above zero; it selects tip 2 instead of 1 in
     * requests and smf instead of smm in the page URL.
     */
    private boolean appFiscal = false;
    /**
     * Last code texted by enviaCodigoSMS; 0 means no valid code, and any edit to the SMS phone
     * field resets it to 0.
     */
    private long codConfirmacao = 0;
    /**
     * Bypass code from the lookup response; it is accepted only when positive.
     */
    private int senhaMaster = 0;

    private int idEmpresa;

    private String versionName;
    private int versionCode;

    /**
     * Consecutive failed lookups since the last success or Atualizar press; it is compared with
     * the number of servers to decide when to stop retrying.
     */
    private int contError = 0;
    /**
     * Index into arrSrvURL for the next request; trocaServidor advances and wraps it when a
     * request throws.
     */
    private int indSrv = 0;
    // ace.srv: host[:port] entries separated by commas, in failover order
    private String[] arrSrvURL = (System.getProperty("ace.srv") != null) ? System.getProperty("ace.srv").split(",") : new String[] {
            "www.mainhost.example",       // www
            "wwa.mainhost.example",       // A
            "wwb.mainhost.example"        // B
    };

    /**
     * Binds views and button handlers, creates the four response handlers, derives the device ID
     * and starts the first lookup. The handlers must exist before pegaIDAparelho runs, because
     * sendXMLURL reads the handler at call time and drops the response when it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainApp = this;

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        lnlCadastro = ((LinearLayout) findViewById(R.id.lnlCadastro));
        lnlTela = ((LinearLayout) findViewById(R.id.lnlTela));
        lnlAviso = ((LinearLayout) findViewById(R.id.lnlAviso));
        lnlSMS = ((LinearLayout) findViewById(R.id.lnlSMS));

        lblAviso = ((TextView) findViewById(R.id.lblAviso));
        lblAviso.setText("Carregando...");

        lblSMS = ((TextView) findViewById(R.id.lblSMS));
        lblSMS.setText("Confirmação do código");

        lblID = ((TextView) findViewById(R.id.lblID));
        lblIDAVS = ((TextView) findViewById(R.id.lblIDAVS));
        lblIDSMS = ((TextView) findViewById(R.id.lblIDSMS));

        lblVersao = ((TextView) findViewById(R.id.lblVersao));
        lblVersaoAVS = ((TextView) findViewById(R.id.lblVersaoAVS));
        lblVersaoSMS = ((TextView) findViewById(R.id.lblVersaoSMS));

        txtEmpresa = (EditText) findViewById(R.id.txtEmpresa);
        txtMatricula = (EditText) findViewById(R.id.txtMatricula);
        txtCodigoSMS = (EditText) findViewById(R.id.txtCodigoSMS);

        txtTelefone = ((EditText) findViewById(R.id.txtTelefone));
        // The formatting watcher inserts separators as the user types, so the length checks below
        // count those characters as well.
        txtTelefone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        txtTelefoneSMS = ((EditText) findViewById(R.id.txtTelefoneSMS));
        txtTelefoneSMS.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtTelefoneSMS.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Editing the SMS phone invalidates the code already sent, so the user has to
                // request a new one.
                codConfirmacao = 0;
            }
        });

        prefs = new Prefs(this);
        // Values cached from the last successful lookup; the token is sent along with the first
        // lookup.
        token = prefs.getValue("Token", "");
        idEmpresa = Utils.pegaInt(prefs.getValue("IDE", ""));

        Button btnConfirmar = (Button) findViewById(R.id.btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String empresa = txtEmpresa.getText().toString();
                String matricula = txtMatricula.getText().toString();
                String telefone = txtTelefone.getText().toString();

                // All three fields must be non-empty and the phone text must have at least 10
                // characters, separators included; a 9-character entry is rejected before any
                // request is made.
                if (!empresa.equals("") && !matricula.equals("") && !telefone.equals("")) {
                    if (!(telefone.length()<10)) {
                        pegaNomeMotorista(matricula, empresa);
                    } else {
                        mostrarAviso("Telefone com formato inválido.");
                    }
                } else {
                    mostrarAviso("Preencha empresa, matrícula e número de telefone.");
                }
            }
        });

        Button btnConfirmarSMS = (Button) findViewById(R.id.btnConfirmarSMS);
        btnConfirmarSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String codigo = txtCodigoSMS.getText().toString();
                if (codigo.equals("")) {
                    mostrarAviso("Preencha o código SMS.");
                } else {
                    int icodigo = Utils.pegaInt(codigo);
                    String empresa = txtEmpresa.getText().toString();
                    String matricula = txtMatricula.getText().toString();
                    String telefone = txtTelefoneSMS.getText().toString();

                    // The master code is checked first and only when positive. Otherwise the typed
                    // number must equal the last texted code, which is non-zero only after a send
                    // and before the phone is edited. For example, texted 4821 and typed 4821
                    // leads to token creation.
                    if ((senhaMaster > 0) && (icodigo == senhaMaster)) {
                        criaNovoToken(matricula, telefone, empresa);
                    } else if ((codConfirmacao != 0) && (icodigo == codConfirmacao)) {
                        criaNovoToken(matricula, telefone, empresa);
                    } else {
                        mostrarAviso("Código SMS inválido.");
                    }
                }
            }
        });

        // Restarts failover from the first server with a fresh error count.
        btnAtualizar = (Button) findViewById(R.id.btnAtualizarAVS);
        btnAtualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contError = 0;
                indSrv = 0;
                lblAviso.setText("Carregando...");
                pegaIDAparelho();
            }
        });

        Button btnSair = (Button) findViewById(R.id.btnSair);
        btnSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSairAVS = (Button) findViewById(R.id.btnSairAVS);
        btnSairAVS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSairSMS = (Button) findViewById(R.id.btnSairSMS);
        btnSairSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button btnReenviarSMS = (Button) findViewById(R.id.btnReenviarSMS);
        btnReenviarSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String telefone = txtTelefoneSMS.getText().toString();
                if (telefone.equals("")) {
                    mostrarAviso("Preencha o número de telefone.");
                } else {
                    if (!(telefone.length()<10)) {
                        enviaCodigoSMS(telefone);

                        // trava o botão e dispara contador para reabilitar
                        btnReenviarSMS.setEnabled(false);

                        // Re-enables the button after 30000 ms; on each tick the label shows the
                        // remaining milliseconds divided by the tick length.
                        new CountDownTimer(30000, Consts.UM_SEGUNDO) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                btnReenviarSMS.setText("Reenviar SMS (" + millisUntilFinished / Consts.UM_SEGUNDO + ")");
                            }

                            @Override
                            public void onFinish() {
                                btnReenviarSMS.setEnabled(true);
                                btnReenviarSMS.setText("Reenviar SMS");
                            }
                        }.start();
                    } else {
                        mostrarAviso("Telefone com formato inválido.");
                    }
                }
            }
        });

        // Picks the screen from a device lookup response. A null parse result counts as a failure;
        // this covers bad XML and the exception text posted on a network error. With three
        // servers, the first and second failures retry the lookup. The third falls back to the
        // cached Prefs values: it opens the page if company, server and matricula are all cached,
        // and otherwise asks the user to check the connection.
        handlerPegaIDAparelho = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {

                    String resultado = msg.getData().getString("RESPONSE");
                    IDAparelho idapr = parseIDAparelhoXML(resultado);

                    String mensagem = "";

                    // Clears the token and hides every panel so that only the branch below decides
                    // what is shown.
                    token = "";
                    lnlCadastro.setVisibility(View.GONE);
                    lnlTela.setVisibility(View.GONE);
                    lnlAviso.setVisibility(View.GONE);
                    lnlSMS.setVisibility(View.GONE);

                    if (idapr == null) {
                        // problema na chamada
                        contError += 1;
                        if (contError < arrSrvURL.length) {
                            pegaIDAparelho();
                            // Shows the first three characters of the host at the current index,
                            // which the retry just started uses.
                            mensagem = "Carregando (" + arrSrvURL[indSrv].substring(0,3) + ")";
                        } else {
                            // verifica se tem cache de id de aparelho
                            String srvLinuxPref = "";
                            String matriculaPref = "";
                            if (prefs != null) {
                                token = prefs.getValue("Token", "");
                                idEmpresa = Utils.pegaInt(prefs.getValue("IDE", ""));
                                srvLinuxPref = prefs.getValue("SRVL", "");
                                matriculaPref = prefs.getValue("MAT", "");
                                int niv = Utils.pegaInt(prefs.getValue("NIV", ""));
                                appFiscal = (niv > 0);
                            }
                            // All three cached values are needed to build the page URL. Without
                            // them the user is asked to retry, and Atualizar is re-enabled because
                            // pegaIDAparelho disabled it.
                            if ((idEmpresa <= 0) || "".equals(srvLinuxPref) || "".equals(matriculaPref)) {
                                mensagem = "Por favor verifique se o celular está conectado à internet e tente novamente.";
                                btnAtualizar.setEnabled(true);
                            } else {
                                abreSiteLinux(idEmpresa, srvLinuxPref, matriculaPref);
                            }
                        }
                    } else {
                        contError = 0;
                        idAparelho = idapr;
                        // Kept for the SMS screen, where a positive value works as a bypass code.
                        senhaMaster = idAparelho.getSenhaMaster();

                        btnAtualizar.setEnabled(true);
                        if (idAparelho.getMsgSrv().length() > 0) {
                            // serviço indisponíbilizado
                            mensagem = idAparelho.getMsgSrv();
                        } else {
                            // serviço ok
                            if (idAparelho.getIdSubsNextel() == 0) {
                                // sem cadastro - mostra form de cadastro
                                lnlCadastro.setVisibility(View.VISIBLE);
                            } else {
                                // se não tem treinamento
                                if (idAparelho.getStsRadio() < 2) {
                                    // mensagem de erro
                                    mensagem = "O acesso ao aplicativo será liberado após seu treinamento.";
                                } else if (idAparelho.getIdUsuario() == 0) {
                                    // mensagem de erro
                                    mensagem = "O aparelho se encontra com erro no cadastrado.";
                                } else {
                                    // senão mostra site
                                    token = idAparelho.getToken();
                                    // The values persisted below, under Token, IDE, SRVL, MAT and
                                    // NIV, are the ones the all-servers-failed branch reads back.
                                    idEmpresa = idAparelho.getIdEmpresa();
                                    int niv = idAparelho.getNivel();
                                    appFiscal = (niv > 0);

                                    String matricula = idAparelho.getMatricula();
                                    // Server choice: the debug host when debug is on, else the
                                    // server's value when it is non-empty, else this default.
                                    String srvLinux = "linux.panelhost.example";
                                    if (debug) {
                                        srvLinux = "wwc.panelhost.example";
                                    } else if (!"".equals(idAparelho.getSrvLinux())) {
                                        srvLinux = idAparelho.getSrvLinux();
                                    }
                                    prefs.setValue("Token", token);
                                    prefs.setValue("IDE", String.valueOf(idEmpresa));
                                    prefs.setValue("SRVL", srvLinux);
                                    prefs.setValue("MAT", matricula);
                                    prefs.setValue("NIV", String.valueOf(niv));
                                    prefs.save();
                                    abreSiteLinux(idEmpresa, srvLinux, matricula);
                                }
                            }
                        }
                    }

                    if (mensagem != "") {
                        lnlAviso.setVisibility(View.VISIBLE);
                        lblAviso.setText(mensagem);
                    }
                } catch (Exception ex) {
                    Log.e(LOGTAG, ex.getMessage());
                }
                return true;
            }
        });

        // Status 0 with an empty message means the token was created. Repeating the lookup then
        // takes the device through the registered branch to the web page. Any other response shows
        // the server's message, and an unparsable one shows a generic error.
        handlerCriaNovoToken = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String resultado = msg.getData().getString("RESPONSE");
                Resposta resp = parseRespostaXML(resultado);
                if (resp != null) {
                    if (resp.getStatus() == 0 && resp.getMensagem().equals("")) {
                        // cadastrado com sucesso
                        pegaIDAparelho();
                    } else {
                        mostrarAviso(resp.getMensagem());
                    }
                } else {
                    mostrarAviso("Erro ao criar novo token");
                }
                return true;
            }
        });

        // Expects the bracket-stripped JSON from sendSMS. Only situacao equal to OK reports
        // success; a missing key or bad JSON ends in the error text.
        handlerEnviaCodigoSMS = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String msgResult = "Erro ao enviar código SMS";
                String resultado = msg.getData().getString("RESPONSE");
                try {
                    JSONObject json = new JSONObject(resultado);
                    String situacao = json.getString("situacao");
                    if (situacao.equals("OK")) {
                        msgResult = "SMS enviado.";
                    }
                } catch (Exception ex) {
                    Log.e(LOGTAG, ex.getMessage());
                }
                mostrarAviso(msgResult);
                return true;
            }
        });

        // On a clean response the returned name goes to the confirmation dialog; otherwise the
        // server's message or a generic error is shown.
        handlerPegaNomeMotorista = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String resultado = msg.getData().getString("RESPONSE");
                Resposta resp = parseRespostaXML(resultado);
                if (resp != null) {
                    if (resp.getStatus() == 0 && resp.getMensagem().equals("")) {
                        confirmaNomeMotorista(resp.getNmRetorno());
                    } else {
                        mostrarAviso(resp.getMensagem());
                    }
                } else {
                    mostrarAviso("Erro ao buscar nome");
                }

                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // versão 6. não é mais possivel acessar MAC Pelo app.
            // => usar o ANDROID_ID
            subsid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
            // setSubsid also writes the ID into the three ID labels, so it depends on the views
            // bound above.
            setSubsid(subsid);
        } else {
            // versão <=5
            // => pegar o MAC pelo WIFI
            subsid = prefs.getValue("MACAddress", "");
            // The MAC is read from Wi-Fi only while nothing is cached. An unavailable address is
            // stored as an empty string, so the read is tried again on the next launch.
            if (subsid.equals("")) {
                WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                subsid = (wifiInf.getMacAddress() != null ? wifiInf.getMacAddress() : "");
                prefs.setValue("MACAddress", subsid);
                prefs.save();
            }
            setSubsid(subsid);
        }

        setVersionName();

        // Debug replaces the token and device ID after they are derived, so the lookup below sends
        // the debug ID.
        if (debug) {
            token = "";
            setSubsid(debugAdm ? SUBSID_DEBUG_ADM : SUBSID_DEBUG);
        }

        // First lookup; every later screen change starts from its response handler.
        pegaIDAparelho();
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The settings item is consumed with no action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the About item starts another screen; the drawer is closed for every selection.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_about) {
            startActivity(new Intent(this.getApplication(), About.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the installed package's version name and code and shows the name on all three version
     * labels. If the package is not found, versionName becomes empty and the labels are left
     * unchanged.
     */
    public void setVersionName() {
        try {
            ComponentName comp = new ComponentName(this, this.getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;

            lblVersao.setText("V." + versionName);
            lblVersaoAVS.setText("V." + versionName);
            lblVersaoSMS.setText("V." + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
    }

    private String getVersionName() {
        return versionName;
    }

    /**
     * Appends .dbgAdm, .dbg or nothing, with debugAdm taking precedence. For example, version 2.1
     * with only debug on gives "name (Ver.2.1.dbg)".
     */
    public String getAppTitle() {
        return getResources().getString(R.string.app_name)
                + " (Ver." + getVersionName() + (debugAdm ? ".dbgAdm" : (debug ? ".dbg" : "")) +")";
    }

    public String getSubsid() {
        return subsid;
    }
    /**
     * Stores the ID upper-cased and shows it on the three ID labels, which must already be bound.
     */
    public void setSubsid(String newValue) {
        subsid = Utils.upperCase(newValue);
        lblID.setText("ID:" + subsid);
        lblIDAVS.setText("ID:" + subsid);
        lblIDSMS.setText("ID:" + subsid);
    }

    public static MainActivity getMainApp() {
        return mainApp;
    }

    public void mostrarAviso(String msg) {
        mostrarAviso(msg, Toast.LENGTH_LONG);
    }
    /**
     * Shows the toast at the top, offset 60 px down; the one-argument form uses the long duration.
     */
    public void mostrarAviso(String msg, int tipo) {
        Toast toast = Toast.makeText(getBaseContext(), msg, tipo);
        toast.setGravity(Gravity.TOP, 0, 60);
        toast.show();
    }

    /**
     * Yes copies the registration phone into the SMS field before sending. That setText fires the
     * watcher that zeroes codConfirmacao, so sending first would wipe the new code. It then clears
     * the code field and swaps the registration panel for the SMS panel; No only closes the
     * dialog.
     */
    private void confirmaNomeMotorista(String nomeMotorista) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Atenção!\nConfirma o nome do motorista?\n" + nomeMotorista);
        builder.setPositiveButton("Sim",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String telefone = txtTelefone.getText().toString();
                        txtTelefoneSMS.setText(telefone);
                        enviaCodigoSMS(telefone);
                        txtCodigoSMS.setText("");
                        lnlSMS.setVisibility(View.VISIBLE);
                        lnlCadastro.setVisibility(View.GONE);
                    }
                });

        builder.setNegativeButton("Não",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns null when parsing fails for any reason, including the exception text that sendXMLURL
     * posts on network errors, so callers treat null as a failed call.
     */
    public Resposta parseRespostaXML(String strXml) {
        Resposta resp = null;

        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();

            RespostaXMLHandler respXmlHandler = new RespostaXMLHandler();
            xmlR.setContentHandler(respXmlHandler);
            xmlR.parse(new InputSource(new StringReader(strXml)));

            resp = respXmlHandler.getResposta();

        } catch (Exception ex) {
            Log.e("Config",ex.toString());
        }

        return resp;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getToken() {
        return token;
    }

    /**
     * Posts the XML body to /Prototipo/ACE/<pagina>.asp on the current server from a new thread,
     * with connect and read timeouts of Consts.TIMEOUT_DATA. Both outcomes reach the handler:
     * either the body under RESPONSE and the HTTP status under status, or the exception text under
     * both keys.
     */
    private void sendXMLURL(final Handler handler,
                            final String pagina,
                            final String xml_str) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                HttpParams parms = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(parms, Consts.TIMEOUT_DATA);
                //  tempo de leitura máximo p/ socket
                HttpConnectionParams.setSoTimeout(parms, Consts.TIMEOUT_DATA);

                HttpClient cli = new DefaultHttpClient(parms);
                HttpPost post = new HttpPost("http://" +
                                    arrSrvURL[indSrv] +
                                    "/Prototipo/ACE/" + pagina + ".asp");

                StringEntity see = null;
                try {
                    see = new StringEntity(xml_str, HTTP.UTF_8);
                    see.setContentType("text/xml");

                    post.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
                    post.setEntity(see);

                    // Blocks this worker thread until the response arrives or a timeout throws.
                    BasicHttpResponse httpResponse = (BasicHttpResponse) cli.execute(post);
                    String resp = EntityUtils.toString(httpResponse.getEntity());

                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("status",
                                String.valueOf(httpResponse.getStatusLine().getStatusCode()));
                        bundle.putString("RESPONSE", resp);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // The server index moves before the handler learns of the failure, so its
                    // retry already targets the next host; with three servers, index 2 wraps to 0.
                    trocaServidor();
                    if (handler != null) {
                        String errMsg = e.toString();
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("status", errMsg);
                        bundle.putString("RESPONSE", errMsg);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Cycles through the list; with three entries it goes 0, 1, 2, then back to 0.
     */
    private void trocaServidor() {
        indSrv += 1;
        if (indSrv >= arrSrvURL.length) {
            indSrv = 0;
        }
    }

    /**
     * Same pattern as sendXMLURL for a JSON body, posted to the address in the ace.sms system
     * property or its default. Unlike sendXMLURL, a failure does not change the server index.
     */
    private void sendSMS(final Handler handler,
                            final String xml_str) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                HttpParams parms = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(parms, Consts.TIMEOUT_DATA);
                //  tempo de leitura máximo p/ socket
                HttpConnectionParams.setSoTimeout(parms, Consts.TIMEOUT_DATA);

                HttpClient cli = new DefaultHttpClient(parms);
                HttpPost post = new HttpPost(System.getProperty("ace.sms", "https://api.smsdev.com.br/v1/send"));

                StringEntity see = null;
                try {
                    see = new StringEntity(xml_str, HTTP.UTF_8);
                    see.setContentType("application/json");

                    post.setHeader("Content-Type", "application/json;charset=UTF-8");
                    post.setEntity(see);

                    BasicHttpResponse httpResponse = (BasicHttpResponse) cli.execute(post);
                    String resp = EntityUtils.toString(httpResponse.getEntity());

                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("status",
                                String.valueOf(httpResponse.getStatusLine().getStatusCode()));
                        // Square brackets are removed so that a one-element array such as
                        // [{"situacao":"OK"}] reaches the handler as a single object.
                        bundle.putString("RESPONSE", resp.replace("[","").replace("]",""));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        String errMsg = e.toString();
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("status", errMsg);
                        bundle.putString("RESPONSE", errMsg);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Generates the code and keeps it in codConfirmacao for the SMS check, then sends it as JSON
     * together with the phone number reduced to digits.
     */
    public void enviaCodigoSMS(String telefone) {
        // gera codigo de confirmacao com 4 digitos
        float div = 10000;

        // nextDouble times 10000, rounded; results below 1000 get 1000 added, so 0.0421 gives 421
        // and then 1421.
        codConfirmacao = Math.round(new SecureRandom().nextDouble() * div);
        if (codConfirmacao < (div / 10)) {
            // não pode começar com 0
            codConfirmacao += (div / 10);
        }

        String token = "YOUR_SMS_API_KEY";

        // The number is written unquoted and digits only, and the code appears in parentheses at
        // the start of the text.
        String mensagem = "[\n" +
                "{\n" +
                "\"key\" : \"" + token + "\",\n" +
                "\"type\" : 9,\n" +
                "\"number\" : " + telefone.replaceAll("[^0-9]", "") + ",\n" +
                "\"msg\" : \"(" + codConfirmacao + ") Código de confirmação ACE Copilot Motorista.\"\n"+
                "}\n"+
                "]";

        sendSMS(handlerEnviaCodigoSMS, mensagem);
    }

    /**
     * Disables Atualizar until the handler re-enables it, then sends the device ID, version name,
     * SDK level, current token and app type.
     */
    public void pegaIDAparelho() {
        btnAtualizar.setEnabled(false);

        Map<String, String> attrs = new HashMap<>();
        attrs.put("subsid", subsid);
        attrs.put("ver", versionName);
        attrs.put("sdk", String.valueOf(getSdkVersion()));
        attrs.put("tkn", getToken());
        attrs.put("tip", (appFiscal ? "2" : "1"));
        String xmlData = Utils.getXml(attrs);
        sendXMLURL(handlerPegaIDAparelho, PAG_PEGAID, xmlData);
    }

    /**
     * Registers the device for the matricula and the phone as typed, separators included; the
     * reply goes to handlerCriaNovoToken.
     */
    public void criaNovoToken(String matricula, String telefone, String empresa) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("subsid", subsid);
        attrs.put("emp", empresa);
        attrs.put("mat", matricula);
        attrs.put("tel", telefone);
        attrs.put("tip", (appFiscal ? "2" : "1"));
        String xmlData = Utils.getXml(attrs);
        sendXMLURL(handlerCriaNovoToken, "CriaNovoTokenMot", xmlData);
    }

    /**
     * Asks for the driver name before any SMS is sent; the reply goes to handlerPegaNomeMotorista.
     */
    public void pegaNomeMotorista(String matricula, String empresa) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("subsid", subsid);
        attrs.put("mat", matricula);
        attrs.put("emp", empresa);
        attrs.put("tip", (appFiscal ? "2" : "1"));
        String xmlData = Utils.getXml(attrs);
        sendXMLURL(handlerPegaNomeMotorista, "PegaNomeMot", xmlData);
    }

    /**
     * Same SAX setup as parseRespostaXML; the null it returns on any failure is what triggers
     * retry and failover in the lookup handler.
     */
    public IDAparelho parseIDAparelhoXML(String strXml) {
        IDAparelho idapr = null;

        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();

            IDAparelhoXMLHandler idaparelhoXmlHandler = new IDAparelhoXMLHandler();
            xmlR.setContentHandler(idaparelhoXmlHandler);
            xmlR.parse(new InputSource(new StringReader(strXml)));

            idapr = idaparelhoXmlHandler.getIDAparelho();

        } catch (Exception ex) {
            Log.e("parseIDAparelhoXML",ex.toString());
        }

        return idapr;
    }

    /**
     * Keeps every followed link inside the WebView by loading it there and returning true; load
     * errors are only logged.
     */
    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            Log.i("WEB_VIEW_TEST", description);
            Log.i("WEB_VIEW_TEST", failingUrl);
            return;
        }
    }

    /**
     * From API 22 on, removes all cookies and flushes them to storage; older versions wrap the
     * removal in CookieSyncManager calls so the change is synced.
     */
    @SuppressWarnings("deprecation")
    private void clearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("MotACECopilot", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("MotACECopilot", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Shows the page panel and opens the web app with its cache and cookies cleared, so no earlier
     * session carries over. The URL path holds key:value segments for the version code, a fixed
     * tkn value, the device ID, the role with the matricula, and two derived numbers.
     */
    private void abreSiteLinux(int idEmp, String srvLinux, String matricula) {
        lnlTela.setVisibility(View.VISIBLE);
        WebView myWebView = (WebView) getWindow().findViewById(R.id.webTeste);
        myWebView.setWebViewClient(new myWebClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.setVerticalScrollBarEnabled(true);
        myWebView.setHorizontalScrollBarEnabled(true);
        myWebView.setFocusableInTouchMode(true);
        myWebView.setFocusable(true);
        myWebView.setClickable(true);
        myWebView.requestFocus(View.FOCUS_DOWN);
        myWebView.clearCache(true);
        clearCookies(this);

        // idEmp plus the day of the month times 3333; for example, company 12 on day 5 gives 12 +
        // 16665 = 16677.
        String send_token_entrada = String.valueOf(idEmp + (Calendar.getInstance().get(Calendar.DATE) * 3333));
        // Random whole number from 0 to 10000000.
        long tk_saida = Math.round(Math.random() * (10000 * 1000));
        String tkn = (debugAdm ? "dbg212121ace" : "veracepadrao");

        // The role key is smf when appFiscal is set and smm otherwise, followed by the matricula.
        String srv = "http://" + srvLinux +
                "/#/phone/app-motorista/" +
                "vap:" + versionCode + "/" +
                "tkn:" + tkn + "/" +
                "sid:" + getSubsid() + "/" +
                (appFiscal ? "smf" : "smm") + ":" + matricula + "/" +
                "tke:" + send_token_entrada + "/" +
                "trs:" + tk_saida;
        myWebView.loadUrl(srv);
    }
}
