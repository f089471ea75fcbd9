package meteor.test.and.grade.internet.connection.speed.callbacks;

/**
 * Turns an implementer on or off through one boolean setter.
 */
public interface Toggleable {
    void setActive(boolean active);
}
