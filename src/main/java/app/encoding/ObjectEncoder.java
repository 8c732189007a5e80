package app.encoding;

import java.io.IOException;

/**
 * Encoder interface for an object value.
 */
public interface ObjectEncoder<T> {
  /**
   * T does not appear in the signature; value and context are plain Objects.
   */
  void encode(Object value, Object context) throws IOException;
}
