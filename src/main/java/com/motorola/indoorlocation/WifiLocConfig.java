/*
 * Holds tuning values for indoor location as public mutable fields, each given a fixed default by
 * the no-argument constructor. The Wifi scan receiver keeps a reference to the manager's instance
 * and writes PeakRSSI back into it, so the same object carries state between scans rather than
 * staying constant.
 */
package com.motorola.indoorlocation;

/**
 * Configuration parameters for Indoor Location
 */
public class WifiLocConfig {

    public int NumFixScan;
    public int NumAverageScan;
    public int SnapRadius;
    /**
     * The -45 default only lasts until the first matched scan result; after that it holds the
     * rounded max estimate from the manager's RSSI tracker, and the receiver switches distance
     * formulas at PeakRSSI - 25.
     */
    public int PeakRSSI;
    public double WifiDecay;
    public double AlphaHigh;
    public double AlphaLow;
    public double AlphaStep1;
    public double AlphaStep2;
    public double AlphaStep3;
    public double AlphaInsideThresh;
    public double OutRCThresh;
    public double InRCThresh;
    public int ErrorLimit;
    public int SnapDistance;
    public int CentroidDistance;
    public int InOutDistance;
    public int InBuildingThresh;
    public int NearDistValidityMargin;
    public double GPSDecay;
    public long FastScanDelay;
    public long SlowScanDelay;
    public long FastScanDuration;
    public int NumAverageAcc;
    public int Region1Start;
    public int Region1Stop;
    public int Region2Start;
    public int Region2Stop;
    public int Region3Start;
    public int Region3Stop;
    public double StepThresh;
    public int NumAverageMag;
    public double WeightInside;
    public double WeightOutside;
    public double WeightSnap;
    public double StepDistFactor;

    public double WifiSpeedLimit;
    public double DRSpeedLimit;
    public double GPSSpeedLimit;

    // Active scanning
    public boolean UseActiveScan;

    public long LocationUpdateTime;

    public WifiLocConfig() {
        NumFixScan = 3;
        NumAverageScan = 10;
        SnapRadius = 7;
        PeakRSSI = -45;
        WifiDecay = 1.2;
        AlphaHigh = 1.5;
        AlphaLow = 0.1;
        AlphaStep1 = 0.1;
        AlphaStep2 = 0.01;
        AlphaStep3 = 0.001;
        AlphaInsideThresh = 1.0;
        OutRCThresh = 0.8;
        InRCThresh = 0.8;
        ErrorLimit = 100;
        SnapDistance = 2;
        CentroidDistance = 5;
        InOutDistance = 20;
        InBuildingThresh = 60;
        NearDistValidityMargin = 20;
        GPSDecay = 1.2;
        FastScanDelay = 1000;
        SlowScanDelay = 5000;
        FastScanDuration = 20000;
        NumAverageAcc = 100;
        // The three ranges set below are 0-200, 275-475 and 550-750, so they do not overlap and
        // each is 200 wide with a gap of 75 between them.
        Region1Start = 0;
        Region1Stop = 200;
        Region2Start = 275;
        Region2Stop = 475;
        Region3Start = 550;
        Region3Stop = 750;
        StepThresh = 0.8;
        StepDistFactor = 0.28;
        NumAverageMag = 10;
        WeightInside = 0.5;
        WeightOutside = 0.3;
        WeightSnap = 0.7;
        WifiSpeedLimit = 4.0;
        DRSpeedLimit = 4.0;
        GPSSpeedLimit = 7.0;
        // Active scanning
        UseActiveScan = false;
        LocationUpdateTime = 500;
    }
}
