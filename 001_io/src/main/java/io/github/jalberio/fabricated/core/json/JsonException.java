/*
 * Checked exception that carries only a message, with no cause.
 */
package io.github.jalberio.fabricated.core.json;

public final class JsonException extends Exception {
  private static final long serialVersionUID = 1L;

  public JsonException(String message) {
    super(message);
  }
}
