/*
 * Stand-in for androidx.core's FileProvider path strategy: the provider's authority and its named
 * root folders.
 */
package androidx.core.content;

import java.io.File;
import java.util.Map;

public final class ProviderRoots {
    public final String authority;
    public final Map<String, File> roots;

    public ProviderRoots(String authority, Map<String, File> roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
