/*
 * Stand-in for uni-app's SDK, the host program that loads this plug-in: no registry serves it.
 * Written from the plug-in's own calls alone.
 */
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS function handed to a module method; the module answers the JS caller through it.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
