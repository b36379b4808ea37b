/*
 * Empty subclass of the support FileProvider that adds no behaviour of its own.
 */
package cn.dradaria.hybrid.provider;

import android.support.v4.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
