package io.sysatix.capacitorjs.plugins.maplibre;

public final class R {
  private R() {}

  public static final class drawable {
    public static int maplibre_default_marker = 0x7f070065;

    private drawable() {}
  }
}
