package ru.syvitro.vkplayer;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The VK SDK refuses every request until it is initialised from Application.onCreate with the
 * com_vk_sdk_AppId integer resource.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
