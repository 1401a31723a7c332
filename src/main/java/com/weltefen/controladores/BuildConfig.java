package com.weltefen.controladores;

/**
   * Esta clase contiene información sobre el tipo de versión;
   * en este caso indica una versión final.
   *
   */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
