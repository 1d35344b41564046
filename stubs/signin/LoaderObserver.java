// Stand-in for the observer that hands a loader's results to the sign-in screen.
package signin;

import androidx.lifecycle.Observer;

public class LoaderObserver implements Observer<Object> {
    @Override
    public void onChanged(Object data) { }
}
