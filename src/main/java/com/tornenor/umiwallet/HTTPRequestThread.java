/*
 * Fetches a wallet's confirmed balance and a currency rate over HTTP on a background thread and
 * stores each result as a string in its own map. Callers set the address and currency through the
 * chained setters, start the thread, wait for it to end, then read the maps; run() makes the
 * balance request before the rate request. The address URL and currency are static, so every
 * instance uses whatever values were set last. A failed balance request stores "ERROR", while a
 * failed rate request leaves its map empty.
 */
package com.tornenor.umiwallet;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

class HTTPRequestThread extends Thread {

    private static String walletUrlString = "https://stats.wallet.example/address/";
    private static final String courseUrlString = "https://stats.wallet.example/rates";
    private static String currency;
    // Without a timeout a silent server would hold the widget's update, and its caller, forever.
    private static final int timeoutMs = 5000;

    private final Map<String, String>walletMap = new HashMap<>();
    private final Map<String, String>courseMap = new HashMap<>();

    Map<String, String> getWallet(){
        return walletMap;
    }

    Map<String, String> getCourse(){
        return courseMap;
    }

    public HTTPRequestThread setAddress(String address){
        // The URL is rebuilt from the base each time, so a later call replaces the address instead
        // of appending to it, even though an instance method writes this static field.
        walletUrlString = "https://stats.wallet.example/address/" + address;
        return this;
    }

    public HTTPRequestThread setCurrency(String currencyF){
        currency = currencyF;
        return this;
    }

    private void requestWallet(){
        try {
            URL url = new URL(walletUrlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            // getInputStream throws on connection failures and on error status codes, and both go
            // to the catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder s = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null){
                s.append(line);
            }
            reader.close();

            // A double becomes text such as "123.45", and a balance missing from the JSON becomes
            // "0.0".
            walletMap.put("count", String.valueOf(ParseJson.getCount(s.toString())));

        }catch(Exception e){
            // A failure is stored as the string "ERROR" instead of leaving the key out. The widget
            // shows the saved count instead, or "0".
            walletMap.put("count", "ERROR");
            Log.d("requestWallet request error", e.toString());
        }
    }

    private void requestCourse(){
        try {
            URL url = new URL(courseUrlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder s = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null){
                s.append(line);
            }
            reader.close();

            // On failure no "course" key is stored, so getCourse() stays empty and the widget
            // treats that as having no rate.
            courseMap.put("course", String.valueOf(ParseJson.getCourse(s.toString(), currency)));
        }catch(Exception e){
            Log.d("requestCourse request error", e.toString());
        }
    }

    @Override
    public void run() {
        // Sequential calls on one thread, so the total wait is the sum of both requests' timeouts.
        requestWallet();
        requestCourse();
    }
}
