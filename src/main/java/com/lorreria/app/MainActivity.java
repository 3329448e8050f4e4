/*
 * Android launch activity that runs the Capacitor bridge with no customization.
 */
package com.lorreria.app;

import com.getcapacitor.BridgeActivity;

/**
 * The body is empty, so all behavior comes from BridgeActivity.
 */
public class MainActivity extends BridgeActivity {}
