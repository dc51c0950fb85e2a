/*
 * Resolves a Google Maps link to coordinates on a worker thread by following HTTP redirects by
 * hand and scraping the final HTML page. The first pair of decimal numbers after the text
 * "spotlight" and before a closing bracket is taken as latitude, then longitude. The
 * GoogleMapAddressListener is told exactly once, via onSuccess or onError.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleMapsAddressThread  implements Runnable {

	/**
	 * Get position from a Google Maps link.
	 */
	private String mapUrl;
	private final GoogleMapAddressListener listener;
	private double lat = GCoor.INVALID;
	private double lng = GCoor.INVALID;

	public GoogleMapsAddressThread(String uri,final GoogleMapAddressListener listener)
	{
		this.mapUrl=uri;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
         try {
            URL url = new URL(mapUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            int response = urlConnection.getResponseCode();
            // Redirects are followed in a loop with no hop limit. Each Location header becomes the
            // new mapUrl, so error messages name the last URL tried.
            while(response == HttpURLConnection.HTTP_MOVED_TEMP ||response == HttpURLConnection.HTTP_MOVED_PERM || response ==HttpURLConnection.HTTP_SEE_OTHER){
                 mapUrl=urlConnection.getHeaderField("Location");
                 URL urlnewLoc = new URL(mapUrl);
                  urlConnection = (HttpURLConnection) urlnewLoc.openConnection();
                    response = urlConnection.getResponseCode();
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            try {
                String line;
                // Lines are joined without separators, so the pattern below sees the page as one
                // string.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally{
                br.close();
            }
            String htmlPage = sb.toString();
           // The lazy ".*?" takes the first match after "spotlight". For example,
           // spotlight",[null,48.85,2.35] gives lat 48.85 and lng 2.35. A decimal point is
           // required, so plain integers are not matched.
           Pattern p = Pattern.compile("spotlight.*?(\\-*\\d+\\.\\d+),(\\-*\\d+\\.\\d+)]");
            Matcher m = p.matcher( htmlPage );
            if(m.find()) {
                lat=Double.valueOf(m.group(1));
                lng=Double.valueOf(m.group(2));
            } else {
                listener.onError("no position in " + mapUrl);
                return;
            }
         } catch (Exception e) {

             // URL, network and number-parsing failures all end here, and the message may be null.
             listener.onError(e.getMessage());
             return;
         }
        listener.onSuccess(lat, lng);

		
		
	}
	
	

	
		public interface GoogleMapAddressListener {
			void onSuccess(double lat,double lng);
			void onError(String error);
		}





}
