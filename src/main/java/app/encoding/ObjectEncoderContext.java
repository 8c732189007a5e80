package app.encoding;

import java.io.IOException;

/**
 * Context for encoding an object; the object's fields are added to it one by one.
 */
public interface ObjectEncoderContext {
  /**
   * Adds an object field to be encoded.
   *
   * @param field describes the field being added
   * @param value value that is being encoded
   * @return this instance for chaining
   * @throws IOException in case of encoding failed
   */
  ObjectEncoderContext add(FieldDescriptor field, Object value)
      throws IOException;

  /**
   * Adds a {@code long} field to be encoded.
   *
   * @param field describes the field being added
   * @param value value that is being encoded
   * @return this instance for chaining
   * @throws IOException in case of encoding failed
   */
  ObjectEncoderContext add(FieldDescriptor field, long value)
      throws IOException;

  /**
   * Adds an {@code int} field to be encoded.
   *
   * @param field describes the field being added
   * @param value value that is being encoded
   * @return this instance for chaining
   * @throws IOException in case of encoding failed
   */
  ObjectEncoderContext add(FieldDescriptor field, int value)
      throws IOException;

  /**
   * Adds a {@code boolean} field to be encoded.
   *
   * @param field describes the field being added
   * @param value value that is being encoded
   * @return this instance for chaining
   * @throws IOException in case of encoding failed
   */
  ObjectEncoderContext add(FieldDescriptor field, boolean value)
      throws IOException;
}
