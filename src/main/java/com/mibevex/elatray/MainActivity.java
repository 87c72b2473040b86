/*
 * Activity that inherits all its behaviour from Capacitor's BridgeActivity, overriding nothing.
 */
package com.mibevex.elatray;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
