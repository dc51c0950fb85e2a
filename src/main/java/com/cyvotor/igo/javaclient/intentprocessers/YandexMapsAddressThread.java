/*
 * Resolves a Yandex Maps link to coordinates by fetching the page on its own thread, which the
 * constructor starts immediately. run follows redirects by hand, sends a desktop browser
 * User-Agent on every request, reads the whole page and pulls the first "oll" coordinate pair from
 * it. The pair is stored longitude first, so the second number becomes latitude. The listener gets
 * exactly one callback.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YandexMapsAddressThread  implements Runnable {

	/**
	 * Get position from a Yandex Maps link; the lookup starts as soon as the object is created.
	 */
	private String mapUrl;
	private final YandexMapAddressListener listener;
	private double lat = GCoor.INVALID;
	private double lng = GCoor.INVALID;

	public YandexMapsAddressThread(String uri,final YandexMapAddressListener listener)
	{
		this.mapUrl=uri;
		this.listener = listener;
        // The thread starts before the constructor returns, so run may already be using the
        // fields, which is why they are all assigned above this line.
        new Thread(this).start();

	}
	
	@Override
	public void run()
	{
         try {
            URL url = new URL(mapUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
             // The header is set again on each redirect hop because every new connection starts
             // without it.
             urlConnection.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:41.0) Gecko/20100101 Firefox/41.0" );
            int response = urlConnection.getResponseCode();
            // There is no cap on redirect hops. mapUrl ends as the last URL fetched and appears in
            // the error message.
            while(response == HttpURLConnection.HTTP_MOVED_TEMP ||response == HttpURLConnection.HTTP_MOVED_PERM || response ==HttpURLConnection.HTTP_SEE_OTHER){
                 mapUrl=urlConnection.getHeaderField("Location");
                 URL urlnewLoc = new URL(mapUrl);
                  urlConnection = (HttpURLConnection) urlnewLoc.openConnection();
                 urlConnection.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:41.0) Gecko/20100101 Firefox/41.0" );
                    response = urlConnection.getResponseCode();
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);

                }
            } finally{
                br.close();
            }
            String htmlPage = sb.toString();

           // Matches text such as "oll":"10.5,20.25", where the first number is longitude and the
           // second is latitude.
           Pattern p = Pattern.compile("\\\"oll\\\":\\\"(\\-*\\d+.\\d+),(\\-*\\d+.\\d+)");
            Matcher m = p.matcher( htmlPage );
            if(m.find()) {
                // The second group is latitude, so the example above gives lat 20.25 and lng 10.5.
                lat=Double.valueOf(m.group(2));
                lng=Double.valueOf(m.group(1));
            } else {
                listener.onError("no position in " + mapUrl);
                return;
            }
         } catch (Exception e) {

             // URL, network and number-format failures all land here, and the message may be null.
             listener.onError(e.getMessage());
             return;
         }
        listener.onSuccess(lat, lng);

		
		
	}
	
	

	
		public interface YandexMapAddressListener {
			void onSuccess(double lat,double lng);
			void onError(String error);
		}





}
