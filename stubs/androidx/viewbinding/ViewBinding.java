/*
 * Stand-in for androidx.databinding:viewbinding (not the app's code): that library is served only
 * from Google's Maven repository, which this build cannot reach. The PDF viewer's generated
 * binding classes implement this interface and call ViewBindings; nothing more is needed.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
