package co.ellazo.junkyard;

/**
 * Holds one value so a method can hand a result back through its parameter.
 */
public class Ref<T> {
	private T value;

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
