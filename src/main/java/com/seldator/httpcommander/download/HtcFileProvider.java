/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.seldator.httpcommander.download;

import androidx.core.content.FileProvider;

public class HtcFileProvider extends FileProvider {

}
