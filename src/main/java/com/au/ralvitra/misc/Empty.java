package com.au.ralvitra.misc;

/**
 * Holds a static method whose call has no effect at all.
 */
public class Empty {
  /**
   * An empty method.
   */
  public static void noop() {
  }
}
