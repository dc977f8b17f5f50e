/*
 * A push provider is started from a Dictionary of its settings.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

public interface KGPushProvider {
    Object init(Dictionary settings);
}
