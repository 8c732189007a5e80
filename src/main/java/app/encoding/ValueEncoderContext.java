package app.encoding;

import java.io.IOException;

/**
 * An encoding context for primitive values.
 */
public interface ValueEncoderContext {

  /**
   * Both adders return the context so calls can be chained.
   */
  ValueEncoderContext add(String text) throws IOException;

  ValueEncoderContext add(boolean value) throws IOException;
}
