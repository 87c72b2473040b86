/*
 * Implemented by values that convert themselves into a JSObject.
 */
package io.sysatix.capacitorjs.plugins.maplibre.interfaces;

import com.getcapacitor.JSObject;

public interface Result {
    JSObject toJSObject();
}
