package com.mibevex.elatray.maps;

public final class R {
  private R() {}
}
