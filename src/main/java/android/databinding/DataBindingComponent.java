package android.databinding;

/**
 * The app's data binding component, as the data binding compiler makes it for each app: one getter
 * per class that declares instance binding adapters. The app declares none, so it has no members.
 */
public interface DataBindingComponent {
}
