/*
 * Launches the Capacitor web bridge with TripPacketTtsPlugin registered before super.onCreate
 * builds the bridge.
 */
package com.norrario.trippacket;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(TripPacketTtsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
