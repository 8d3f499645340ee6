package com.alrovik.karthusorianna.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alrovik.karthusorianna.recorder.PadManager;

/**
 * 启动界面：加载打击垫音色后进入主界面
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadSounds fills the pad map before it returns (SoundPool decodes in the background),
        // so MainActivity finds PadManager loaded.
        PadManager.getInstance().loadSounds(this);

        startActivity(new Intent(this, MainActivity.class));
        // Finished so that Back from MainActivity does not return to the splash screen.
        finish();
    }
}
