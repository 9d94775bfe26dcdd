// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (not the real class): a "namespace:path" id.
package net.minecraft.resources;

public final class ResourceLocation {
    /**
     * Unlike Minecraft's class, this stub has no getNamespace or getPath, so the parts are
     * reachable only through toString.
     */
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    // "path" alone means "minecraft:path"; null when the id has characters ids may not contain.
    public static ResourceLocation tryParse(String id) {
        if (id == null) {
            return null;
        }
        int colon = id.indexOf(':');
        String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        if (namespace.isEmpty()) {
            namespace = "minecraft";
        }
        if (path.isEmpty() || !valid(namespace, false) || !valid(path, true)) {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    private static boolean valid(String part, boolean slashAllowed) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.'
                    || (slashAllowed && c == '/');
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && location.namespace.equals(namespace)
                && location.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
