package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.util.Log;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class YandexMapsAddressProcesser implements IIntentProcesser, YandexMapsAddressThread.YandexMapAddressListener {

    @Override
    public boolean matchesIntent(Intent intent) {
        return ((intent.getStringExtra(Intent.EXTRA_TEXT) != null) && intent.getStringExtra(Intent.EXTRA_TEXT).contains("maps.yandex"));
    }
    @Override
    public boolean processIntent(Intent intent) {
        if (matchesIntent(intent)) {
            new YandexMapsAddressThread(intent.getStringExtra(Intent.EXTRA_TEXT), this);
        }
    return false;
    }

    @Override
    public void onError(String error) {
        Log.e("djeman", error);

    }

    @Override
    public void onSuccess(double lat, double lng) {
        AddressResolver adrResolv = AddressResolver.getResolver();
        adrResolv.jumpToPosition(new GCoor(lat, lng));
    }
}
