/*
 * Configures the app's IgoActivity. Unless the base class has already finished the activity,
 * onCreate removes the title bar and registers functor collections for contacts, events, HTTP,
 * GPS, sound, browsers and intents. It then adds processors for incoming navigation, map-address
 * and contact-address intents, plus handlers for contact-picker and edit-contact results, and
 * finally shows a loading animation and starts the loader thread. onLoadingFinished then hides the
 * animation and sets the map view as content only when canResume is true.
 */
package com.cyvotor.igo.primo;

import android.os.Bundle;
import android.view.Window;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.browser.InAppBrowser;
import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IgoEvents;
import com.cyvotor.igo.javaclient.functors.IntentFunctor;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.GoogleMapsAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.NavigateToProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.YandexMapsAddressProcesser;

public class PrimoActivity extends IgoActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (!isFinishing()) // super.onCreate() may already have finished the activity
    {
      // Window features must be requested before content is added; the content view is set only
      // later, in onLoadingFinished.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Kept in a local so EditContactResultHandler shares the instance registered as a functor
      // collection.
      MailSmsContacts contacts = new MailSmsContacts(this);
      registerFunctorCollection(contacts);
      registerFunctorCollection(new IgoEvents());
      registerFunctorCollection(Application.getAntHttpUtility());
      registerFunctorCollection(new GPSFunctors(this));
      registerFunctorCollection(Application.getSoundInstance());
      registerFunctorCollection(new BrowserFunctors(this));
      registerFunctorCollection(InAppBrowser.INSTANCE);
      registerFunctorCollection(new IntentFunctor(this));

      addIntentProcesser (new NavigateToProcesser());
      addIntentProcesser (new GoogleMapsAddressProcesser());
      addIntentProcesser (new YandexMapsAddressProcesser());
      addIntentProcesser (new GeoIntentProcesser());
      addIntentProcesser (new ViewContactAddressProcesser(this));
      addIntentProcesser (new OldFormatContactAddressProcesser(this));
      addIntentProcesser (new HTCContactAddressProcesser(this));
      addActivityResultHandler(new ContactPickerResultHandler(this));
      addActivityResultHandler(new EditContactResultHandler(this, contacts));

      registerCommonReceivers();

      // The animation is hidden again in onLoadingFinished.
      showLoadAnimation();
      startLoaderThread();
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onLoadingFinished(boolean canResume)
  {
    hideLoadAnimation();

    // When resuming isn't possible, the map view is not set as content.
    if (canResume)
      setMapViewAsContentView();
  }
}
