package p.haeg.ads;

/**
 * Two thread kinds that carry no data beyond their names.
 */
public enum ThreadType {
    MAIN,
    BACKGROUND
}
