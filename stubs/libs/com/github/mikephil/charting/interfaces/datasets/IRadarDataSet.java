// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

public interface IRadarDataSet extends IDataSet {}
