/*
 * Checks the plugin's value classes on the stub MapLibre types: Camera's JSON form,
 * GestureSettings' absent flags, Marker's defaults and the order of its input checks.
 */
package io.sysatix.capacitorjs.plugins.maplibre.classes

import com.getcapacitor.JSObject
import io.sysatix.capacitorjs.plugins.maplibre.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

class MapLibreClassesTest {
  @Test
  fun cameraBecomesBearingCenterPitchZoom() {
    // tilt becomes pitch, and integral doubles print without a fraction.
    assertEquals("{\"bearing\":45,\"center\":{\"lat\":1.5,\"lng\":2.5},\"pitch\":30,\"zoom\":10}",
      Camera(CameraPosition(LatLng(1.5, 2.5), 10.0, 30.0, 45.0)).toJSObject().toString())
    // A camera without a target reports its centre as 0, 0.
    assertEquals("{\"lat\":0,\"lng\":0}", Camera(CameraPosition(null, 0.0, 0.0, 0.0)).toJSObject().getJSObject("center").toString())
  }

  @Test
  fun gestureSettingsKeepAnAbsentFlagApartFromFalse() {
    val settings = GestureSettings(JSObject("{\"pan\":false}"))
    assertEquals(false, settings.pan)
    assertNull(settings.rotate)
  }

  @Test
  fun markerReadsItsFieldsAndDefaults() {
    val given = Marker(JSObject("{\"id\":\"m\",\"coordinates\":{\"lat\":1.5,\"lng\":2.5},\"icon\":\"https://a.test/i.png\",\"opacity\":0.5}"))
    assertEquals("m 1.5 2.5 https://a.test/i.png 0.5", "${given.id} ${given.coordinates.latitude} ${given.coordinates.longitude} ${given.icon.url} ${given.opacity}")
    // Without optional fields a marker is not draggable, anchors at the bottom, has full opacity,
    // no rotation and no icon URL. Its icon therefore falls back to the default drawable.
    val plain = Marker(JSObject("{\"id\":\"m\",\"coordinates\":{\"lat\":1,\"lng\":2}}"))
    assertEquals("false bottom 1.0 0.0 null", "${plain.draggable} ${plain.iconAnchor} ${plain.opacity} ${plain.rotation} ${plain.icon.url}")
    assertEquals(R.drawable.maplibre_default_marker, plain.icon.drawable)
  }

  @Test
  fun markerWantsCoordinatesBeforeId() {
    // assertSame works because the exceptions are shared static instances. With neither field
    // present, coordinates are reported first.
    assertSame(CustomExceptions.COORDINATES_MISSING, assertThrows(Exception::class.java) { Marker(JSObject()) })
    assertSame(CustomExceptions.MARKER_ID_MISSING, assertThrows(Exception::class.java) { Marker(JSObject("{\"coordinates\":{\"lat\":1,\"lng\":2}}")) })
  }
}
