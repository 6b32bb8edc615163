package unnamed;

public interface LifecycleOwner {
    LifecycleOwnerBase getLifecycle();
}
