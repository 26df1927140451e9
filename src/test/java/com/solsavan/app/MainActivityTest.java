/*
 * Drives the real MainActivity under Robolectric and checks what it does with links, page events,
 * back presses, saved state, insets and lifecycle. Each test opens its own activity through an
 * intent built by intent(), then uses the shadows to reach the WebViewClient and WebChromeClient
 * the activity registered and calls their callbacks by hand, since nothing really loads. esperar()
 * moves the paused main looper's clock so timed tasks such as the splash timeout run. rota()
 * checks a main-frame routing decision and pops the intent it started, if any. soSemApp() changes
 * how intents resolve for the rest of a test, so tests call it only after the checks that need
 * normal resolution.
 */
package com.solsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A null url gives the launcher's MAIN intent; any other url gives a VIEW intent carrying that
     * link with CATEGORY_BROWSABLE, as a tapped link would. setClassName pins the component, so
     * the intent reaches MainActivity without any package lookup.
     */
    static Intent intent(String url) {
        Intent i = url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        return i.setClassName("com.solsavan.app", MainActivity.class.getName());
    }

    static ActivityController<MainActivity> controle(String url) {
        // setup() runs create, start, postCreate, resume and visible, so the returned controller
        // holds an activity that has already made its first loadUrl.
        return Robolectric.buildActivity(MainActivity.class, intent(url)).setup();
    }

    static MainActivity abrir(String url) { return controle(url).get(); }

    /**
     * The shadow hands back the client the activity set on its WebView, so tests can fire page
     * events that a real engine would send.
     */
    static WebViewClient cliente(MainActivity a) { return shadowOf(a.web).getWebViewClient(); }

    static WebChromeClient chrome(MainActivity a) { return shadowOf(a.web).getWebChromeClient(); }

    /**
     * Holds only the last loadUrl argument; pages loaded with loadDataWithBaseURL are read through
     * getLastLoadDataWithBaseURL instead.
     */
    static String carregou(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }

    /**
     * idleFor advances the main looper clock by ms and runs every task due by then; esperar(0)
     * runs only tasks already posted and due.
     */
    static void esperar(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * A minimal request in which only the link and the main-frame flag vary; it always reports a
     * GET with a gesture, no redirect and no headers.
     */
    static WebResourceRequest pedido(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Sends the link through shouldOverrideUrlLoading; returns the intent started, if any. */
    static Intent rota(MainActivity a, String url, boolean foraEsperado) {
        // The url is the assertion message, so a failure names the link. A true return means the
        // WebView does not load the link itself. getNextStartedActivity pops the oldest recorded
        // start, or gives null when nothing was started.
        assertEquals(url, foraEsperado, cliente(a).shouldOverrideUrlLoading(a.web, pedido(url, true)));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * With checkActivities on, startActivity throws ActivityNotFoundException for any intent that
     * no registered activity resolves, which mimics a device without the target app.
     */
    static void soSemApp() { shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); }

    @Test
    public void inicioCarregaALojaComSplashBarraEAjustes() {
        MainActivity a = abrir(null);
        // Without a link, the store address LOJA is the first page loaded.
        assertEquals(MainActivity.LOJA, carregou(a));
        // The splash sits directly in raiz, while the WebView and progress bar share one parent
        // nested inside coluna.
        assertSame(a.raiz, a.abertura.getParent());
        assertSame(a.web.getParent(), a.barra.getParent());
        assertSame(a.coluna, a.web.getParent().getParent());
        assertTrue(a.web.getSettings().getJavaScriptEnabled() && a.web.getSettings().getDomStorageEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" SolsaVanApp/1.3"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void linksProfundosDaLojaAbremOResto() {
        // A link to any store host is loaded as given, path and query included.
        for (String h : MainActivity.HOSTS_LOJA) {
            assertEquals("https://" + h + "/p?c=1", carregou(abrir("https://" + h + "/p?c=1")));
        }
        // A foreign host, or a store host over plain http, falls back to LOJA.
        assertEquals(MainActivity.LOJA, carregou(abrir("https://example.com/x")));
        assertEquals(MainActivity.LOJA, carregou(abrir("http://solsavan.com/x")));

        ActivityController<MainActivity> c = controle(null);
        // A new intent on a running activity loads a store link, but a foreign link is ignored and
        // the current page stays.
        c.newIntent(intent("https://loja.solsavan.com/produto/1"));
        assertEquals("https://loja.solsavan.com/produto/1", carregou(c.get()));
        c.newIntent(intent("https://example.com/y"));
        assertEquals("https://loja.solsavan.com/produto/1", carregou(c.get()));
    }

    @Test
    public void rotasFicamNoAppOuSaemPorIntent() {
        MainActivity a = abrir(null);
        // Store pages and other https pages stay in the app, so nothing is started.
        assertNull(rota(a, "https://loja.solsavan.com/p", false));
        assertNull(rota(a, "https://example.com/", false));
        // Each of these leaves through a VIEW intent with CATEGORY_BROWSABLE that carries the link
        // unchanged.
        for (String u : new String[] {"https://m.youtube.com/watch?v=1", "https://wa.me/55", "tel:123", "mailto:a@b.c"}) {
            Intent i = rota(a, u, true);
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
            assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // A download hands its URL to another app rather than fetching it in the WebView.
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://solsavan.com/f.pdf", "", "", "application/pdf", 1);
        assertEquals("https://solsavan.com/f.pdf", shadowOf(a).getNextStartedActivity().getDataString());

        // Sem o app do intent: abre o endereço https de reserva num navegador.
        soSemApp();
        ComponentName nav = new ComponentName("nav", "nav.Navegador");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(nav);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(nav, f);
        Intent i = rota(a, "intent://scan/#Intent;scheme=zx;package=zx.app;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end", true);
        assertEquals("https://example.com/app", i.getDataString());
    }

    @Test
    public void ajustesSoNasPaginasDaLoja() {
        MainActivity a = abrir(null);
        // A foreign page commits and finishes without any script evaluated; the store page runs
        // JS_APP as soon as it commits visible.
        a.web.loadUrl("https://example.com/x");
        cliente(a).onPageCommitVisible(a.web, "https://example.com/x");
        cliente(a).onPageFinished(a.web, "https://example.com/x");
        assertNull(shadowOf(a.web).getLastEvaluatedJavascript());
        a.web.loadUrl("https://loja.solsavan.com/p");
        cliente(a).onPageCommitVisible(a.web, "https://loja.solsavan.com/p");
        assertEquals(MainActivity.JS_APP, shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test
    public void splashSaiUmaVezNaPrimeiraPaginaOuEm9s() {
        MainActivity a = abrir(null);
        // The first page committing removes the splash at once, and after finishing plus 10 s raiz
        // holds only coluna.
        cliente(a).onPageCommitVisible(a.web, MainActivity.LOJA);
        assertNull(a.abertura);
        cliente(a).onPageFinished(a.web, MainActivity.LOJA);
        esperar(10000);
        assertEquals(1, a.raiz.getChildCount());
        assertSame(a.coluna, a.raiz.getChildAt(0));

        // With no page events, the splash is still there at 8900 ms and gone by 9300 ms, so the
        // timeout falls inside that window.
        MainActivity b = abrir(null);
        esperar(8900);
        assertSame(b.raiz, b.abertura.getParent());
        esperar(400);
        assertNull(b.abertura);
        assertEquals(1, b.raiz.getChildCount());
    }

    @Test
    public void barraDeProgressoSegueACarga() {
        MainActivity a = abrir(null);
        // onPageStarted shows the bar, progress 40 keeps it shown, and 100 hides it; a start
        // followed by finish also leaves it hidden.
        cliente(a).onPageStarted(a.web, MainActivity.LOJA, null);
        assertEquals(View.VISIBLE, a.barra.getVisibility());
        chrome(a).onProgressChanged(a.web, 40);
        assertEquals(40, a.barra.getProgress());
        assertEquals(View.VISIBLE, a.barra.getVisibility());
        chrome(a).onProgressChanged(a.web, 100);
        assertEquals(View.GONE, a.barra.getVisibility());
        cliente(a).onPageStarted(a.web, MainActivity.LOJA, null);
        cliente(a).onPageFinished(a.web, MainActivity.LOJA);
        assertEquals(View.GONE, a.barra.getVisibility());
    }

    @Test
    public void paginaOfflineTentaDeNovo() {
        MainActivity a = abrir(null);
        // The failing link holds &, " and <, which must come back escaped in the retry href as
        // &amp;, &quot; and &lt;. The offline page takes LOJA as base and the failed link as
        // history entry, and the error also clears the splash.
        String falhou = "https://loja.solsavan.com/p?a=1&b=\"<";
        cliente(a).onReceivedError(a.web, pedido(falhou, true), null);
        ShadowWebView.LoadDataWithBaseURL d = shadowOf(a.web).getLastLoadDataWithBaseURL();
        assertEquals(MainActivity.LOJA, d.baseUrl);
        assertEquals(falhou, d.historyUrl);
        assertTrue(d.data.contains("Sem conexão"));
        assertTrue(d.data.contains("href=\"https://loja.solsavan.com/p?a=1&amp;b=&quot;&lt;\""));
        assertNull(a.abertura);

        // A main-frame error for a foreign page, with no onPageStarted before it, leaves the
        // offline page as it was (the same object d).
        cliente(a).onReceivedError(a.web, pedido("https://example.com/", true), null);
        assertSame(d, shadowOf(a.web).getLastLoadDataWithBaseURL());
        // After a foreign page starts, a subresource error is ignored, while a main-frame error
        // shows the offline page with a retry link to LOJA rather than to the foreign link.
        cliente(a).onPageStarted(a.web, "https://example.com/", null);
        cliente(a).onReceivedError(a.web, pedido("https://example.com/img.png", false), null);
        assertSame(d, shadowOf(a.web).getLastLoadDataWithBaseURL());
        cliente(a).onReceivedError(a.web, pedido("https://example.com/", true), null);
        assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.contains("href=\"" + MainActivity.LOJA + "\""));
    }

    /**
     * Counts onCustomViewHidden calls so tests can see which fullscreen view was refused or
     * closed.
     */
    static class Aviso implements WebChromeClient.CustomViewCallback {
        int vezes;
        public void onCustomViewHidden() { vezes++; }
    }

    @Test
    public void telaCheiaUmaDeCadaVez() {
        MainActivity a = abrir(null);
        View v1 = new View(a), v2 = new View(a);
        Aviso c1 = new Aviso(), c2 = new Aviso();
        // The first fullscreen view goes on top of raiz; a second one while it shows is refused,
        // with its callback fired once and the view never attached. Hiding then detaches the first
        // view and fires its callback once.
        chrome(a).onShowCustomView(v1, c1);
        assertSame(v1, a.raiz.getChildAt(a.raiz.getChildCount() - 1));
        chrome(a).onShowCustomView(v2, c2);
        assertEquals(1, c2.vezes);
        assertNull(v2.getParent());
        chrome(a).onHideCustomView();
        assertNull(v1.getParent());
        assertEquals(1, c1.vezes);
    }

    @Test
    public void voltarSaiDaTelaCheiaDepoisHistoricoDepoisFecha() {
        MainActivity a = abrir(null);
        View v = new View(a);
        chrome(a).onShowCustomView(v, new Aviso());
        // Back first leaves fullscreen without touching history, then goes back in history, and
        // only finishes once the WebView cannot go back.
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertNull(v.getParent());
        assertEquals(0, shadowOf(a.web).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void estadoSalvoVoltaNoLugarDaLoja() {
        ActivityController<MainActivity> c = controle(null);
        // The pushed history entry survives saveInstanceState; an activity rebuilt from that
        // bundle shows it with no splash and only coluna in raiz.
        shadowOf(c.get().web).pushEntryToHistory("https://loja.solsavan.com/p");
        Bundle estado = new Bundle();
        c.saveInstanceState(estado);
        MainActivity b = Robolectric.buildActivity(MainActivity.class, intent(null)).setup(estado).get();
        assertEquals("https://loja.solsavan.com/p", carregou(b));
        assertNull(b.abertura);
        assertEquals(1, b.raiz.getChildCount());

        MainActivity a = c.get();
        // A gone renderer is reported as handled; once posted tasks run, the old activity has
        // dropped its WebView and the controller holds a new activity with its own WebView.
        assertTrue(cliente(a).onRenderProcessGone(a.web, null));
        esperar(0);
        assertNull(a.web);
        assertTrue(c.get() != a && c.get().web != null);
    }

    @Test
    public void faixasTomamAAlturaDosInsets() {
        MainActivity a = abrir(null);
        // Status-bar top 60 sizes topo, the navigation bottom 48 sizes base, and its left 10
        // becomes coluna's left padding.
        a.raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(10, 0, 20, 48)).build());
        assertEquals(60, a.topo.getLayoutParams().height);
        assertEquals(48, a.base.getLayoutParams().height);
        assertEquals(10, a.coluna.getPaddingLeft());
        // With the keyboard open at 800 over a navigation bar of 48, base takes 800.
        a.raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        assertEquals(800, a.base.getLayoutParams().height);
    }

    @Test
    public void cicloDeVidaPausaRetomaEDestroiOWebView() {
        // setup() resumes the WebView, pause() pauses it, and destroy() destroys it and clears
        // web.
        ActivityController<MainActivity> c = controle(null);
        ShadowWebView w = shadowOf(c.get().web);
        assertTrue(w.wasOnResumeCalled());
        assertFalse(w.wasOnPauseCalled());
        c.pause();
        assertTrue(w.wasOnPauseCalled());
        c.stop().destroy();
        assertTrue(w.wasDestroyCalled());
        assertNull(c.get().web);
        // Even 10 s after destroy, past the splash timeout seen above, the splash reference is
        // left in place.
        esperar(10000);
        assertTrue(c.get().abertura != null);
    }

    @Test
    public void regrasDeHost() {
        // Matches the exact host or a subdomain, ignoring case; a name that merely ends in the
        // same letters, or null, does not match.
        assertTrue(MainActivity.hostDe("youtube.com", MainActivity.HOSTS_FORA));
        assertTrue(MainActivity.hostDe("M.YouTube.com", MainActivity.HOSTS_FORA));
        assertFalse(MainActivity.hostDe("notyoutube.com", MainActivity.HOSTS_FORA));
        assertFalse(MainActivity.hostDe(null, MainActivity.HOSTS_FORA));

        // A store link must use https and a store host; a look-alike ending in an extra domain, or
        // null, is rejected.
        assertTrue(MainActivity.daLoja(Uri.parse("https://www.solsavan.com/x")));
        assertFalse(MainActivity.daLoja(Uri.parse("http://www.solsavan.com/x")));
        assertFalse(MainActivity.daLoja(Uri.parse("https://solsavan.com.evil.io/")));
        assertFalse(MainActivity.daLoja(null));

        // Plain https stays in the app, while the Instagram link, any http link and null do not.
        assertTrue(MainActivity.ficaNoApp(Uri.parse("https://example.com/")));
        assertFalse(MainActivity.ficaNoApp(Uri.parse("https://www.instagram.com/loja")));
        assertFalse(MainActivity.ficaNoApp(Uri.parse("http://example.com/")));
        assertFalse(MainActivity.ficaNoApp(null));
    }

    @Test
    public void abrirForaSemAppNaoQuebra() {
        MainActivity a = abrir(null);
        // With nothing able to resolve, a phone link, an intent with an http fallback and a
        // malformed intent URI must neither throw nor start anything.
        soSemApp();
        a.abrirFora(Uri.parse("tel:123"));
        a.abrirFora(Uri.parse("intent://x/#Intent;scheme=zx;package=zx.app;S.browser_fallback_url=http%3A%2F%2Fexample.com;end"));
        a.abrirFora(Uri.parse("intent:#Intent;bad"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
