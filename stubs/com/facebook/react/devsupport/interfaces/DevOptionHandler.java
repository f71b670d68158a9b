// Stand-in for React Native's dev menu entry handler
// (com.facebook.react.devsupport.interfaces.DevOptionHandler).
package com.facebook.react.devsupport.interfaces;

public interface DevOptionHandler {
    void onOptionSelected();
}
