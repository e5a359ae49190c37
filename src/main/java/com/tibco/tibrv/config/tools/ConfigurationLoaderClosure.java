/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.tibco.tibrv.config.tools;

class ConfigurationLoaderClosure {
}
