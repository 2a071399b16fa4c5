// Stand-in for the StartApp ads SDK, written for this project from the app's own calls. There
// is no ad network here: nothing is ever fetched or shown.
package com.startapp.android.publish;

/**
 * Something that can be loaded as an ad. Handed back to listeners so they know which ad spoke.
 */
public interface Ad {
}
