package com.galreza.stumblr.mobile;

import android.os.Bundle;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.tasks.StartupTask;

/**
 * Launcher screen: shows the splash picture while StartupTask runs, which then opens MainActivity.
 */
public class Splash extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new StartupTask(this).execute();
    }
}
