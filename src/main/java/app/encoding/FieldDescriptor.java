package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a field of the object that is being encoded.
 *
 * Instances of this class can be created using {@link #of(String)} or {@link
 * #builder(String)} methods.
 *
 * <p>Instances of this class are values and have the following properties:
 *
 * <ul>
 *   <li>{@code name} is a string that serves as a field identifier;
 *   <li>{@code properties} is a map from an annotation type to the annotation itself.
 * </ul>
 */
public final class FieldDescriptor {
  private final String name;
  private final Map<Class<?>, Object> properties;

  public static Builder builder(String name) {
    return new Builder(name);
  }

  /**
   * Creates a {@code FieldDescriptor} with given name and empty {@code properties}.
   * @param name serves as a field identifier;
   */
  public static FieldDescriptor of(String name) {
    // Every descriptor built this way shares the same immutable empty map.
    return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
  }

  public String getName() {
    return name;
  }

  /**
   * Gets the property of {@code T} type if it's present in this {@code FieldDescriptor}.
   */
  public <T extends Annotation> T getProperty(Class<T> annotationClass) {
    // The map is keyed by annotationType(), so this returns null when no annotation of that type
    // was added.
    return (T) properties.get(annotationClass);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) o;
    return name.equals(that.name) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal descriptors hash alike.
    return 31 * name.hashCode() + properties.hashCode();
  }

  @Override
  public String toString() {
    // Only the values are printed, and not the class keys.
    return "FieldDescriptor{name="
        + name
        + ", properties="
        + properties.values()
        + "}";
  }

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public static final class Builder {

    private final String name;
    private Map<Class<?>, Object> properties = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      // Copies the map, so calling addProperty after build() does not change descriptors that were
      // already built.
      return new FieldDescriptor(
          name, properties == null ? Collections.<Class<?>, Object>emptyMap() :
              Collections.<Class<?>, Object>unmodifiableMap(new HashMap<>(properties)));
    }

    public <T extends Annotation> Builder addProperty(T value) {
      if (properties == null) {
        properties = new HashMap<>();
      }
      Class<? extends Annotation> type = value.annotationType();
      // Keeps one property per annotation type. Adding a second one of the same type replaces the
      // first.
      properties.put(type, value);
      return this;
    }
  }
}
