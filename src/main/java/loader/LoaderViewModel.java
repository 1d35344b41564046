package loader;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import signin.LoaderObserver;
import signin.SignInLoader;
import signin.SparseArray;

public class LoaderViewModel extends ViewModel {
    public static final ViewModelProvider.Factory FACTORY = new ViewModelProvider.Factory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new LoaderViewModel();
        }
    };
    public final SparseArray loaders = new SparseArray();
    public boolean cleared = false;

    @Override
    public final void onCleared() {
        // The count is read once. Each LoaderInfo is torn down and unregistered from its loader.
        int count = loaders.size;
        for (int i = 0; i < count; i++) {
            LoaderInfo loaderInfo = (LoaderInfo) loaders.values[i];
            SignInLoader loader = loaderInfo.loader;
            loader.cancelLoad();
            loader.abandoned = true;
            LoaderObserver loaderResult = loaderInfo.loaderResult;
            if (loaderResult != null) {
                loaderInfo.removeObserver(loaderResult);
            }
            // A missing or different registration throws. The slot-clearing loop below is then
            // skipped and size keeps its count.
            LoaderInfo registered = loader.listener;
            if (registered != null) {
                if (registered != loaderInfo) {
                    throw new IllegalArgumentException("Attempting to unregister the wrong listener");
                }
                loader.listener = null;
                loader.reset = true;
                loader.started = false;
                loader.abandoned = false;
                loader.contentChanged = false;
            } else {
                throw new IllegalStateException("No listener register");
            }
        }
        // Nulls every used slot before resetting size to 0, so the removed entries are not kept
        // reachable.
        int size = loaders.size;
        Object[] values = loaders.values;
        for (int index = 0; index < size; index++) {
            values[index] = null;
        }
        loaders.size = 0;
    }
}
