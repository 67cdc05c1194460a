// Stand-in for the IronSource SDK (com.ironsource.sdk:mediationsdk), which no registry serves: the class that IronSourceInjector rewrites.
package com.ironsource.sdk.controller;

public class ControllerMessageHandler {

    public void messageHandler(String message, String value) {
    }
}
