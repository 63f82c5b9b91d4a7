/*
 * Drives MainActivity under Robolectric from lines read on standard input, printing a text picture
 * of the current screen after startup and after each line. main runs the one test through
 * JUnitCore and exits with 1 if it failed. The test loop hands each line to age, waits with espera
 * for the app's server calls and the main looper to settle, moves to an About screen when one was
 * started or back to MainActivity when the current screen finishes, then prints it with mostra.
 * inicia and espera are static, and MainActivityTest also calls them.
 */
package com.zaldavia.motoristaAceCopilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone would, here under Robolectric, its host: gives the device an
 * ANDROID_ID, starts MainActivity and prints what the screen shows after each step. Each line of
 * the input acts on the screen: "<field id> <text>" types into a field; "<button id>", a dialog's
 * button label, a drawer item's label or "Voltar" clicks it. build/iniciar runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    /**
     * The toast printed last; mostra compares by identity, so each toast is printed on one screen
     * only.
     */
    private Toast ultimoToast;

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Iniciar.class);
        // Failure traces go to standard error before the exit code reports the result.
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Gives the device its ANDROID_ID, as a phone has one, and starts MainActivity. */
    public static MainActivity inicia(String androidId) {
        // Written before the activity is built on the next line, so the app started there sees it;
        // MainActivityTest checks that screens show it upper-cased.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() can return while the app's server calls still run on other threads; waiting here
        // gives callers the settled screen.
        espera();
        return app;
    }

    /** Runs the main looper until none of the app's calls to a server is under way or answered. */
    public static void espera() {
        boolean emCurso;
        // Each pass notes whether a call is running, drains the main looper, and sleeps 20 ms if a
        // call was running. The loop repeats while a call was or still is running, or the looper
        // has work queued, so a reply posted to the main thread after the check is still handled.
        // An interrupt ends the wait early.
        do {
            emCurso = chamadaEmCurso();
            shadowOf(Looper.getMainLooper()).idle();
            if (emCurso) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (emCurso || chamadaEmCurso() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * A call counts as under way while any live thread's class name begins with MainActivity's
     * name plus "$", that is, a thread class nested in MainActivity; every other thread is
     * ignored.
     */
    private static boolean chamadaEmCurso() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(MainActivity.class.getName() + "$"));
    }

    @Test
    public void iniciar() throws Exception {
        MainActivity app = inicia("3f2a9c1e7b6d5048");
        Activity atual = app;
        mostra(atual);
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading stops at end of input or once MainActivity is finishing, for example after an
        // exit button.
        for (String linha; !app.isFinishing() && (linha = entrada.readLine()) != null; ) {
            System.out.println("> " + linha);
            age(app, atual, linha.trim());
            espera();
            // Any started activity is built as About; when the current screen finishes without
            // starting one, MainActivity becomes current again.
            Intent aberta = shadowOf(atual).getNextStartedActivity();
            if (aberta != null) {
                atual = Robolectric.buildActivity(About.class, aberta).setup().get();
            } else if (atual.isFinishing()) {
                atual = app;
            }
            mostra(atual);
        }
    }

    private void age(MainActivity app, Activity atual, String linha) {
        // At most two parts: "txtMatricula 1001" gives the id "txtMatricula" and the text "1001",
        // and the text may itself contain spaces.
        String[] partes = linha.split(" ", 2);
        View v = atual.findViewById(atual.getResources().getIdentifier(partes[0], "id", atual.getPackageName()));
        Button doDialogo = botaoDoDialogo(linha);
        NavigationView nav = app.findViewById(R.id.nav_view);
        // A view that isn't shown is ignored, so an id on a hidden panel can't be typed into or
        // clicked.
        if (v != null && !v.isShown()) {
            v = null;
        }
        // Order of precedence: a shown field followed by text gets the text; any other shown view,
        // including a field named alone, is clicked; then a showing dialog's button whose label
        // equals the whole line; then "Voltar" as back; then a drawer item by title.
        if (v instanceof EditText && partes.length > 1) {
            ((EditText) v).setText(partes[1]);
        } else if (v != null) {
            v.performClick();
        } else if (doDialogo != null) {
            doDialogo.performClick();
        } else if (linha.equals("Voltar")) {
            atual.onBackPressed();
        } else {
            for (int i = 0; i < nav.getMenu().size(); i++) {
                MenuItem item = nav.getMenu().getItem(i);
                if (linha.equals(item.getTitle().toString())) {
                    // Runs the item's action as a tap in the drawer would, and returns so the
                    // not-found message isn't printed.
                    nav.getMenu().performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
            System.out.println("Nada na tela atende a \"" + linha + "\".");
        }
    }

    /** The showing dialog's button with that label, or null. */
    private static Button botaoDoDialogo(String rotulo) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog counts, and only while it shows; the positive button is checked
        // first, so it wins if both buttons carry the same label.
        for (int qual : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (dialogo != null && dialogo.isShowing() && rotulo.equals(dialogo.getButton(qual).getText().toString())) {
                return dialogo.getButton(qual);
            }
        }
        return null;
    }

    private void mostra(Activity atual) {
        // The header names the activity and marks it when finishing; then come the visible views,
        // a toast only if new since the last print, and a showing dialog's message with both
        // button labels.
        StringBuilder tela = new StringBuilder("--- " + atual.getClass().getSimpleName()
                + (atual.isFinishing() ? " (terminou)" : "") + " ---\n");
        descreve(atual.findViewById(android.R.id.content), tela);
        if (ShadowToast.getLatestToast() != ultimoToast) {
            ultimoToast = ShadowToast.getLatestToast();
            tela.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            tela.append("Diálogo: ").append(shadowOf(dialogo).getMessage()).append(" [")
                    .append(dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [")
                    .append(dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]\n");
        }
        System.out.println(tela);
    }

    private void descreve(View v, StringBuilder tela) {
        // An invisible or gone view is skipped together with everything inside it.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id get an empty name rather than a resource lookup.
        String id = (v.getId() > 0) ? v.getResources().getResourceEntryName(v.getId()) : "";
        // Web views print their last loaded URL, buttons their label (marked when disabled) and
        // id, fields their id, hint and text, other text views their text. Groups are walked in
        // child order, except the navigation drawer, whose items age matches by title instead.
        if (v instanceof WebView) {
            tela.append(id).append(": ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        } else if (v instanceof Button) {
            tela.append('[').append(((Button) v).getText()).append(v.isEnabled() ? "" : ", desativado")
                    .append("] ").append(id).append('\n');
        } else if (v instanceof EditText) {
            tela.append(id).append(" (").append(((EditText) v).getHint()).append("): ")
                    .append(((EditText) v).getText()).append('\n');
        } else if (v instanceof TextView) {
            tela.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup && !(v instanceof NavigationView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                descreve(((ViewGroup) v).getChildAt(i), tela);
            }
        }
    }
}
