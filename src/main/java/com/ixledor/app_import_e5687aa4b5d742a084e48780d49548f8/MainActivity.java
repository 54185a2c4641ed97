/*
 * Creates an AppView as the whole content view and passes the request and result codes of every
 * activity result to its onAiAccessResult; the result Intent is not passed on.
 */
package com.ixledor.app_import_e5687aa4b5d742a084e48780d49548f8;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixledor.generatedapp.AppView;

/** Android activity that hosts the generated app view. */
public final class MainActivity extends Activity {
    private AppView appView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new AppView(this);
        setContentView(appView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (appView != null) appView.onAiAccessResult(requestCode, resultCode);
    }
}
