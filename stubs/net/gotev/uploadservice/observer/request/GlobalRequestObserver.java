// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// an observer of every upload of the app.
package net.gotev.uploadservice.observer.request;

import android.app.Application;

import net.gotev.uploadservice.UploadService;

public class GlobalRequestObserver {

    /**
     * The application goes unused here, unlike in the library.
     */
    public GlobalRequestObserver(Application application, RequestObserverDelegate delegate) {
        UploadService.observe(delegate);
    }
}
