/*
 * Hosts the store website in a full-screen WebView and decides, for each navigation, whether it
 * loads inside the view or is handed to another app through an intent. onCreate builds the view
 * tree in code: a root frame holds a column with a strip on top, the web area with a thin progress
 * bar, and a strip at the bottom, plus overlays for the splash and for fullscreen video. The
 * WebViewClient callbacks drive the rest of the flow: they route links, inject page tweaks on
 * store pages, remove the splash, persist cookies and swap in an offline page on main-frame
 * errors. Back handling, deep links and saved state all go through the same WebView and the shared
 * fields below.
 */
package com.solsavan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {

    /**
     * Start page, fallback target for deep links and error retries, and base URL of the offline
     * page.
     */
    static final String LOJA = "https://solsavan.com/";

    /**
     * Progress bar tint.
     */
    static final int VERMELHO = 0xFFE10600;
    /**
     * Colour of the system-bar strips, the pre-Android 11 bar colours and the splash text.
     */
    static final int PRETO = 0xFF111111;

    // Domínios que ficam DENTRO do app.
    static final String[] HOSTS_LOJA = {
            "solsavan.com", "www.solsavan.com", "loja.solsavan.com"
    };

    // Domínios que SEMPRE abrem fora (navegador/app externo) — nunca dentro da WebView.
    static final String[] HOSTS_FORA = {
            "wa.me", "whatsapp.com", "instagram.com", "facebook.com", "fb.me", "fb.com",
            "messenger.com", "tiktok.com", "youtube.com", "youtu.be",
            "t.me", "telegram.me", "twitter.com", "x.com",
            "play.google.com", "maps.google.com", "maps.app.goo.gl", "goo.gl",
    };

    /**
     * Root frame: the column sits at the bottom and the splash and fullscreen views stack above
     * it.
     */
    FrameLayout raiz;
    LinearLayout coluna;
    View topo;
    View base;
    WebView web;
    ProgressBar barra;

    /**
     * Splash overlay, or null once removal has started or when the activity was restored from
     * state.
     */
    View abertura;

    /**
     * Current fullscreen view from the page, paired with the callback that must be told when it
     * goes away.
     */
    View telaCheia;
    WebChromeClient.CustomViewCallback fecharTelaCheia;

    /**
     * Set after an error page is shown, so further main-frame errors are skipped until the next
     * onPageStarted.
     */
    boolean mostrouErro;
    /**
     * Runs the splash timeout on the UI thread; onDestroy clears it.
     */
    final Handler mao = new Handler(Looper.getMainLooper());
    /**
     * Typed as Object so the field does not name an Android 13 class on older releases; it is only
     * assigned and cast behind SDK checks.
     */
    Object voltarCallback; // OnBackInvokedCallback em Android 13+

    /**
     * Converts dp to pixels for the current display, truncating; for example, 3 dp at density 2.75
     * gives 8 px.
     */
    int dp(float v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Case-insensitive match on the exact host or any subdomain: "m.youtube.com" matches
     * "youtube.com", but "notyoutube.com" does not because of the leading dot. A null host never
     * matches.
     */
    static boolean hostDe(String host, String[] lista) {
        if (host == null) return false;
        host = host.toLowerCase();
        for (String h : lista) {
            if (host.equals(h) || host.endsWith("." + h)) return true;
        }
        return false;
    }

    /**
     * True only for https URLs on a store host, so http store links and other schemes are
     * rejected.
     */
    static boolean daLoja(Uri u) {
        return u != null && "https".equals(u.getScheme()) && hostDe(u.getHost(), HOSTS_LOJA);
    }

    // ---------- navegação ----------

    String inicio(Intent intent) {
        // Deep links are accepted only when daLoja passes; any other intent data falls back to the
        // home page.
        Uri profundo = (intent == null) ? null : intent.getData();
        if (daLoja(profundo)) return profundo.toString(); // links https do próprio site continuam no app
        return LOJA;
    }

    static boolean ficaNoApp(Uri u) {
        if (u == null || !"https".equals(u.getScheme())) return false;
        String host = u.getHost();
        if (hostDe(host, HOSTS_LOJA)) return true;
        return !hostDe(host, HOSTS_FORA); // outros domínios https continuam no app
    }

    /**
     * Hands a link to another app; every failure ends silently in the outer catch.
     */
    void abrirFora(Uri u) {
        try {
            if ("intent".equals(u.getScheme())) {
                // Parses an "intent:" URI into an Intent; malformed syntax throws and is swallowed
                // below.
                Intent it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                // The browsable category, along with clearing the explicit component and selector,
                // makes the page's intent resolve only to activities that accept browsable links,
                // not to a specific class the page named.
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                try {
                    startActivity(it);
                } catch (Exception semApp) {
                    // app não instalado → tenta abrir o https embutido, se vier
                    String fb = it.getStringExtra("browser_fallback_url");
                    // The fallback is retried only if it is https, so the recursive call takes the
                    // ACTION_VIEW branch and recurses at most once.
                    if (fb != null && fb.startsWith("https://")) abrirFora(Uri.parse(fb));
                }
            } else {
                // Plain schemes (http, https, tel:, mailto: and so on) are opened with a browsable
                // VIEW intent; if no app handles it, startActivity throws into the catch below.
                Intent v = new Intent(Intent.ACTION_VIEW, u);
                v.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(v);
            }
        } catch (Exception ignore) {
            // sem app pra tratar esse link — ignora
        }
    }

    // ---------- ajustes da página e abertura ----------

    // Marca a página como aberta no app, esconde a navegação própria do app web
    // e os links de "baixar o aplicativo".
    static final String JS_APP =
          "(function(){try{"
        + "var d=document;"
        + "d.documentElement.classList.add('ss-no-app');"
        + "if(!d.getElementById('ss-app-css')){var s=d.createElement('style');s.id='ss-app-css';"
        + "s.textContent='.ssapp-nav,.ssapp-bar{display:none!important}';"
        + "(d.head||d.documentElement).appendChild(s);}"
        + "var a=d.querySelectorAll('a[href*=\"baixe-o-aplicativo\"],a[href*=\"baixar-app\"]');"
        + "for(var i=0;i<a.length;i++){if(a[i].closest('.ssapp-page'))continue;"
        + "var li=a[i].closest('li');(li||a[i]).style.display='none';}"
        + "}catch(e){}})();";

    /**
     * Runs on every commit and finish of store pages. The script guards its style tag by id, so
     * running it twice adds nothing extra. A null URL becomes the string "null", which daLoja
     * rejects.
     */
    void ajustarPagina(WebView v) {
        Uri u = Uri.parse(String.valueOf(v.getUrl()));
        if (daLoja(u)) v.evaluateJavascript(JS_APP, null);
    }

    void tirarAbertura() {
        // Called from the timer, page commit, page finish and error; clearing the field first
        // makes every call after the first return here, so the fade runs only once.
        if (abertura == null) return;
        final View v = abertura;
        abertura = null;
        // Fades for 250 ms and removes the view from the root only at the end of the animation.
        v.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
            @Override public void run() { raiz.removeView(v); }
        }).start();
    }

    View montarAbertura() {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(Color.WHITE);
        // Clickable so touches on the splash do not reach the WebView underneath.
        b.setClickable(true);

        ImageView icone = new ImageView(this);
        icone.setImageDrawable(getDrawable(R.mipmap.ic_launcher));
        b.addView(icone, new LinearLayout.LayoutParams(dp(88), dp(88)));

        TextView nome = new TextView(this);
        nome.setText(Html.fromHtml("<b>SMART<font color='#e10600'>SHAPPE</font> SPORTS</b>"));
        nome.setTextColor(PRETO);
        nome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        nome.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        b.addView(nome, lp);
        return b;
    }

    // ---------- erro ----------

    String paginaErro(String url) {
        // Only store URLs are used as the retry target; anything else, or a parse failure, retries
        // the home page.
        String alvo = LOJA;
        try { if (url != null && daLoja(Uri.parse(url))) alvo = url; } catch (Exception ignore) {}
        // "&" is escaped first so the entities added next are not escaped again; the quote is
        // escaped because the value sits inside a double-quoted href.
        String a = alvo.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<!doctype html><html lang='pt-BR'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>Sem conexão</title><style>body{margin:0;font-family:system-ui,sans-serif;background:#fff;color:#111;display:flex;min-height:100vh;align-items:center;justify-content:center;text-align:center}"
                + ".m{width:64px;height:64px;border-radius:18px;background:#e10600;color:#fff;font-weight:900;font-size:38px;display:grid;place-items:center;margin:0 auto 18px}"
                + "h1{font-size:1.3rem;margin:0 0 8px}p{color:#555;margin:0 24px 22px}"
                + "a{display:inline-block;background:#e10600;color:#fff;font-weight:800;padding:13px 26px;border-radius:999px;text-decoration:none}</style></head><body><div>"
                + "<div class='m'>S</div><h1>Sem conexão com a internet</h1><p>Confira o Wi-Fi ou os dados móveis e tente de novo.</p>"
                + "<a href=\"" + a + "\">Tentar de novo</a></div></body></html>";
    }

    // ---------- ciclo de vida ----------

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AlgorithmicDarkeningAllowed"})
    protected void onCreate(Bundle estado) {
        // Layout: raiz > coluna [topo (height 0), corpo (weight 1: web + progress bar), base
        // (height 0)]; on Android 11+ the inset listener later sizes the two strips.
        super.onCreate(estado);

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.WHITE);

        coluna = new LinearLayout(this);
        coluna.setOrientation(LinearLayout.VERTICAL);

        // Faixas pretas atrás das barras do sistema; a altura vem dos insets.
        topo = new View(this);
        topo.setBackgroundColor(PRETO);
        base = new View(this);
        base.setBackgroundColor(PRETO);

        FrameLayout corpo = new FrameLayout(this);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        corpo.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        barra.setIndeterminate(false);
        barra.setProgressTintList(ColorStateList.valueOf(VERMELHO));
        barra.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        FrameLayout.LayoutParams lpBarra = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        corpo.addView(barra, lpBarra);

        coluna.addView(topo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        coluna.addView(corpo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        coluna.addView(base, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        raiz.addView(coluna, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The splash appears only on a fresh start; after recreation, for example following a
        // render process crash, the restored page shows at once.
        if (estado == null) {
            abertura = montarAbertura();
            raiz.addView(abertura, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Safety timeout: the splash goes after 9 seconds even if no page callback arrives.
            mao.postDelayed(new Runnable() {
                @Override public void run() { tirarAbertura(); }
            }, 9000);
        }

        setContentView(raiz);

        if (Build.VERSION.SDK_INT >= 30) {
            // Draws edge to edge, so the strips and padding set from the insets take the place of
            // the system's own fitting.
            getWindow().setDecorFitsSystemWindows(false);
            raiz.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets sys = insets.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    Insets ime = insets.getInsets(WindowInsets.Type.ime());
                    topo.getLayoutParams().height = sys.top;
                    // The bottom strip grows to the keyboard height when that is larger, which
                    // pushes the web area above it; with a 48 px nav bar and an 800 px keyboard
                    // the strip is 800 px.
                    base.getLayoutParams().height = Math.max(sys.bottom, ime.bottom);
                    coluna.setPadding(sys.left, 0, sys.right, 0);
                    topo.requestLayout();
                    base.requestLayout();
                    // Consumed here so no child applies the same insets a second time.
                    return WindowInsets.CONSUMED;
                }
            });
            if (getWindow().getInsetsController() != null) {
                // Clearing both light-appearance flags gives light icons, readable on the dark
                // strips.
                getWindow().getInsetsController().setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Before Android 11 the strips keep height 0 and the system bars are coloured
            // directly.
            getWindow().setStatusBarColor(PRETO);
            getWindow().setNavigationBarColor(PRETO);
        }

        CookieManager mgr = CookieManager.getInstance();
        mgr.setAcceptCookie(true);
        // Third-party cookies are allowed only for this WebView.
        mgr.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File and content URLs are blocked, and https pages may not load http subresources.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        // With multiple windows off, target=_blank links and window.open navigate in the same view
        // and pass through shouldOverrideUrlLoading.
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Identifica o app ao site pelo sufixo do user agent.
        s.setUserAgentString(s.getUserAgentString() + " SolsaVanApp/1.3");

        if (Build.VERSION.SDK_INT >= 33) {
            // Não deixa o WebView escurecer o site no modo noturno do sistema.
            s.setAlgorithmicDarkeningAllowed(false);
        } else if (Build.VERSION.SDK_INT >= 29) {
            s.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false lets the WebView load the URL itself; true means the app handled
                // it by handing the link to another app.
                if (ficaNoApp(u)) return false; // carrega dentro
                abrirFora(u);                   // sai do app
                return true;
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Each new navigation may show the error page again.
                mostrouErro = false;
                barra.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageCommitVisible(WebView v, String url) {
                // aplica os ajustes assim que a página fica visível
                ajustarPagina(v);
                tirarAbertura();
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                barra.setVisibility(View.GONE);
                ajustarPagina(v);
                tirarAbertura();
                CookieManager.getInstance().flush(); // persiste os cookies (sessão)
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Subresource errors (images, scripts) are ignored; only a failure of the page
                // itself is replaced.
                if (!req.isForMainFrame() || mostrouErro) return;
                mostrouErro = true;
                String url = (req.getUrl() == null) ? null : req.getUrl().toString();
                // The error HTML loads with the home page as base, and the failed URL becomes the
                // history entry.
                v.loadDataWithBaseURL(LOJA, paginaErro(url), "text/html", "utf-8", url);
                tirarAbertura();
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // o processo do renderizador morreu — recria a tela em vez de derrubar o app
                recreate();
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int progress) {
                barra.setProgress(progress);
                // A hidden fallback for when onPageFinished is late or missing.
                if (progress >= 100) barra.setVisibility(View.GONE);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time; a second request is refused at once through
                // its own callback.
                if (telaCheia != null) { callback.onCustomViewHidden(); return; }
                telaCheia = view;
                fecharTelaCheia = callback;
                // Added last to the root, so it covers the column and the splash.
                raiz.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                sairTelaCheia();
            }

        });

        // downloads do site são entregues a um app externo
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String disp, String mime, long len) {
                // Uri.parse accepts any string; the download URL is opened like a link, so an
                // https file goes to the browser.
                try { abrirFora(Uri.parse(url)); } catch (Exception ignore) {}
            }
        });

        if (Build.VERSION.SDK_INT >= 33) {
            voltarCallback = new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { voltar(); }
            };
            // On Android 13+ back gestures go through this callback; older releases call
            // onBackPressed, which routes to the same method.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, (OnBackInvokedCallback) voltarCallback);
        }

        if (estado != null) {
            // Restores the WebView history saved in onSaveInstanceState in place of loading the
            // start URL.
            web.restoreState(estado);
        } else {
            web.loadUrl(inicio(getIntent()));
        }
    }

    /**
     * Removes the view before notifying the page, and clears both fields so a repeat call, or the
     * page's own onHideCustomView, does nothing.
     */
    void sairTelaCheia() {
        if (telaCheia == null) return;
        raiz.removeView(telaCheia);
        telaCheia = null;
        if (fecharTelaCheia != null) fecharTelaCheia.onCustomViewHidden();
        fecharTelaCheia = null;
    }

    /**
     * Back priority: leave fullscreen, then go back in WebView history, and only then close the
     * activity.
     */
    void voltar() {
        if (telaCheia != null) { sairTelaCheia(); return; }
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() { voltar(); }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // link profundo com o app já aberto
        if (i != null && daLoja(i.getData())) web.loadUrl(i.getData().toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        web.saveState(estado);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView with the activity; the null check covers calls after onDestroy has
        // cleared the field.
        if (web != null) web.onPause();
        // Writes cookies to storage so the session outlives the process.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= 33 && voltarCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) voltarCallback);
        }
        // Drops the pending splash timeout so it cannot run on a destroyed activity.
        mao.removeCallbacksAndMessages(null);
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            // The WebView is detached from its parent before destroy, and the field is cleared so
            // later null checks skip it.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
