/*
 * Handles shared text containing a Yandex Maps link by starting a YandexMapsAddressThread on it
 * and turning the result into a map jump. Errors are only logged.
 */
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
            // the link starts at "http"; shared text often has words before it
            String link = intent.getStringExtra(Intent.EXTRA_TEXT);
            // The thread starts itself in its constructor, so no start call is needed here. Text
            // with no "http" gives indexOf -1, which Math.max turns into 0, so the whole text is
            // used.
            new YandexMapsAddressThread(link.substring(Math.max(0, link.indexOf("http"))), this);
        }
    // Returns false even when a lookup began, because the result comes later through onSuccess or
    // onError on the worker thread.
    return false;
    }

    @Override
    public void onError(String error) {
        Log.e("djeman", String.valueOf(error));

    }

    @Override
    public void onSuccess(double lat, double lng) {
        AddressResolver adrResolv = AddressResolver.getResolver();
        adrResolv.jumpToPosition(new GCoor(lat, lng));
    }
}
