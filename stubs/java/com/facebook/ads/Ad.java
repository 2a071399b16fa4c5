// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

/**
 * Something that can be loaded as an ad. Handed back to listeners so they know which ad spoke.
 */
public interface Ad {
}
