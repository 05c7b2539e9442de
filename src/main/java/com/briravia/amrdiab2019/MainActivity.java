/*
 * Sends LOAD_CACHE to AudioCacheService on every creation and wires the two buttons to Market42135
 * and Market42136.
 */
package com.briravia.amrdiab2019;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: it starts AudioCacheService loading its default cache file and shows the two store
 * link buttons.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = new Intent(this, AudioCacheService.class);
        // With no FILENAME extra, the service loads com.briravia.amrdiab2019_cache.dat, which
        // gives the LOADED reply that AppHarness.startApp waits for.
        intent.setAction("com.briravia.amrdiab2019.AudioCache.action.LOAD_CACHE");
        startService(intent);
        findViewById(R.id.rate_app).setOnClickListener(v -> new Market42135().runIntent(this));
        findViewById(R.id.more_apps).setOnClickListener(v -> new Market42136().runIntent(this));
    }
}
