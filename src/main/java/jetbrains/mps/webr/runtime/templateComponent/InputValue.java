package jetbrains.mps.webr.runtime.templateComponent;

/**
 * The value an input shows when it is rendered. BoundValue adds the way back from the request.
 */
public class InputValue<T> {
  private T value;

  public InputValue(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
