/*
 * Concrete LiveDataBase subclass that adds no members of its own.
 */
package unnamed;

public class DefaultUiHelper extends LiveDataBase {}
