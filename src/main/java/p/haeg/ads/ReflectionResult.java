package p.haeg.ads;

import java.util.Objects;

/**
 * An object found by reflection, together with its path, its parent and the depth at which it was
 * found.
 */
public class ReflectionResult<T> {
    
    // The object found at the target path
    public T object;
    
    // Reflection path used to reach the object
    public String path;
    
    // The parent object
    public Object parent;
    
    // Max depth when this object was found
    public int maxDepth;
    
    // Constructor for creating a result with an object
    public ReflectionResult(T object, String path, Object parent, int maxDepth) {
        this.object = object;
        this.path = path;
        this.parent = parent;
        this.maxDepth = maxDepth;
    }
    
    // Getter for the object
    public T getObject() {
        return object;
    }
    
    // Getter for the parent object
    public Object getParent() {
        return parent;
    }
    
    /**
     * Only the found object counts. Results reaching the same object through different paths or
     * parents are equal, so they collapse to one in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true; // Check reference equality
        if (o == null || getClass() != o.getClass()) return false; // Check for null and class
        ReflectionResult<?> that = (ReflectionResult<?>) o;
        return Objects.equals(object, that.object); // Compare the found objects
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(object); // Hash based on the found object
    }
    
    @Override
    public String toString() {
        // Multi-line output meant for logs.
        return "ReflectionResult{" +
                "max deep=" + maxDepth +
                ",\npath='" + path + '\'' +
                ",\nparent=" + parent +
                ",\nobject=" + object + "\n" +
                '}';
    }
    
    /**
     * Leaves every field null and maxDepth at 0.
     */
    public ReflectionResult() {
    }
}
