/*
 * Lets each typed subclass read its annotated name and default lazily. The constructor records the
 * first class on the call stack that is not an AbstractProperty subclass, which for a static field
 * initializer is the declaring class. annotation() then scans that class's fields for the static
 * field that holds this instance and caches its Property.
 */
package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A setting held in a static field that carries {@link Property}. Its value is the JVM system property of that
 * name, else the annotation's default. The property finds its own field in the class that created it, so
 * {@code create()} needs no name.
 */
public abstract class AbstractProperty<T> {
    private final Class<?> container;
    private volatile Property annotation;

    protected AbstractProperty() {
        // The filter skips the frames of this constructor, subclass constructors and anonymous
        // subclasses, so for the fields in UIInfoService.Properties the container found is
        // Properties.
        container = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> !AbstractProperty.class.isAssignableFrom(c))
                        .findFirst()
                        .orElseThrow());
    }

    private Property annotation() {
        // The lookup can't run in the constructor, because the static field is assigned only after
        // the constructor returns.
        if (annotation == null) {
            for (Field field : container.getDeclaredFields()) {
                Property found = field.getAnnotation(Property.class);
                if (found != null && Modifier.isStatic(field.getModifiers()) && holdsThis(field)) {
                    annotation = found;
                    return found;
                }
            }
            throw new IllegalStateException("No @Property field in " + container.getName() + " holds this property");
        }
        return annotation;
    }

    private boolean holdsThis(Field field) {
        try {
            field.setAccessible(true);
            return field.get(null) == this;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public String getName() {
        return annotation().name();
    }

    public String getDefaultValue() {
        return annotation().defaultValue();
    }

    /** The value as text: the system property, else the default. */
    public String getRawValue() {
        return System.getProperty(getName(), getDefaultValue());
    }

    public T getValue() {
        String raw = getRawValue();
        // Blank text gives null without calling parse; otherwise parse gets the trimmed text, so "
        // 4244 " gives 4244.
        return raw == null || raw.isBlank() ? null : parse(raw.trim());
    }

    protected abstract T parse(String raw);

    @Override
    public String toString() {
        return getName() + "=" + getRawValue();
    }
}
