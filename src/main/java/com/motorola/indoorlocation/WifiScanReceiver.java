/*
 * Turns each scan-results broadcast into per-entry range estimates and a strongest-map guess.
 * Every BSSID in the result list is compared with every MAC stored for each database entry. Each
 * match has the entry's gain subtracted, updates the shared RSSI tracker and PeakRSSI, and is
 * converted to a distance; distances are averaged per entry, and only positive means go to
 * loadNextRange. Matches also add a linear power score to their entry's map ID, and the map with
 * the largest total is stored, or -1 when nothing matched. The manager's WifiData, wifi and
 * mConfig are read once in the constructor, so they must exist before it runs.
 */
package com.motorola.indoorlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Broadcast receiver class to handle the Wifi scan list available event broadcast
 */
public class WifiScanReceiver extends BroadcastReceiver {
    private static final String TAG = "ILMwifiReceiver";
    // variables to hold parent instance members
    IndoorLocationManager manager;
    WifiDatabase locData;
    WifiManager locWifi;
    WifiLocConfig locConfig;
    // Handle to post runnables
    Handler mHand = new Handler();

    //  constructor - set parent and local pointers
    public WifiScanReceiver(IndoorLocationManager parent, boolean map) {
        manager = parent;
        Log.e(TAG, "Map Constructor Called!");
        locData = manager.WifiData;
        locWifi = manager.wifi;
        locConfig = manager.mConfig;
    }

    public void onReceive(Context context, Intent intent) {
        int i = 0;
        int MACsize;
        boolean found = false;
        double CurrentDistance = 0;
        String TempMAC = "";
        String ScanInfo = "";
        int FoundCount = 0;
        Log.d(TAG, "Wifi Scan Results.");
        List<ScanResult> results = locWifi.getScanResults();
        int size = locData.getSize();
        // Every database entry starts each broadcast with MeanDistance 0 and NumAP 0; nothing carries over
        // between scans.
        double[] MeanDistance = new double[size];
        int[] NumAP = new int[size];
        Hashtable<Integer, Integer> power = new Hashtable<Integer, Integer>();
        if (results != null) {
            for (i = 0; i < size; i++) {
                MACsize = locData.getNumMAC(i);
                NumAP[i] = 0;
                for (int j = 0; j < MACsize; j++) {
                    TempMAC = locData.getMAC(i, j);
                    for (ScanResult result : results) {
                        if (result.BSSID.equals(TempMAC)) {
                            found = true;
                            int CurrLevel = result.level - locData.getGain(i);
                            manager.mRssi.load(CurrLevel);
                            locConfig.PeakRSSI = Math.round(manager.mRssi.getMaxEstimate());
                            Integer iCurrFloor = Integer.valueOf(locData.getMapID(i));
                            // The exponent is integer division: -63 gives 37/10 = 3 and adds 1000;
                            // -105 gives -5/10 = 0 and adds 1.
                            Integer iLevel = Integer.valueOf((int) Math.pow(10, ((100 + CurrLevel) / 10)));
                            if (power.containsKey(iCurrFloor)) {
                                Integer last = power.get(iCurrFloor);
                                power.put(iCurrFloor, (last.intValue() + iLevel.intValue()));
                            } else {
                                power.put(iCurrFloor, iLevel);
                            }
                            // With PeakRSSI -45 the split is at -70: level -60 gives
                            // -1.05*(-50)-40 = 12.5, while -80 gives -1.8*(-70)-84 = 42.
                            if ((CurrLevel) > (locConfig.PeakRSSI - 25)) {
                                CurrentDistance = (-1.05 * (CurrLevel - 35 - locConfig.PeakRSSI)) - 40; //for higher signals
                            } else {
                                CurrentDistance = (-1.8 * (CurrLevel - 35 - locConfig.PeakRSSI)) - 84; //for lower signals
                            }
                            if (CurrentDistance < 0.1) {
                                CurrentDistance = 0;
                            }
                            // Running mean over this entry's matched MACs; NumAP counts the
                            // matches so far.
                            MeanDistance[i] = (MeanDistance[i] * NumAP[i] + CurrentDistance) / (NumAP[i] + 1);
                            NumAP[i]++;
                            ScanInfo += String.format(",%d,%d,%.1f", locData.getID(i), result.level, CurrentDistance);
                            FoundCount++;
                        }
                    }
                    // found is reset only at the end of each entry, so -1 is written only while
                    // none of its MACs has matched yet; a later match overwrites it because NumAP
                    // is still 0.
                    if (!found) {
                        MeanDistance[i] = -1;
                    }
                }
                // Means of 0 (all distances clamped) and the -1 no-match marker are both skipped
                // here.
                if (MeanDistance[i] > 0) {
                    locData.loadNextRange(MeanDistance[i], i);
                }
                found = false;
            }
        } else {
            Log.e(TAG, "NULL wifi scan results!");
        }
        if (FoundCount > 0) {
            int maxpwr = -1;
            int maxpwrflr = 0;
            int pwr = 0;
            Enumeration<Integer> floors = power.keys();
            while (floors.hasMoreElements()) {
                Integer flr = floors.nextElement();
                pwr = power.get(flr).intValue();
                // maxpwr starts at -1 so the first floor always wins; ties keep whichever floor
                // the Hashtable enumerates first.
                if (pwr > maxpwr) {
                    maxpwr = pwr;
                    maxpwrflr = flr.intValue();
                }
                Log.d(TAG, "Floor: " + flr + ": " + power.get(flr) + " : max " + maxpwrflr);
            }
            locData.setMaxPwrFlr(maxpwrflr);
            manager.NumFixes++;
        } else {
            locData.setMaxPwrFlr(-1);
        }
        // Set even when the result list is null.
        manager.WifiAvailable = true;
        Log.d(TAG, "PEAK RSSI: " + locConfig.PeakRSSI);
        if (manager.DebugLog) {
            // One line per broadcast: "ILMAP", elapsed time, wall time and match count, then an
            // id, raw level and distance triple per match.
            ScanInfo = "ILMAP," + SystemClock.elapsedRealtime() + "," + System.currentTimeMillis()
                    + "," + FoundCount + ScanInfo;
            Logging.Log2SdCard(ScanInfo);
        }
    }
}
