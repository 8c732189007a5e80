package app.encoding;

import java.io.IOException;

/**
 * An encoder for values of type {@code T}.
 */
public interface Encoder<T> {
  /**
   * T does not appear in the signature; value and context are plain Objects.
   */
  void encode(Object value, Object context) throws IOException;
}
