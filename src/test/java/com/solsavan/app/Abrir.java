/*
 * A start, not a test: does the launcher's part under Robolectric, which stands in for Android.
 * It builds the launcher's MAIN intent (a VIEW intent with the link when -Durl is given, as a
 * tapped link would), starts the real MainActivity through it and prints what the screen holds.
 * Run: mvn -B -q test -Dtest=Abrir [-Durl=https://loja.solsavan.com/produto/1]
 */
package com.solsavan.app;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Abrir {

    @Test
    public void abrir() {
        String url = System.getProperty("url");
        MainActivity a = MainActivityTest.abrir(url == null || url.isEmpty() ? null : url);
        System.out.println("WebView carregou: " + MainActivityTest.carregou(a));
        System.out.println("Abertura na tela: " + (a.abertura != null && a.abertura.getParent() != null));
        for (int i = 0; i < a.coluna.getChildCount(); i++) {
            View v = a.coluna.getChildAt(i);
            System.out.println("Coluna " + i + ": " + v.getClass().getSimpleName()
                    + " altura " + v.getLayoutParams().height);
        }
        System.out.println("User agent: " + a.web.getSettings().getUserAgentString());
    }
}
